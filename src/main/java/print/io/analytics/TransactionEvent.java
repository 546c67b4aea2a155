package print.io.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Event describing a completed order. Revenue is a plain double in the currency given by
 * currencyCode.
 */
public class TransactionEvent extends BaseEvent {
	private String transactionId;
	private double transactionRevenue;
	private String currencyCode;
	private String transactionAffiliation;
	
	private List<String> couponCodes = new ArrayList<String>();

	public TransactionEvent() {
	}

	/**
	 * Copy constructor. It copies the coupon list into a new list, so later changes to the source
	 * list do not affect the copy. An event starts with an empty list, so one whose coupons were
	 * never set copies too.
	 */
	public TransactionEvent(TransactionEvent event) {
		super(event);
		transactionId = event.transactionId;
		transactionRevenue = event.transactionRevenue;
		currencyCode = event.currencyCode;
		transactionAffiliation = event.transactionAffiliation;
		couponCodes = new ArrayList<String>(event.couponCodes);
	}

	public List<String> getCouponCodes() {
		return couponCodes;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getTransactionAffiliation() {
		return transactionAffiliation;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public double getTransactionRevenue() {
		return transactionRevenue;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up in this event.
	 */
	public void setCouponCodes(List<String> couponCodes) {
		this.couponCodes = couponCodes;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setTransactionAffiliation(String transactionAffiliation) {
		this.transactionAffiliation = transactionAffiliation;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setTransactionRevenue(double transactionRevenue) {
		this.transactionRevenue = transactionRevenue;	
	}
}
