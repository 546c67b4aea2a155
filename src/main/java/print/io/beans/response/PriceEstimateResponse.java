/*
 * Parses a price-estimate reply into item and shipping price blocks, two flags and a list of
 * coupon entries. Each entry pairs coupon details with its savings and an applied flag. The
 * constructors never leave the coupon list, or any coupon's SKU list, null, so the query methods
 * can iterate without checks. getAppliedCouponCodes, getTotalCouponSaving and hasCouponType each
 * look only at coupons whose applied flag is set.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.productvariants.PriceInfo;

import unnamed.PriceFormatter;

public class PriceEstimateResponse {

	private List<CouponData> coupons;

	private PriceInfo items;

	private PriceInfo shipping;

	private boolean hadError;

	private boolean hadCouponApply;


	public PriceEstimateResponse(JSONObject json) {
		hadCouponApply = json.optBoolean("HadCouponApply");
		hadError = json.optBoolean("HadError");
		items = PriceInfo.fromJsonObj(json.optJSONObject("Items"));
		shipping = PriceInfo.fromJsonObj(json.optJSONObject("Shipping"));
		// coupons
		JSONArray couponsArray = json.optJSONArray("Coupons");
		if(couponsArray != null) {
			// Sized to the array length. Entries that are not objects reach fromJsonObj as null,
			// come back null and are dropped.
			coupons = new ArrayList<CouponData>(couponsArray.length());
			for(int i=0; i<couponsArray.length(); ++i) {
				CouponData couponData = CouponData.fromJsonObj(couponsArray.optJSONObject(i));
				if(couponData != null)
					coupons.add(couponData);
			}
		}
		// coupons is still null here only when "Coupons" is missing or is not an array.
		if(coupons == null) {
			// avoid NPE
			coupons = new ArrayList<CouponData>(0);
		}
	}

	/**
	 * Keeps list order and includes only applied coupons, so the result can be shorter than
	 * getCoupons().
	 */
	public List<String> getAppliedCouponCodes() {
		List<String> couponCodes = new ArrayList<String>(coupons.size());
		for(CouponData couponData : coupons) {
			if(couponData.applied) {
				couponCodes.add(couponData.couponInfo.couponCode);
			}
		}
		return couponCodes;
	}

	public List<CouponData> getCoupons() {
		return coupons;
	}

	public PriceInfo getItems() {
		return items;
	}

	public PriceInfo getShipping() {
		return shipping;
	}

	/**
	 * Adds up the savings amounts of applied coupons. The total is formatted with the currency
	 * code, format and digits of the first applied coupon's savings. For example, applied savings
	 * of 2.5 and 1.0 give a PriceInfo of 3.5 in the first coupon's currency. Returns null when
	 * there are no coupons or none is applied.
	 */
	public PriceInfo getTotalCouponSaving() {
		if(coupons.isEmpty()) {
			return null;
		}
		PriceInfo priceInfo = null;
		double savingsSum = 0;
		for(CouponData couponData : coupons) {
			if(couponData.applied) {
				savingsSum += couponData.couponSavings.getPrice();
				if(priceInfo == null) priceInfo = couponData.couponSavings;
			}
		}
		if(priceInfo == null) {
			return null;
		}
		return new PriceInfo(savingsSum, priceInfo.getCurrencyCode(), PriceFormatter.formatPrice(priceInfo.getCurrencyFormat(), savingsSum), priceInfo.getCurrencyFormat(), priceInfo.getCurrencyDigits());
	}

	/**
	 * Matches the type ignoring case. couponType must be non-null, because equalsIgnoreCase is
	 * called on it.
	 */
	public boolean hasCouponType(final String couponType) {
		for(final CouponData couponData : coupons) {
			if(couponData.isApplied() && couponType.equalsIgnoreCase(couponData.couponInfo.getCouponType())) {
				return true;
			}
		}
		return false;
	}

	public boolean isHadCouponApply() {
		return hadCouponApply;
	}

	public boolean isHadError() {
		return hadError;
	}


	/**
	 * One coupon entry from the "Coupons" array: its details, the amount it saved, and whether it
	 * was applied.
	 */
	public static class CouponData {

		private Boolean applied;

		private CouponInfo couponInfo;

		private PriceInfo couponSavings;


		public CouponData(final JSONObject json) {
			couponSavings = PriceInfo.fromJsonObj(json.optJSONObject("CouponSavings"));
			couponInfo = CouponInfo.fromJsonObj(json.optJSONObject("CouponInfo"));
			// The applied flag comes from the coupon object's own "HadCouponApply" key and is
			// false when that key is absent.
			applied = json.optBoolean("HadCouponApply");
		}

		/**
		 * Compares codes case-sensitively and skips null entries and entries without coupon info.
		 * Returns null for a null list, a null code or no match.
		 */
		public static CouponData findByCouponCode(List<CouponData> coupons, final String couponCode) {
			if(coupons != null && couponCode != null) {
				for(CouponData couponData : coupons) {
					if(couponData != null && couponData.couponInfo != null && couponCode.equals(couponData.couponInfo.couponCode)) {
						return couponData;
					}
				}
			}
			return null;
		}

		public static CouponData fromJsonObj(final JSONObject json) {
			if(json != null) {
				return new CouponData(json);
			}
			return null;
		}

		public CouponInfo getCouponInfo() {
			return couponInfo;
		}

		public PriceInfo getCouponSavings() {
			return couponSavings;
		}

		public Boolean isApplied() {
			return applied;
		}
	}


	/**
	 * Coupon details; a missing "AppliedToSkus" array ends up as an empty list.
	 */
	public static class CouponInfo {

		private String couponCode;

		private String couponType;

		private int percentOff;

		private boolean isCouponSingleUse;

		private List<String> appliedToSkus;


		public CouponInfo(final JSONObject json) {
			couponCode = json.optString("CouponCode");
			couponType = json.optString("CouponType");
			percentOff = json.optInt("PercentOff");
			isCouponSingleUse = json.optBoolean("IsCouponSingleUse");
			final JSONArray skusArray = json.optJSONArray("AppliedToSkus");
			if(skusArray != null) {
				appliedToSkus = new ArrayList<String>();
				for(int idx = 0; idx < skusArray.length(); ++idx) {
					appliedToSkus.add(skusArray.optString(idx));
				}
			}
			if(appliedToSkus == null) {
				// avoid NPE
				appliedToSkus = new ArrayList<String>(0);
			}
		}

		public static CouponInfo fromJsonObj(final JSONObject json) {
			if(json != null) {
				return new CouponInfo(json);
			}
			return null;
		}

		public List<String> getAppliedToSkus() {
			return appliedToSkus;
		}

		public String getCouponCode() {
			return couponCode;
		}

		public String getCouponType() {
			return couponType;
		}

		public int getPercentOff() {
			return percentOff;
		}

		public boolean isCouponSingleUse() {
			return isCouponSingleUse;
		}
	}
}
