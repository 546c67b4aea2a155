package print.io.beans;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.piopublic.Dimension;

/**
 * The user's design: the spaces of the chosen layout with the photos and texts put in them, the
 * space shown, and the background colour picked (-2 while none is).
 */
public class CustomizeProduct {

	private String templateName;

	private List<Space> spaces = new ArrayList<Space>();

	private Space spaceTemplate;

	private int selectedSpaceIndex;

	private int backgroundColor = -2;

	/**
	 * These are transient, so serialization skips them, and copyFrom does not copy them either.
	 */
	private transient Layer selectedLayer;

	private transient Layer focusedTextLayer;


	public CustomizeProduct() {
	}

	public CustomizeProduct(ProductBuildOption option) {
		setBuildOption(option);
	}


	/**
	 * Takes the spaces of the layout, as fresh copies. A list product adds further copies of the
	 * first one (the space template), one per photo.
	 */
	public void setBuildOption(ProductBuildOption option) {
		templateName = option.getName();
		spaces = new ArrayList<Space>();
		for(Space space : option.getSpaceResponses()) {
			spaces.add(space.clone());
		}
		// Throws if the layout has no spaces, because the template is always its first space.
		spaceTemplate = option.getSpaceResponses().get(0).clone();
		selectedSpaceIndex = 0;
		selectedLayer = null;
		focusedTextLayer = null;
	}

	public void copyFrom(CustomizeProduct other) {
		templateName = other.templateName;
		// The list itself is shared, not copied, so later changes to the spaces show in both
		// objects.
		spaces = other.spaces;
		spaceTemplate = other.spaceTemplate;
		selectedSpaceIndex = other.selectedSpaceIndex;
		backgroundColor = other.backgroundColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
	public Layer getFocusedTextLayer() {
		return focusedTextLayer;
	}
	/**
	 * The smallest photo that fills the largest image layer without being enlarged, or null when
	 * there is no image layer.
	 */
	public Dimension getMinRequiredPhotoDimension() {
		Dimension dimension = null;
		for(Space space : spaces) {
			for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
				// The largest layer is chosen by area. Example: 300x200 (60000) beats 240x240
				// (57600). On equal area the first layer found is kept.
				if(dimension == null || layer.getWidth() * layer.getHeight() > dimension.getWidth() * dimension.getHeight()) {
					dimension = new Dimension(layer.getWidth(), layer.getHeight());
				}
			}
		}
		return dimension;
	}
	public Layer getSelectedLayer() {
		return selectedLayer;
	}
	public int getSelectedSpaceIndex() {
		return selectedSpaceIndex;
	}
	/**
	 * The space shown, or null while there is none.
	 */
	public Space getSpace() {
		// The index is clamped to the last space. Example: index 5 with three spaces returns
		// spaces.get(2).
		return spaces.isEmpty() ? null : spaces.get(Math.min(selectedSpaceIndex, spaces.size() - 1));
	}
	public List<Space> getSpaces() {
		return spaces;
	}
	public int getSpacesWithPhotosCount() {
		int count = 0;
		for(Space space : spaces) {
			if(!space.isEmpty()) {
				count++;
			}
		}
		return count;
	}
	public Space getSpaceTemplate() {
		return spaceTemplate;
	}
	public String getTemplateName() {
		return templateName;
	}
	/**
	 * The text layers of the space shown.
	 */
	public List<Layer> getTextLayers() {
		Space space = getSpace();
		return space == null ? new ArrayList<Layer>() : space.getLayers(Layer.LayerType.TEXT);
	}
	public int getTotalImageLayersCount() {
		int count = 0;
		for(Space space : spaces) {
			count += space.getImageLayersCount();
		}
		return count;
	}
	public int getTotalQuantity() {
		int quantity = 0;
		for(Space space : spaces) {
			quantity += space.getQuantity();
		}
		return quantity;
	}

	/**
	 * Gives every space at least one print and, while the total is above maxQuantity, takes prints
	 * back from the last spaces that have more than one.
	 */
	public void normalizeLayerQuantities(int maxQuantity) {
		for(Space space : spaces) {
			if(space.getQuantity() < 1) {
				space.setQuantity(1);
			}
		}
		// Example: with a max of 5 and quantities 2, 3 and 4 (total 9), the last becomes 1 (total
		// 6), the middle becomes 2 (total 5), and the loop stops. No space drops below 1, so if
		// maxQuantity is below the number of spaces, the total stays above it.
		for(int i = spaces.size() - 1; i >= 0 && getTotalQuantity() > maxQuantity; i--) {
			Space space = spaces.get(i);
			space.setQuantity(Math.max(1, space.getQuantity() - (getTotalQuantity() - maxQuantity)));
		}
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public void setFocusedTextLayer(Layer focusedTextLayer) {
		this.focusedTextLayer = focusedTextLayer;
	}
	public void setSelectedLayer(Layer selectedLayer) {
		this.selectedLayer = selectedLayer;
	}
	public void setSelectedSpaceIndex(int selectedSpaceIndex) {
		this.selectedSpaceIndex = selectedSpaceIndex;
	}
}
