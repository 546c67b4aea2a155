package print.io.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.Space;

/**
 * Shows one space of a design: a view per layer, stacked in ZIndex order and placed at the layer's
 * box, with the space scaled to fit and centred. The background colour, when one is picked, fills
 * the space under the layers.
 */
public class CustomizeProductView extends ViewGroup {

	/**
	 * Makes and fills the view of each layer.
	 */
	public interface ProductViewFactory {
		public View createLayerView(Context context, Layer layer);

		/**
		 * @param scale view pixels per template unit
		 */
		public void bindLayerView(View view, Layer layer, float scale);
	}

	public interface ViewListener {
		/**
		 * Called once the shown space has a size on screen and whenever that size changes.
		 */
		public void onViewReady(CustomizeProductView view);
	}

	/**
	 * Told whenever the shown space has been redrawn.
	 */
	public interface PreviewProvider {
		public void onPreviewChanged(Space space);
	}


	private ProductViewFactory factory;

	private ViewListener viewListener;

	private PreviewProvider previewProvider;

	private Space space;

	private final View backgroundView;

	private float scale;

	private int offsetX, offsetY;


	public CustomizeProductView(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundView = new View(context);
		addView(backgroundView);
	}


	public void setup(ProductViewFactory factory, ViewListener viewListener, PreviewProvider previewProvider) {
		this.factory = factory;
		this.viewListener = viewListener;
		this.previewProvider = previewProvider;
	}

	/**
	 * Shows the space, building its layer views when it is another space than the one shown.
	 *
	 * @param backgroundColor -2 for none
	 */
	public void setSpace(Space space, int backgroundColor) {
		// Compared by identity, so passing the same Space again keeps its layer views and only
		// recolours and rebinds them.
		if(space != this.space) {
			this.space = space;
			// Child 0 is always the background view, so layer i lives at child i + 1; removing
			// from index 1 keeps the background.
			removeViews(1, getChildCount() - 1);
			if(space != null) {
				for(Layer layer : space.getLayers()) {
					addView(factory.createLayerView(getContext(), layer));
				}
			}
			requestLayout();
		}
		// -2 means no background; any other value is used as an ARGB colour.
		backgroundView.setBackgroundColor(backgroundColor == -2 ? Color.TRANSPARENT : backgroundColor);
		refresh();
	}

	/**
	 * Fills every layer view again from its layer.
	 */
	public void refresh() {
		if(space == null) {
			return;
		}
		List<Layer> layers = space.getLayers();
		for(int i = 0; i < layers.size(); i++) {
			// Before the first measure, scale is 0 and layers are bound with it; they are bound
			// again once a real scale is known.
			factory.bindLayerView(getChildAt(i + 1), layers.get(i), scale);
		}
		if(previewProvider != null) {
			previewProvider.onPreviewChanged(space);
		}
	}

	/**
	 * The top photo or text layer under the point, or null.
	 */
	public Layer findLayerAt(float x, float y) {
		// Scale is 0 until measured with a sized space; dividing by it would give infinite
		// coordinates.
		if(space == null || scale == 0) {
			return null;
		}
		float spaceX = (x - offsetX) / scale;
		float spaceY = (y - offsetY) / scale;
		List<Layer> layers = space.getLayers();
		// Walks from the end so the layer stacked on top wins. Box edges are half-open: x1 and y1
		// count, x2 and y2 do not.
		for(int i = layers.size() - 1; i >= 0; i--) {
			Layer layer = layers.get(i);
			if(layer.getType() != Layer.LayerType.DESIGN && spaceX >= layer.getX1() && spaceX < layer.getX2() && spaceY >= layer.getY1() && spaceY < layer.getY2()) {
				return layer;
			}
		}
		return null;
	}

	public float getScale() {
		return scale;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		float newScale = 0;
		if(space != null && space.getWidth() > 0 && space.getHeight() > 0) {
			// Fits the space and centres it, e.g. a 1000x800 view and a 500x500 space: scale
			// min(2, 1.6) = 1.6, content 800x800, offsetX 100, offsetY 0.
			newScale = Math.min((float) width / space.getWidth(), (float) height / space.getHeight());
			offsetX = (int) (width - space.getWidth() * newScale) / 2;
			offsetY = (int) (height - space.getHeight() * newScale) / 2;
			measureBox(backgroundView, 0, 0, space.getWidth(), space.getHeight(), newScale);
			for(int i = 0; i < space.getLayers().size(); i++) {
				Layer layer = space.getLayers().get(i);
				measureBox(getChildAt(i + 1), layer.getX1(), layer.getY1(), layer.getX2(), layer.getY2(), newScale);
			}
		}
		// Binding and the listener run only when the scale changes. The listener is posted so it
		// runs after this measure pass, not inside it.
		if(newScale != scale) {
			scale = newScale;
			refresh();
			if(scale > 0 && viewListener != null) {
				post(new Runnable() {
					@Override
					public void run() {
						viewListener.onViewReady(CustomizeProductView.this);
					}
				});
			}
		}
	}

	private void measureBox(View view, int x1, int y1, int x2, int y2, float scale) {
		// Both edges are rounded before subtracting so boxes that share an edge meet exactly, e.g.
		// x1 10, x2 20, scale 1.55: 31 - 16 = 15.
		int width = Math.round(x2 * scale) - Math.round(x1 * scale);
		int height = Math.round(y2 * scale) - Math.round(y1 * scale);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(space == null) {
			return;
		}
		backgroundView.layout(offsetX, offsetY, offsetX + backgroundView.getMeasuredWidth(), offsetY + backgroundView.getMeasuredHeight());
		for(int i = 0; i < space.getLayers().size(); i++) {
			Layer layer = space.getLayers().get(i);
			// Same rounding as measureBox, so the right edge lands on round(x2 * scale).
			int left = offsetX + Math.round(layer.getX1() * scale);
			int top = offsetY + Math.round(layer.getY1() * scale);
			View child = getChildAt(i + 1);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
