package com.slidingmenu.lib.pio.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.slidingmenu.lib.pio.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's com.slidingmenu.lib.app.SlidingFragmentActivity (not
 * served from Maven Central): a support-v4 FragmentActivity whose window holds a SlidingMenu, with
 * the layout set through setContentView above and the one set through setBehindContentView
 * behind.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        super.setContentView(slidingMenu);
    }

    @Override
    public void setContentView(int layoutResID) {
        slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    /**
     * Nothing here checks that this was called; the library throws in onPostCreate when it was
     * not.
     */
    public void setBehindContentView(int layoutResID) {
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * The action bar is not part of the sliding content here, so it stays in place either way.
     */
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
    }

    public void toggle() {
        slidingMenu.toggle(true);
    }

    public void showContent(boolean animate) {
        slidingMenu.showContent(animate);
    }
}
