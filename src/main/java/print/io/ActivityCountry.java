/*
 * Picker screen on the shared activity_picker layout: it fetches the choices, lists their names,
 * and on a tap stores the choice and closes. loadChoices, onPicked and showChoices are protected,
 * so a subclass can fetch another kind of choice through the same flow, as ActivityCurrency does.
 */
package print.io;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import print.io.analytics.EventConstants;
import print.io.beans.Country;
import print.io.beans.response.CountriesResponse;

import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.DialogUtils;

/**
 * Lists the print service's countries; a pick is saved as the selected country and the screen
 * closes with RESULT_OK.
 */
public class ActivityCountry extends ActivitySideMenu {

	@Override
	public String getScreenName() {
		return EventConstants.Screens.SELECT_COUNTRY;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picker);
		loadChoices();
	}

	@Override
	protected void onResume() {
		super.onResume();
		trackScreenView();
	}

	protected void loadChoices() {
		// The fetch starts in onCreate, so the list stays empty until the response arrives. A
		// failure only shows an error dialog and leaves the screen open.
		ApiRequests.fetchCountries(null, this, new ApiCallback<CountriesResponse>() {
			@Override
			public void onResponse(CountriesResponse response) {
				List<String> names = new ArrayList<String>();
				for (Country country : response.getCountries()) {
					names.add(country.getName());
				}
				// Names and choices are built in the same order, so a row position indexes both
				// lists.
				showChoices(names, response.getCountries());
			}

			@Override
			public void onFailure() {
				DialogUtils.showErrorDialog(ActivityCountry.this);
			}
		});
	}

	protected void onPicked(Object choice) {
		setCountry((Country) choice);
	}

	protected void showChoices(List<String> names, final List<?> choices) {
		ListView listView = (ListView) findViewById(R.id.listview_picker);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPicked(choices.get(position));
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
