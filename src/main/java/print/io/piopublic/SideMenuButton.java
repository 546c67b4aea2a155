/*
 * Names the eight buttons a side menu can hold, from About to Exit.
 */
package print.io.piopublic;

public enum SideMenuButton {
    ABOUT, HELP, CONTACT_US, HOW_IT_WORKS, ORDER_STATUS, PAST_ORDERS, QUALITY_GUARANTEE, EXIT
}
