/*
 * Shows a dialog that lists items of any type and reports the tapped item with its position, or a
 * cancellation, to a listener. A supplied factory builds each item's view and the separators
 * between items. The title and items can be set before or after the view exists. The setters store
 * the value and only update views once onCreateView has cached the inflater, title view and
 * content layout, and onCreateView then re-applies both. The view factory must be set before items
 * are populated while a view exists.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import print.io.R;

public class ChoiceDialogFragment<T> extends BaseDialogFragment implements View.OnClickListener {
	public interface OnItemSelectedListener<T> {
		public void onSelectionCanceled();
		public void onItemSelected(int position, T item);
	}
	
	public interface ViewFactory<T> {
		public View createView(LayoutInflater inflater, ViewGroup parent, T item);
		public View createSeparatorView(LayoutInflater inflater, ViewGroup parent);
	}
	
	private OnItemSelectedListener<T> listener;
	private ViewFactory<T> viewFactory;
	private LayoutInflater inflater;
	private List<T> items;
	private LinearLayout contentLayout;
	private String title;
	private TextView titleView;
	
	public ChoiceDialogFragment() {
		
	}
	
	public ChoiceDialogFragment(List<T> items) {
		setItems(items);
	}
		
	/**
	 * Rebuilds the list from scratch each time: it clears the layout, then adds each item's
	 * factory view with a click handler, plus a separator after every index but the last. With 3
	 * items, separators follow indexes 0 and 1. An item whose view is null is skipped along with
	 * its separator, and the other items keep their original positions.
	 */
	private void populateItems() {
		if(null != contentLayout && null != inflater) {
			contentLayout.removeAllViews();
		}
		else {
			// Not in a state that gui can be populated, will do on view creation
			return;
		}
		
		if(null == items || items.isEmpty()) {
			return;
		}
			
		for(int i = 0; i < items.size(); i++) {
			final T item = items.get(i);
			View view = viewFactory.createView(inflater, contentLayout, item);
			if(null == view) {
				continue;
			}
			
			// A final copy of the loop index, so each click handler reports its own position.
			final int position = i;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(null != listener) {
						listener.onItemSelected(position, item);
					}
				}
			});
			
			contentLayout.addView(view);
			if(i < items.size() - 1) {
				View separator = viewFactory.createSeparatorView(inflater, contentLayout);
				if(null != separator) {
					contentLayout.addView(separator);
				}
			}
		}
	}
	
	/**
	 * The cancel button dismisses first and then notifies the listener.
	 */
	private void onClickCancel() {
		dismiss();
		if(null != listener) {
			listener.onSelectionCanceled();
		}
	}
	
	public void setViewFactory(ViewFactory<T> viewFactory) {
		this.viewFactory = viewFactory;
	}

	public void setListener(OnItemSelectedListener<T> listener) {
		this.listener = listener;
	}
	
	/**
	 * The title is stored so onCreateView can apply it later, and the title view is hidden when
	 * the title is empty.
	 */
	public void setTitle(String title) {
		this.title = title;
		if(null != titleView) {
			titleView.setText(title);
			ViewUtils.setVisible(StringUtils.isNotEmpty(title), titleView);
		}
	}
	
	public void setItems(List<T> items) {
		this.items = items;
		populateItems();
	}
	
	/**
	 * Cancelling the dialog itself, rather than pressing the cancel button, also reports
	 * onSelectionCanceled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(null != listener) {
			listener.onSelectionCanceled();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_cancel) {
			onClickCancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View root = inflater.inflate(R.layout.dialog_single_choice, container);
		
		View cancel = root.findViewById(R.id.button_cancel);
		cancel.setOnClickListener(this);
		titleView = (TextView) root.findViewById(R.id.dialog_title);
		contentLayout = (LinearLayout) root.findViewById(R.id.layout_content_items);
		// Applies the title and items that were set before the views existed.
		setTitle(title);
		populateItems();
		return root;
	}
}
