package print.io;

import print.io.piopublic.ProductType;

import unnamed.PIO_OC_gixz;
import unnamed.PIO_OC_gpar;
import unnamed.PIO_OC_mhig;

/**
 * Callback holding one pending `PIO_OC_gpar` at a time. Both outcomes pass it on and then clear
 * it.
 */
class ActivityProductDetailsV2$4$1 implements PIO_OC_mhig.PIO_OC_amoc
{
    PIO_OC_gpar pending;
    final ActivityProductDetailsV2$4 owner;

    ActivityProductDetailsV2$4$1(ActivityProductDetailsV2$4 function)
    {
        owner = function;
    }

    @Override
    public PIO_OC_gpar a()
    {
        return pending;
    }

    @Override
    public void a(PIO_OC_gpar callable)
    {
        pending = callable;
    }

    @Override
    public void a(ProductType producttype)
    {
        PIO_OC_gixz.a(pending);
        // Clearing the field means a later outcome never handles the same object twice.
        pending = null;
    }

    @Override
    public void b(ProductType producttype)
    {
        PIO_OC_gixz.a(pending);
        pending = null;
        // The follow-up is posted to the UI thread because this callback may arrive on another
        // thread.
        owner.activity.runOnUiThread(new ActivityProductDetailsV2$4$1$1(this));
    }
}
