/*
 * Builds and fills the views for a product's template layers. createLayerView picks the view class
 * from the layer type, and bindLayerView then fills that view from the layer, using scale to
 * convert template units to pixels. Text layers get text, font, colour and alignment. Image layers
 * show the container's bitmap or a placeholder. All other layers load art from an address.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import print.io.R;
import print.io.beans.producttemplate.Layer;
import print.io.imageloader.MyImageView;
import print.io.view.CustomizeProductView;

/**
 * Text layers are text views; photo and design layers are image views. Design art is loaded from
 * its address, with a plain placeholder until (or unless) it arrives; a photo layer without a
 * photo shows an empty slot.
 */
public class DefaultProductViewFactory implements CustomizeProductView.ProductViewFactory {

	@Override
	public View createLayerView(Context context, Layer layer) {
		// Every non-text layer gets an image view, so the ImageView casts in bindLayerView hold
		// for both the IMAGE branch and the art branch.
		if(layer.getType() == Layer.LayerType.TEXT) {
			TextView textView = new TextView(context);
			// Turning off font padding keeps the text box close to the scaled font size, with no
			// extra space above or below.
			textView.setIncludeFontPadding(false);
			return textView;
		}
		MyImageView imageView = new MyImageView(context, null);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}

	@Override
	public void bindLayerView(View view, Layer layer, float scale) {
		if(layer.getType() == Layer.LayerType.TEXT) {
			TextView textView = (TextView) view;
			textView.setText(layer.getText());
			// The font size is in template units. For example, 20 at a scale of 1.5 gives 30
			// pixels.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) layer.getFontSize() * scale);
			// An empty colour falls back to black. A non-empty colour must be in a form
			// Color.parseColor accepts, or that call throws.
			textView.setTextColor(StringUtils.isNotEmpty(layer.getColor()) ? Color.parseColor(layer.getColor()) : Color.BLACK);
			textView.setTypeface(Typeface.create(layer.getFontName(), Typeface.NORMAL));
			// The horizontal and vertical gravities are combined. For example, "Right" and
			// "bottom" give RIGHT|BOTTOM, and any other value, including null, centres that axis.
			textView.setGravity(gravity(layer.getFontHAlignment(), "left", Gravity.LEFT, "right", Gravity.RIGHT, Gravity.CENTER_HORIZONTAL)
					| gravity(layer.getFontVAlignment(), "top", Gravity.TOP, "bottom", Gravity.BOTTOM, Gravity.CENTER_VERTICAL));
		} else if(layer.getType() == Layer.LayerType.IMAGE) {
			ImageView imageView = (ImageView) view;
			// If the container or its bitmap is missing, the photo placeholder is shown instead.
			if(layer.getContainer() != null && layer.getContainer().bitmap != null) {
				imageView.setImageBitmap(layer.getContainer().bitmap);
			} else {
				imageView.setImageResource(R.drawable.placeholder_layer_photo);
			}
		} else {
			String url = StringUtils.isNotEmpty(layer.getBackgroundImageUrl()) ? layer.getBackgroundImageUrl() : layer.getOverlayImageUrl();
			// Loaded once per address; the loader keeps the placeholder when the art cannot be had
			if(StringUtils.isEmpty(url)) {
				((ImageView) view).setImageDrawable(null);
			} else if(!url.equals(view.getTag()) && scale > 0) {
				view.setTag(url);
				// The art is loaded at the shorter side of the layer in pixels. For example, a 200
				// by 100 layer at a scale of 2 gives 200.
				int size = Math.round(Math.min(layer.getWidth(), layer.getHeight()) * scale);
				ImageLoaderUtils.load(view.getContext(), url, (ImageView) view, R.drawable.placeholder_layer_design, size, null);
			}
		}
	}

	/**
	 * The match ignores case. A null alignment matches neither string and so gives centerGravity.
	 */
	private static int gravity(String alignment, String start, int startGravity, String end, int endGravity, int centerGravity) {
		if(start.equalsIgnoreCase(alignment)) {
			return startGravity;
		}
		return end.equalsIgnoreCase(alignment) ? endGravity : centerGravity;
	}
}
