/*
 * Stacks a content frame over a hidden menu frame; showMenu shows the menu and shifts the content
 * by the view width less behindOffset (right for LEFT, left for RIGHT), and showContent moves it
 * back to zero.
 */
package com.slidingmenu.lib.pio;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu (not served from Maven
 * Central): a content view over a behind (menu) view. Opening slides the content aside, to the
 * right for a LEFT menu and to the left for a RIGHT one, leaving behindOffset pixels of it in view.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int mode = LEFT;
    private int behindOffset;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateBehindLayout();
    }

    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
        updateBehindLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /**
     * The behind view takes its own touches, so every mode behaves alike there.
     */
    public void setTouchModeBehind(int touchMode) {
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled) {
            showContent(false);
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle(boolean animate) {
        if (menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showMenu(boolean animate) {
        if (slidingEnabled) {
            menuShowing = true;
            behind.setVisibility(View.VISIBLE);
            int distance = Math.max(getWidth() - behindOffset, 0);
            slideAbove(mode == RIGHT ? -distance : distance, animate);
        }
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        behind.setVisibility(View.INVISIBLE);
        slideAbove(0, animate);
    }

    private void slideAbove(float x, boolean animate) {
        above.animate().cancel();
        if (animate) {
            above.animate().translationX(x).setDuration(250);
        } else {
            above.setTranslationX(x);
        }
    }

    private void updateBehindLayout() {
        LayoutParams params = (LayoutParams) behind.getLayoutParams();
        params.gravity = mode == RIGHT ? Gravity.END : Gravity.START;
        params.leftMargin = mode == RIGHT ? behindOffset : 0;
        params.rightMargin = mode == RIGHT ? 0 : behindOffset;
        behind.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (menuShowing) {
            showMenu(false);
        }
    }

    /**
     * While the menu is open, a touch on the visible edge of the content closes it, unless touches
     * above are turned off.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a touch-down on the exposed content strip closes the menu here; unlike the
        // SlidingMenu library, no drag or swipe opens or closes it in any touch mode.
        if (menuShowing && touchModeAbove != TOUCHMODE_NONE && event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            boolean onContent = mode == RIGHT ? x < behindOffset : x > getWidth() - behindOffset;
            if (onContent) {
                showContent(true);
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
