/*
 * Records where a touch goes down. A release near that point counts as a tap: it fires the view's
 * click and asks the activity to select the layer under the release point.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import print.io.superactivities.SuperActivityCustomize;
import print.io.view.CustomizeProductView;

/**
 * A tap on the product view selects the photo or text layer under the finger.
 */
public class TouchListener implements View.OnTouchListener {

	private final SuperActivityCustomize activity;

	private float downX, downY;


	public TouchListener(SuperActivityCustomize activity) {
		this.activity = activity;
	}


	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
			// Both axes must stay under the slop; with a 16 px slop, a 10 px drift is a tap and a
			// 20 px drift is not.
			if(Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
				view.performClick();
				// The cast requires this listener to sit on a CustomizeProductView.
				activity.selectLayer(((CustomizeProductView) view).findLayerAt(event.getX(), event.getY()));
			}
		}
		// Consuming every event keeps the up events coming after a down.
		return true;
	}
}
