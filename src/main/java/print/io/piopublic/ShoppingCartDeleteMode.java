/*
 * Says whether deleting in the shopping cart is shown or hidden.
 */
package print.io.piopublic;

public enum ShoppingCartDeleteMode {
    VISIBLE, HIDDEN
}
