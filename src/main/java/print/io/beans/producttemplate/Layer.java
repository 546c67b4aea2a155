/*
 * Builds a layer from a template JSON object, keeps the user's current text and photo container
 * beside the template values, and writes the template values back with toJson. The static listener
 * is shared by every layer and is called after each setContainer, so one listener hears of a
 * container set or cleared on any layer; setText does not call it. A clone shares its container
 * with the original until setContainer gives one of them a new one.
 */
package print.io.beans.producttemplate;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layer of a space: a design image (background or overlay art), a place for the user's photo,
 * or a text. Keys are read by name; the type is read with its letter case ignored.
 */
public class Layer implements Cloneable {

	public interface OnLayersModifiedListener {
		public void onLayersModified();
	}

	public enum LayerType {
		DESIGN, IMAGE, TEXT
	}

	/**
	 * One listener for all layers; setting another replaces it, and null stops the calls.
	 */
	private static OnLayersModifiedListener onLayersModifiedListener;


	private String id;

	private LayerType type;

	private int zIndex;

	private int x1, y1, x2, y2;

	private String color;

	private String fontName;

	private double fontSize;

	private String fontHAlignment;

	private String fontVAlignment;

	private String defaultText;

	private String backgroundImageUrl;

	private String overlayImageUrl;

	private String text;

	private LayerImageContainer container;


	public Layer(JSONObject json) {
		id = json.optString("Id");
		// Locale.US keeps the upper-casing independent of the device language; a missing or
		// unknown Type makes valueOf throw IllegalArgumentException.
		type = LayerType.valueOf(json.optString("Type").toUpperCase(Locale.US));
		zIndex = json.optInt("ZIndex");
		x1 = json.optInt("X1");
		y1 = json.optInt("Y1");
		x2 = json.optInt("X2");
		y2 = json.optInt("Y2");
		// These keys come back null when missing, so toJson's putOpt leaves them out again.
		color = json.optString("Color", null);
		fontName = json.optString("FontName", null);
		// A number in most templates, a string such as "42" in others
		fontSize = json.optDouble("FontSize", 0);
		fontHAlignment = json.optString("FontHAlignment", null);
		fontVAlignment = json.optString("FontVAlignment", null);
		defaultText = json.optString("DefaultText", null);
		backgroundImageUrl = json.optString("BackgroundImageUrl", null);
		overlayImageUrl = json.optString("OverlayImageUrl", null);
		// The shown text starts as the default and changes only through setText.
		text = defaultText;
	}


	public static void setOnLayersModifiedListener(OnLayersModifiedListener listener) {
		onLayersModifiedListener = listener;
	}

	/**
	 * Shallow copy: strings and numbers are copied, but both layers point to the same container,
	 * so changing its matrix or photo shows in both.
	 */
	@Override
	public Layer clone() {
		try {
			return (Layer) super.clone();
		} catch(CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}
	public String getColor() {
		return color;
	}
	public LayerImageContainer getContainer() {
		return container;
	}
	public String getDefaultText() {
		return defaultText;
	}
	public String getFontName() {
		return fontName;
	}
	public String getFontHAlignment() {
		return fontHAlignment;
	}
	public String getFontVAlignment() {
		return fontVAlignment;
	}
	public double getFontSize() {
		return fontSize;
	}
	/**
	 * Taken from the corners, e.g. Y1 20 and Y2 220 give a height of 200.
	 */
	public int getHeight() {
		return y2 - y1;
	}
	public String getOverlayImageUrl() {
		return overlayImageUrl;
	}
	public String getText() {
		return text;
	}
	public LayerType getType() {
		return type;
	}
	public int getWidth() {
		return x2 - x1;
	}
	public int getX1() {
		return x1;
	}
	public int getX2() {
		return x2;
	}
	public int getY1() {
		return y1;
	}
	public int getY2() {
		return y2;
	}
	public int getZIndex() {
		return zIndex;
	}
	/**
	 * A container alone is not enough; it counts only once photoData is set.
	 */
	public boolean hasPhoto() {
		return container != null && container.photoData != null;
	}

	public void setContainer(LayerImageContainer container) {
		this.container = container;
		if(onLayersModifiedListener != null) {
			onLayersModifiedListener.onLayersModified();
		}
	}
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Writes only the template values read by the constructor, with the type in upper case; the
	 * current text and the container are not written.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("Id", id);
			json.put("Type", type.name());
			json.put("ZIndex", zIndex);
			json.put("X1", x1);
			json.put("Y1", y1);
			json.put("X2", x2);
			json.put("Y2", y2);
			json.putOpt("Color", color);
			json.putOpt("FontName", fontName);
			json.put("FontSize", fontSize);
			json.putOpt("FontHAlignment", fontHAlignment);
			json.putOpt("FontVAlignment", fontVAlignment);
			json.putOpt("DefaultText", defaultText);
			json.putOpt("BackgroundImageUrl", backgroundImageUrl);
			json.putOpt("OverlayImageUrl", overlayImageUrl);
		} catch(JSONException e) {
			// put rejects a NaN or infinite FontSize with JSONException; the trace is printed and
			// the object keeps only the keys put before it.
			e.printStackTrace();
		}
		return json;
	}
}
