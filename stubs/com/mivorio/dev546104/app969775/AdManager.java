package com.mivorio.dev546104.app969775;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ad is ever loaded, so a screen's
 * ad slot stays empty and hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would fill the screen's ad slot; the slot is hidden instead. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /** Would refresh the ad state when a screen restarts; nothing to do. */
    public static void onActivityRestart() {
    }
}
