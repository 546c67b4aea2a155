package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.piopublic.ProductType;

/**
 * Pages of product images, loaded from their URLs or local paths at screen width; a tap on an image
 * goes to the click listener. The carousel form puts first the host's screen image made up for the
 * product, downloading it when it is not there yet.
 */
public class ProductImageAdapter extends PagerAdapter implements ImageDownloadTask.Listener {

	private final Context context;

	private final List<String> urls;

	private final View.OnClickListener onClickListener;

	private PendingTask pendingTask;

	public ProductImageAdapter(Context context, List<String> urls, View.OnClickListener onClickListener) {
		this.context = context;
		this.urls = urls;
		this.onClickListener = onClickListener;
	}

	public ProductImageAdapter(Activity activity, List<String> urls, View.OnClickListener onClickListener, ProductType productType,
			PhotoLoader photoLoader, String screenImageUrl) {
		// The list is copied, so inserting the screen image does not change the caller's list.
		this(activity, new ArrayList<String>(urls), onClickListener);
		String path = ImageFileUtil.getFilePath(activity, screenImageUrl);
		int maxSize = ImageTaskExecutor.getMaxImageSize(activity);
		// This is the screen image's file resized to the screen's longer side.
		String screenImage = ImageFileUtil.getResizedFilePath(path, maxSize, maxSize, productType);
		// The download runs only when the resized file is missing. Otherwise the page loads the
		// file straight away.
		if (!ImageFileUtil.exists(screenImage)) {
			ImageTaskExecutor.execute(new ImageDownloadTask(activity, this, photoLoader, productType, maxSize, path, maxSize, screenImageUrl));
		}
		// The path goes first even before the file exists. That page shows the placeholder until
		// the download finishes and the pages are rebuilt.
		this.urls.add(0, screenImage);
	}

	/**
	 * Stops the download of the screen image.
	 */
	public void release() {
		// Call this when the pager goes away, so a download that is still running stops reporting
		// back.
		ViewUtils.cancelTask(pendingTask);
		pendingTask = null;
	}

	@Override
	public PendingTask getPendingTask() {
		return pendingTask;
	}

	@Override
	public void setPendingTask(PendingTask pendingTask) {
		this.pendingTask = pendingTask;
	}

	@Override
	public void onDownloadFailed(ProductType productType) {
		// A failure only clears the task, and the first page keeps its placeholder.
		pendingTask = null;
	}

	@Override
	public void onDownloaded(ProductType productType) {
		pendingTask = null;
		// The download reports from its task, and the pager must be changed on the main thread.
		ViewUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setOnClickListener(onClickListener);
		// Every page is loaded at screen width, so all pages share cache keys with that size.
		ImageLoaderUtils.load(context, urls.get(position), imageView, R.drawable.placeholder_product_image,
				ViewUtils.getScreenWidth(context), null);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Pages are not reused; instantiateItem builds a new view each time.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Pages are made again on a data change, so an image downloaded since shows up.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
