package billing;

import java.util.Locale;

/**
 * Stand-in for the payment provider's billing service (credit card and PayPal charges), which
 * can't be had here. It never takes money: every charge is refused as unpaid, unless a test's own
 * call to setPaid(true) has switched it to accept charges.
 */
public final class BillingService {

    public static final class Result {
        public final boolean paid;
        public final String transactionId;
        public final String message;

        Result(boolean paid, String transactionId, String message) {
            this.paid = paid;
            this.transactionId = transactionId;
            this.message = message;
        }
    }

    private static volatile boolean paid;
    private static int transactions;

    private BillingService() {
    }

    /** For tests only: the library never calls this. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static synchronized Result charge(String method, double amount, String currencyCode) {
        if (!paid) {
            return new Result(false, null, String.format(Locale.US, "The payment of %.2f %s was declined.", amount, currencyCode));
        }
        return new Result(true, method + "-" + currencyCode + "-" + (++transactions), null);
    }
}
