/*
 * The shipping choice for an order: the destination address, the shipping price and the total.
 */
package print.io.beans;

import java.io.Serializable;

import print.io.beans.productvariants.Address;

public class ShipInfo implements Serializable {

	private Address shipToAddress;

	/**
	 * Java serialization writes every field, so shipToAddress also has to be serializable when
	 * this object is serialized.
	 */
	private double shippingPrice;

	private double total;


	public Address getShipToAddress() {
		return shipToAddress;
	}
	public double getTotal() {
		return total;
	}

	public void setShipToAddress(Address shipToAddress) {
		this.shipToAddress = shipToAddress;
	}
	public void setShippingPrice(double shippingPrice) {
		this.shippingPrice = shippingPrice;
	}
	public void setTotal(double total) {
		this.total = total;
	}
}
