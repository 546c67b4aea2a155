package print.io.beans.producttemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One printed side or page of a product, with its layers in drawing order (ZIndex). List products
 * also keep how many prints of the space are ordered.
 */
public class Space implements Cloneable {

	private String id;

	private int index;

	private String description;

	private List<Layer> layers = new ArrayList<Layer>();

	/**
	 * Starts at 1. It is neither read from nor written to JSON, so a space loaded from JSON is
	 * back at 1. The decrement has no lower bound.
	 */
	private int quantity = 1;


	public Space(JSONObject json) throws JSONException {
		id = json.optString("Id");
		index = json.optInt("Index");
		description = json.optString("Description");
		JSONArray array = json.optJSONArray("Layers");
		if(array != null) {
			for(int i=0; i<array.length(); ++i) {
				layers.add(new Layer(array.getJSONObject(i)));
			}
		}
		// Stable sort: layers with the same ZIndex keep the order they are listed in
		Collections.sort(layers, new Comparator<Layer>() {
			@Override
			public int compare(Layer layer1, Layer layer2) {
				return layer1.getZIndex() - layer2.getZIndex();
			}
		});
	}


	/**
	 * The first space holding an image layer with the photo of this address, or null.
	 */
	public static Space findSpaceByPhotoUrl(List<Space> spaces, String imageUrl) {
		for(Space space : spaces) {
			for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
				// imageUrl must be non-null. Only layers whose container holds a photo are
				// compared.
				if(layer.hasPhoto() && imageUrl.equals(layer.getContainer().photoData.getImageUrl())) {
					return space;
				}
			}
		}
		return null;
	}

	@Override
	public Space clone() {
		try {
			Space space = (Space) super.clone();
			// Each layer is cloned, but each layer clone still shares its container with the
			// original layer.
			space.layers = new ArrayList<Layer>(layers.size());
			for(Layer layer : layers) {
				space.layers.add(layer.clone());
			}
			return space;
		} catch(CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public void decrementQuantity() {
		quantity--;
	}
	public void incrementQuantity() {
		quantity++;
	}

	public String getDescription() {
		return description;
	}
	/**
	 * Width of the space's canvas: the right edge of its widest layer.
	 */
	public int getWidth() {
		// The right edge is the furthest X2, since layers may not start at 0. A space with no
		// layers is 0 wide.
		int width = 0;
		for(Layer layer : layers) {
			width = Math.max(width, layer.getX2());
		}
		return width;
	}
	public int getHeight() {
		// The bottom edge is the furthest Y2. A space with no layers is 0 high.
		int height = 0;
		for(Layer layer : layers) {
			height = Math.max(height, layer.getY2());
		}
		return height;
	}
	public int getImageLayersCount() {
		return getLayers(Layer.LayerType.IMAGE).size();
	}
	public List<Layer> getLayers() {
		return layers;
	}
	public List<Layer> getLayers(Layer.LayerType type) {
		List<Layer> result = new ArrayList<Layer>();
		for(Layer layer : layers) {
			if(layer.getType() == type) {
				result.add(layer);
			}
		}
		return result;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * True when no image layer holds a photo.
	 */
	public boolean isEmpty() {
		// A space with no image layers counts as both empty and full.
		for(Layer layer : getLayers(Layer.LayerType.IMAGE)) {
			if(layer.hasPhoto()) {
				return false;
			}
		}
		return true;
	}
	/**
	 * True when every image layer holds a photo.
	 */
	public boolean isFull() {
		for(Layer layer : getLayers(Layer.LayerType.IMAGE)) {
			if(!layer.hasPhoto()) {
				return false;
			}
		}
		return true;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("Id", id);
			json.put("Index", index);
			json.putOpt("Description", description);
			JSONArray array = new JSONArray();
			for(Layer layer : layers) {
				array.put(layer.toJson());
			}
			json.put("Layers", array);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
