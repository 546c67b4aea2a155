/*
 * Holds a delivery and contact address filled in through setters and turned into a request object
 * by toJson; nothing here reads one back from JSON. It implements Serializable, and every field is
 * a String.
 */
package print.io.beans.productvariants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable {

	private static final String JSON_NAME = "Name";

	private static final String JSON_LINE1 = "Line1";

	private static final String JSON_LINE2 = "Line2";

	private static final String JSON_CITY = "City";

	private static final String JSON_STATE = "State";

	private static final String JSON_POSTAL_CODE = "PostalCode";

	private static final String JSON_COUNTRY_CODE = "CountryCode";

	private static final String JSON_PHONE = "Phone";

	private static final String JSON_EMAIL = "Email";


	/**
	 * All fields start null and change only through the setters.
	 */
	private String name;

	private String line1;

	private String line2;

	private String city;

	private String state;

	private String postalCode;

	private String countryCode;

	private String phone;

	private String email;


	public String getCity() {
		return city;
	}
	/**
	 * ShippingPricesRequest sends only this field of the address.
	 */
	public String getCountryCode() {
		return countryCode;
	}
	public String getEmail() {
		return email;
	}
	public String getLine1() {
		return line1;
	}
	public String getName() {
		return name;
	}
	public String getPostalCode() {
		return postalCode;
	}

	public void setCity(String city) {
		this.city = city;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setLine1(String line1) {
		this.line1 = line1;
	}
	public void setLine2(String line2) {
		this.line2 = line2;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	public void setState(String state) {
		this.state = state;
	}


	/**
	 * putOpt skips null values, so fields never set are left out rather than sent as null; an
	 * address with only Name and CountryCode set yields just those two keys.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_NAME, name);
			json.putOpt(JSON_LINE1, line1);
			json.putOpt(JSON_LINE2, line2);
			json.putOpt(JSON_CITY, city);
			json.putOpt(JSON_STATE, state);
			json.putOpt(JSON_POSTAL_CODE, postalCode);
			json.putOpt(JSON_COUNTRY_CODE, countryCode);
			json.putOpt(JSON_PHONE, phone);
			json.putOpt(JSON_EMAIL, email);

		} catch(JSONException e) {
			// On a JSONException the trace is printed and the keys put so far are returned.
			e.printStackTrace();
		}
		return json;
	}
}
