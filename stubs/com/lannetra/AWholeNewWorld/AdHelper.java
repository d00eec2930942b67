/*
 * Stand-in for the ad service (not part of the project's own code): it fetches and shows no ads.
 * The screens call it where they would load an ad into their ad area and refresh ads.
 */
package com.lannetra.AWholeNewWorld;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds static methods only; the private constructor prevents instances.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** With no ad to show, the screen's ad area takes no room. */
    public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Asks the ad service for new ads: there is none to ask. */
    public static void refresh() {
    }
}
