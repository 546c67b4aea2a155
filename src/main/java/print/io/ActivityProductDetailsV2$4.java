package print.io;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import print.io.piopublic.ProductType;

import unnamed.AnalyticsDispatcher;
import unnamed.ImageDownloadTask;
import unnamed.ImageFileUtil;
import unnamed.ImageGalleryDialog;
import unnamed.ImageTaskExecutor;
import unnamed.ProductTypeUtils;
import unnamed.StringUtils;

class ActivityProductDetailsV2$4 implements View.OnClickListener {
    final ActivityProductDetailsV2 activity;
    ImageGalleryDialog imageListDialog;
    private final ProductType productType;

    ActivityProductDetailsV2$4(ActivityProductDetailsV2 activityProductDetailsV2, ProductType productType) {
        this.activity = activityProductDetailsV2;
        this.productType = productType;
    }

    @Override
    public void onClick(View v) {
        String screenImageUrl = this.activity.getPIOConfig().getScreenProductImageUrl();
        // Capacity covers the optional screen image plus every detail image, so the list never has
        // to grow.
        List<String> appImageUrls = new ArrayList<>(1 + this.activity.appDetailImageUrls.size());
        if (StringUtils.isNotEmpty(screenImageUrl)) {
            String tempPath = ImageFileUtil.getFilePath(this.activity, screenImageUrl);
            int maxSize = ImageTaskExecutor.getMaxImageSize(this.activity);
            // The same maxSize is used for width and height and is also passed to the download
            // task, so the task's output path matches this one.
            String tempImage = ImageFileUtil.getResizedFilePath(tempPath, maxSize, maxSize, this.productType);
            // The resized screen image is not there yet, so fetch it in the background
            if (!ImageFileUtil.exists(tempImage)) {
                ImageTaskExecutor.execute(new ImageDownloadTask(this.activity, new ActivityProductDetailsV2$4$1(this), this.activity.productHelper, this.productType, maxSize, tempPath, maxSize, screenImageUrl));
            }
            // The local resized path is added even while its download is still running, which
            // keeps the screen image first in the list.
            appImageUrls.add(tempImage);
        }
        appImageUrls.addAll(this.activity.appDetailImageUrls);
        // The dialog opens at the pager's current index.
        this.imageListDialog = new ImageGalleryDialog(appImageUrls, this.activity.productImagePager.getCurrentItem());
        this.imageListDialog.setCallback(new ActivityProductDetailsV2$4$2(this));
        this.imageListDialog.show(this.activity.getSupportFragmentManager(), this.activity.getClass().getName());
        // The analytics event is sent only when a product type is found for this product; a null
        // lookup sends nothing.
        ProductType pt = ProductTypeUtils.findProductType(this.activity.getPIOConfig(), this.activity.product.getId());
        if (pt != null) {
            AnalyticsDispatcher.trackEvent(this.activity, pt.name(), "Click on Product Details Images", null);
        }
    }
}
