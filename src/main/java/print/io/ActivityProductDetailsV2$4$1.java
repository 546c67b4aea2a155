package print.io;

import print.io.piopublic.ProductType;

import unnamed.ImageDownloadTask;
import unnamed.PendingTask;
import unnamed.ViewUtils;

/**
 * Callback holding one pending `PendingTask` at a time. Both outcomes pass it on and then clear
 * it.
 */
class ActivityProductDetailsV2$4$1 implements ImageDownloadTask.Listener
{
    PendingTask pending;
    final ActivityProductDetailsV2$4 owner;

    ActivityProductDetailsV2$4$1(ActivityProductDetailsV2$4 function)
    {
        owner = function;
    }

    @Override
    public PendingTask getPendingTask()
    {
        return pending;
    }

    @Override
    public void setPendingTask(PendingTask callable)
    {
        pending = callable;
    }

    @Override
    public void onDownloadFailed(ProductType producttype)
    {
        ViewUtils.cancelTask(pending);
        // Clearing the field means a later outcome never handles the same object twice.
        pending = null;
    }

    @Override
    public void onDownloaded(ProductType producttype)
    {
        ViewUtils.cancelTask(pending);
        pending = null;
        // The follow-up is posted to the UI thread because this callback may arrive on another
        // thread.
        owner.activity.runOnUiThread(new ActivityProductDetailsV2$4$1$1(this));
    }
}
