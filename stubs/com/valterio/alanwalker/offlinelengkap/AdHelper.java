/*
 * Stand-in for the ad helper. Ad services are not rebuilt: this stand-in loads no ad. It only
 * hides the ad container so that the screens show no empty space for it.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
