/*
 * Reads an option's id and name; equals and hashCode use only the id, so options with the same id
 * match in containsAll even if their names differ.
 */
package print.io.beans.productvariants;

import org.json.JSONObject;

public class Option {

	private static final String JSON_ID = "Id";

	private static final String JSON_NAME = "Name";


	private int id;

	private String name;


	public Option(JSONObject json) {
		id = json.optInt(JSON_ID);
		name = json.optString(JSON_NAME);
	}


	public String getName() {
		return name;
	}


	@Override
	public boolean equals(Object o) {
		return o instanceof Option && ((Option) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
