/*
 * Looks up the last order kept by OrderStore and, if there is one, fetches its current state from
 * the print service to show its id, formatted total and status in one line.
 */
package print.io;

import android.os.Bundle;
import android.widget.TextView;

import print.io.analytics.EventConstants;
import print.io.beans.OrderInfo;

import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.DialogUtils;
import unnamed.OrderStore;

/**
 * Shows the print service's status of the last order placed, or that there is no order yet.
 */
public class ActivityOrderStatus extends ActivitySideMenu {

    @Override
    public String getScreenName() {
        return EventConstants.Screens.ORDER_STATUS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status);
        final TextView statusView = (TextView) findViewById(R.id.textview_order_status);
        OrderInfo lastOrder = OrderStore.load(this);
        // With no stored order nothing is fetched, and a fixed message is shown instead.
        if (lastOrder == null) {
            statusView.setText(R.string.no_orders_yet);
            return;
        }
        // Only the stored order's id is reused; the id, total and status shown all come from the
        // fresh response.
        ApiRequests.fetchOrderStatus(lastOrder.getOrderId(), null, this, new ApiCallback<OrderInfo>() {
            @Override
            public void onResponse(OrderInfo order) {
                statusView.setText(getString(R.string.order_status_line, order.getOrderId(), order.getTotal().getFormattedPrice(), order.getStatus()));
            }

            @Override
            public void onFailure() {
                // A failed fetch shows an error dialog and leaves the status text unset.
                DialogUtils.showErrorDialog(ActivityOrderStatus.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreenView();
    }
}
