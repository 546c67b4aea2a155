/*
 * Names two payment methods: credit card and PayPal.
 */
package print.io.piopublic;

public enum PaymentOption {
    CREDIT_CARD, PAYPAL
}
