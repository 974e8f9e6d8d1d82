package com.mivorio.dev641680.app776916;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network (see the README): no ad is fetched and the ad area stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Would load an ad into the layout; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.removeAllViews();
    }

    /** Would let the next loadAd fetch a new ad; the stand-in has none to drop. */
    public static void reset() {
    }
}
