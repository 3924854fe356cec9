/*
 * Animates tab switches by sliding the old tab's view out and the new one in, choosing the
 * direction by comparing the new tab index with the last one seen. The previous view and last
 * index are kept in fields between calls, and the index is copied to the Compass activity. When
 * that activity shows an ad, its web view is then moved into the ad container of the visible tab.
 */
package com.jalrino.compass;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * Slide animation between the individual tab content
 */
public class TabSlideListener implements TabHost.OnTabChangeListener {
    /**
     * The context is cast to Compass, so passing any other context throws ClassCastException.
     */
    private Compass compassActivity;
    /**
     * Starts at 0, so the first change is compared against tab 0.
     */
    private int lastTab;
    private TabHost tabHost;
    private View previousView;
    private View currentView;

    public TabSlideListener(Context context, TabHost tabHost) {
        this.tabHost = tabHost;
        this.previousView = tabHost.getCurrentView();
        this.compassActivity = (Compass) context;
    }

    /**
     * TranslateAnimation takes fromX, toX, fromY, toY, each relative to the parent width or
     * height. Here X goes from -1.0 to 0, so the view starts one parent width to the left.
     */
    private Animation slideInFromLeft() {
        Animation inFromLeftAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        return applyDefaults(inFromLeftAnimation);
    }

    private Animation slideInFromRight() {
        Animation inFromRightAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        return applyDefaults(inFromRightAnimation);
    }

    private Animation slideOutToLeft() {
        Animation outToLeftAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        return applyDefaults(outToLeftAnimation);
    }

    private Animation slideOutToRight() {
        Animation outToRightAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        return applyDefaults(outToRightAnimation);
    }

    private Animation applyDefaults(Animation animation) {
        // Every slide lasts 240 ms and speeds up as it goes.
        animation.setDuration(240);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    @Override
    public void onTabChanged(String tabId) {
        currentView = tabHost.getCurrentView();
        // Moving from tab 0 to tab 2 gives 2 > 0, so the old view leaves to the left and the new
        // one enters from the right. An equal or lower index uses the mirrored pair.
        if (tabHost.getCurrentTab() > lastTab) {
            previousView.setAnimation(slideOutToLeft());
            currentView.setAnimation(slideInFromRight());
        } else {
            previousView.setAnimation(slideOutToRight());
            currentView.setAnimation(slideInFromLeft());
        }
        // keep track of last/current view
        previousView = currentView;
        // Saved for the next comparison and shared with the activity.
        lastTab = tabHost.getCurrentTab();
        compassActivity.lastTab = lastTab;

        // display the ad on the visible tab
        if(this.compassActivity.adShown && this.compassActivity.adWebView != null) {
            // Both containers are emptied before the add, because a view with a parent cannot be
            // added again. Tab 1 uses adContainer2; every other tab uses adContainer.
            if(lastTab == 1) {
                this.compassActivity.adContainer2.removeAllViews();
                this.compassActivity.adContainer.removeAllViews();
                this.compassActivity.adContainer2.addView(this.compassActivity.adWebView);
            } else {
                this.compassActivity.adContainer.removeAllViews();
                this.compassActivity.adContainer2.removeAllViews();
                this.compassActivity.adContainer.addView(this.compassActivity.adWebView);
            }
        }
    }
}
