package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Names of the spaces (pages, sides) of a design for the space spinner.
 */
public class SpaceTitleAdapter extends ArrayAdapter<String> {

	public SpaceTitleAdapter(Context context, List<String> titles) {
		// The closed spinner uses the simple item layout; the open list uses the dropdown layout.
		super(context, android.R.layout.simple_spinner_item, titles);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
