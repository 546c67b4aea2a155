/*
 * Reuses the country picker's layout, list and tap handling, replacing only the fetch and what a
 * pick stores: currencies are fetched, their names listed, and a tapped Currency becomes the
 * selected currency.
 */
package print.io;

import java.util.ArrayList;
import java.util.List;

import print.io.analytics.EventConstants;
import print.io.beans.Currency;
import print.io.beans.response.CurrenciesResponse;

import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.DialogUtils;

/**
 * Lists the print service's currencies; a pick is saved as the selected currency and the screen
 * closes with RESULT_OK.
 */
public class ActivityCurrency extends ActivityCountry {

	@Override
	public String getScreenName() {
		return EventConstants.Screens.SELECT_CURRENCY;
	}

	@Override
	protected void loadChoices() {
		ApiRequests.fetchCurrencies(null, this, new ApiCallback<CurrenciesResponse>() {
			@Override
			public void onResponse(CurrenciesResponse response) {
				List<String> names = new ArrayList<String>();
				for (Currency currency : response.getCurrencies()) {
					names.add(currency.getName());
				}
				// Currency names and objects go in the same order, so the inherited tap handler's
				// position picks the matching currency.
				showChoices(names, response.getCurrencies());
			}

			@Override
			public void onFailure() {
				DialogUtils.showErrorDialog(ActivityCurrency.this);
			}
		});
	}

	@Override
	protected void onPicked(Object choice) {
		setCurrency((Currency) choice);
	}
}
