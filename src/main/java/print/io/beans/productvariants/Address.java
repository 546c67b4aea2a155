package print.io.beans.productvariants;

import java.io.Serializable;

public class Address implements Serializable {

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
	public String getCountryCode() {
		return countryCode;
	}
	public String getEmail() {
		return email;
	}
	public String getLine1() {
		return line1;
	}
	public String getLine2() {
		return line2;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public String getPostalCode() {
		return postalCode;
	}
	public String getState() {
		return state;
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
}
