package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import print.io.PIO;
import print.io.PIOConfig;
import print.io.beans.CustomizeProduct;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;

import static print.io.piopublic.ProductType.*;

/**
 * What the screens need to know about each product type: which screen customizes it and how it is
 * sold.
 */
public class ProductTypeUtils {

	private static final Set<ProductType> COASTER_TYPES = EnumSet.of(COASTERS, PREMIUM_COASTERS, STONE_COASTERS);

	/**
	 * Sold and priced per print, in any number.
	 */
	private static final Set<ProductType> PER_ITEM_TYPES = EnumSet.of(PRINTS, PROFESSIONAL_PRINTS, METAL_MAGNETS);

	/**
	 * Sets of a fixed number of photos: they have no options to pick and start with the photos.
	 */
	private static final Set<ProductType> PHOTO_SET_TYPES = EnumSet.of(MINIBOOKS, TINYBOOKS, METAL_MAGNETS, MAGNETGRAM, THICK_PRINTS,
			COASTERS, PREMIUM_COASTERS, STONE_COASTERS);

	/**
	 * getScreen checks these first, so a type that is also in PHOTOBOOK_TYPES would get the list
	 * screen.
	 */
	private static final Set<ProductType> LIST_TYPES = EnumSet.of(PRINTS, PROFESSIONAL_PRINTS, THICK_PRINTS, METAL_MAGNETS, MAGNETGRAM,
			MINIBOOKS, TINYBOOKS, COASTERS, PREMIUM_COASTERS, STONE_COASTERS);

	private static final Set<ProductType> PHOTOBOOK_TYPES = EnumSet.of(LAYFLAT_PHOTOBOOKS, WALL_CALENDARS);

	/**
	 * The types whose background the user picks on the background option screen.
	 */
	private static final Set<ProductType> BACKGROUND_TYPES = EnumSet.of(WOVEN_BLANKETS, FLEECE_BLANKETS, SHOWER_CURTAINS, THROW_PILLOWS,
			TABLET_CASES, PHONE_CASES);

	/**
	 * Pairs printed with one design, whose spaces are not customized one by one.
	 */
	private static final Set<ProductType> GROUPED_TYPES = EnumSet.of(FLIP_FLOPS, LEGGINGS);

	/**
	 * @return the type of the product, or null when the product id is not a known type.
	 */
	public static ProductType findProductType(PIOConfig config, int productId) {
		// The live flag is passed on because the lookup takes it along with the product id.
		return ProductType.getProductType(productId, config.isLiveApplication());
	}

	public static ProductType findProductType(Context context, int productId) {
		return findProductType(PIO.getRestoredPIOConfig(context), productId);
	}

	public static Screen getScreen(ProductType productType) {
		// A type in neither set, null included, gets the general customize screen, since
		// EnumSet.contains(null) is false.
		if (LIST_TYPES.contains(productType)) {
			return Screen.CUSTOMIZE_LIST_PRODUCT;
		}
		return PHOTOBOOK_TYPES.contains(productType) ? Screen.CUSTOMIZE_PHOTOBOOK_PRODUCT : Screen.CUSTOMIZE_PRODUCT;
	}

	/**
	 * Coasters come as one design repeated or four different ones (PublicConstants.CoastersTypes).
	 */
	public static boolean isCoasters(ProductType productType) {
		return COASTER_TYPES.contains(productType);
	}

	public static boolean isPerItemPricing(ProductType productType) {
		return PER_ITEM_TYPES.contains(productType);
	}

	/**
	 * Products sold per print take any number of photos.
	 */
	public static boolean hasNoLimit(ProductType productType) {
		// This uses the same set as per-item pricing. Changing one changes the other.
		return isPerItemPricing(productType);
	}

	public static boolean requiresPhotoSources(ProductType productType) {
		// Photo sets start with the photos, so the user must be able to pick them from a source
		// first.
		return PHOTO_SET_TYPES.contains(productType);
	}

	public static boolean hasFixedBackground(ProductType productType) {
		return BACKGROUND_TYPES.contains(productType);
	}

	public static boolean isGrouped(ProductType productType) {
		return GROUPED_TYPES.contains(productType);
	}

	/**
	 * The layouts that take no more photos than given. On a list screen every photo gets its own
	 * copy of the layout, so all of them fit.
	 */
	public static List<ProductBuildOption> filterBuildOptions(List<ProductBuildOption> buildOptions, int imageCount, ProductType productType) {
		List<ProductBuildOption> filtered = new ArrayList<ProductBuildOption>(buildOptions.size());
		for (ProductBuildOption option : buildOptions) {
			// On the list screen every layout passes whatever the count. Elsewhere, with 3 photos,
			// layouts of 1, 4 and 6 photos leave only the first.
			if (getScreen(productType) == Screen.CUSTOMIZE_LIST_PRODUCT || option.getImageLayersCount() <= imageCount) {
				filtered.add(option);
			}
		}
		return filtered;
	}

	/**
	 * @return the layout that takes the most photos without taking more than given, or null when
	 *         none fits.
	 */
	public static ProductBuildOption findBestFitOption(List<ProductBuildOption> buildOptions, int imageCount, ProductType productType) {
		ProductBuildOption best = null;
		for (ProductBuildOption option : filterBuildOptions(buildOptions, imageCount, productType)) {
			// The strict comparison keeps the first of equal layouts. For counts 2, 4, 4 and 5
			// photos, the first 4 wins. On the list screen the largest wins even if it exceeds the
			// count.
			if (best == null || option.getImageLayersCount() > best.getImageLayersCount()) {
				best = option;
			}
		}
		return best;
	}

	/**
	 * Starts the design on the default layout among those named (all when no names are given),
	 * else on the first one named.
	 */
	public static CustomizeProduct buildCustomizeProduct(ProductType productType, ProductVariant productVariant,
			List<ProductBuildOption> buildOptions, List<String> buildOptionNames, int coastersType) {
		ProductBuildOption chosen = null;
		for (ProductBuildOption option : buildOptions) {
			// && binds tighter than ||. So the first named layout is taken, and only the first
			// default one replaces it; later defaults do not. Null names means all layouts.
			if ((buildOptionNames == null || buildOptionNames.contains(option.getName()))
					&& (chosen == null || option.isDefault() && !chosen.isDefault())) {
				chosen = option;
			}
		}
		// When no name matches, the first layout is used. An empty list throws here.
		return new CustomizeProduct(chosen != null ? chosen : buildOptions.get(0));
	}
}
