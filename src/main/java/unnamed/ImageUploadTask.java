package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.PIO;
import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.OrderItem;

/**
 * Uploads to the print service the photos of the cart items' image layers that it can not fetch
 * itself (not publicly accessible), each opened through its own photo source, and gives each
 * order line, index-aligned with the cart items, the urls of its item's photos in space and layer
 * order, each once per print of its space (the space's quantity), null for a failed upload. Stops
 * when interrupted, as an upload that is replaced is.
 */
public class ImageUploadTask implements Runnable {

	private final Context context;

	private final List<CartItem> cartItems;

	private final List<OrderItem> orderItems;


	public ImageUploadTask(Context context, List<CartItem> cartItems, List<OrderItem> orderItems) {
		this.context = context;
		this.cartItems = cartItems;
		this.orderItems = orderItems;
	}


	@Override
	public void run() {
		String uploadUrl = UrlBuilder.getServiceUrl(PIO.getRestoredPIOConfig(context), "images");
		// Order lines and cart items are matched by index, so there must be at least as many cart
		// items as order lines.
		for(int i = 0; i < orderItems.size(); i++) {
			List<String> imageUrls = new ArrayList<String>();
			for(Space space : cartItems.get(i).getCustomizeProduct().getSpaces()) {
				for(Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
					// An interrupt is checked between layers. When it stops, this line and the
					// ones after it keep their previous urls.
					if(Thread.currentThread().isInterrupted())
						return;
					if(layer.hasPhoto()) {
						// A failed upload still adds its null url, so the positions of the later
						// photos stay aligned.
						String url = upload(uploadUrl, layer.getContainer().photoData);
						// Each photo appears once per print of its space. A quantity of 0 adds
						// nothing.
						for(int print = 0; print < space.getQuantity(); print++)
							imageUrls.add(url);
					}
				}
			}
			orderItems.get(i).setImageUrls(imageUrls);
		}
	}

	private String upload(String uploadUrl, GenericPhoto photo) {
		String path = photo.getImageUrl();
		// The service can fetch a public address itself, so it is passed on without an upload.
		if(photo.isImageUrlPubliclyAccessible())
			return path;
		try {
			InputStream in = ImageLoader.open(PhotoDownloader.findSource(PIO.getRestoredPIOConfig(context).getPhotoSources(), photo), context, path);
			byte[] data;
			try {
				data = in.readAllBytes();
			}
			finally {
				in.close();
			}
			Bundle headers = new Bundle();
			headers.putString("Content-Type", "image/jpeg");
			ApiClient.ApiResponse response = ApiClient.post(uploadUrl, data, headers);
			// An unreachable service gives null. A reply without "Url" throws JSONException and
			// also gives null.
			return response.reachable ? new JSONObject(response.body).getString("Url") : null;
		}
		catch(IOException | JSONException e) {
			// One failed photo gives null instead of ending the whole run.
			e.printStackTrace();
			return null;
		}
	}
}
