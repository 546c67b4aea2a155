/*
 * Picks which activity each Screen opens; only product details differ.
 */
package print.io.piopublic;

public enum ScreenVersion {
    V_1, V_2
}
