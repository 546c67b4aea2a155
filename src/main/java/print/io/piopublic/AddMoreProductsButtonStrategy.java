package print.io.piopublic;

/**
 * Where "add more products" in the shopping cart goes; without a strategy it goes to the start
 * screen.
 */
public enum AddMoreProductsButtonStrategy {
    /**
     * The only value, so any strategy that is set is this one.
     */
    RETURN_TO_HOST_ACTIVITY
}
