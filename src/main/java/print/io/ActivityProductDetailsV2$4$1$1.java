package print.io;

/**
 * Shows the downloaded screen image in the image list dialog, if it is still there.
 */
class ActivityProductDetailsV2$4$1$1 implements Runnable
{
    final ActivityProductDetailsV2$4$1 callback;

    ActivityProductDetailsV2$4$1$1(ActivityProductDetailsV2$4$1 callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        if (callback.owner.imageListDialog != null)
        {
            callback.owner.imageListDialog.refresh();
        }
    }
}
