package unnamed;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import print.io.beans.Currency;

/**
 * Formats prices with a currency format, a java.text.DecimalFormat pattern such as "$#,##0.00"
 * or "#,##0.00 €", with the separators of the service's own formatted prices (US style).
 */
public class PriceFormatter {

	/**
	 * Returns the currency's symbol.
	 */
	public static String getSymbol(Currency currency) {
		return currency.getSymbol();
	}

	public static String formatForCurrency(Currency currency, double price) {
		return formatPrice(currency.getFormat(), price);
	}

	public static String formatPrice(String currencyFormat, double price) {
		// The US symbols keep the separators fixed whatever the device locale: "#,##0.00" with
		// 1234.5 gives "1,234.50". A new DecimalFormat is made per call because the class is not
		// thread-safe.
		return new DecimalFormat(currencyFormat, DecimalFormatSymbols.getInstance(Locale.US)).format(price);
	}
}
