/*
 * Fetches the order list from the print service once, when the screen is created. Each order is
 * shown as one line with its id, formatted total and status, using the same format string as the
 * order status screen.
 */
package print.io;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import print.io.analytics.EventConstants;
import print.io.beans.OrderInfo;
import print.io.beans.response.OrdersResponse;

import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.DialogUtils;

/**
 * Lists the orders placed from this device, as the print service knows them, with their totals
 * and status.
 */
public class ActivityPastOrders extends ActivitySideMenu {

    @Override
    public String getScreenName() {
        return EventConstants.Screens.PAST_ORDERS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_orders);
        final ListView listView = (ListView) findViewById(R.id.listview_past_orders);
        // The empty view is set before the fetch, so it shows while no adapter is set, and again
        // if the response holds no orders.
        listView.setEmptyView(findViewById(R.id.textview_no_orders));
        ApiRequests.fetchOrders(null, this, new ApiCallback<OrdersResponse>() {
            @Override
            public void onResponse(OrdersResponse response) {
                List<String> lines = new ArrayList<>();
                for (OrderInfo order : response.getOrders()) {
                    lines.add(getString(R.string.order_status_line, order.getOrderId(), order.getTotal().getFormattedPrice(), order.getStatus()));
                }
                listView.setAdapter(new ArrayAdapter<>(ActivityPastOrders.this, android.R.layout.simple_list_item_1, lines));
            }

            @Override
            public void onFailure() {
                // On failure no adapter is set, so the no-orders text stays visible behind the
                // error dialog.
                DialogUtils.showErrorDialog(ActivityPastOrders.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreenView();
    }
}
