package print.io;

import unnamed.ImageGalleryDialog;

/**
 * Moves the image pager to the page index it is given.
 */
class ActivityProductDetailsV2$4$2
    implements ImageGalleryDialog.Callback
{

    final ActivityProductDetailsV2$4 owner;

    ActivityProductDetailsV2$4$2(ActivityProductDetailsV2$4 function)
    {
        owner = function;
    }

    @Override
    public void onSelected(int i)
    {
        // The index is used as given, with no range check.
        owner.activity.productImagePager.setCurrentItem(i);
    }
}
