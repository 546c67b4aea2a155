/*
 * Stand-in for it.sephiroth.android.library.widget.HListView (the "HListView" horizontal list
 * view library, bundled under a pio package), which is not served by Maven Central. A small working
 * horizontal list: it shows one view per adapter item in a row that scrolls sideways and rebuilds
 * the row when the adapter's data change. Only the members the library calls are here.
 */
package it.sephiroth.android.library.pio.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends HorizontalScrollView {

	private final LinearLayout row;

	private ListAdapter adapter;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fill();
	}

	private void fill() {
		row.removeAllViews();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// Builds each item's view fresh with no recycling, unlike the library, which
				// reuses views that have scrolled off screen.
				row.addView(adapter.getView(i, null, row));
			}
		}
	}
}
