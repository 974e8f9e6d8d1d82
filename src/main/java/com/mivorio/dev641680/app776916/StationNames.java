package com.mivorio.dev641680.app776916;

import android.content.Context;

/**
 * The app's stations: which one a screen is, and its name.
 */
public final class StationNames {
    private static final String[] SCREENS = {"Radio225761", "Radio225762", "Radio225763"};
    private static final int[] NAMES = {
            R.string.Radio225761_activity_title,
            R.string.Radio225762_activity_title,
            R.string.Radio225763_activity_title
    };

    private StationNames() {
    }

    /** The index of the station whose screen the context is, or 0. */
    public static int getStyle(Context context) {
        // The simple class name must match exactly; a subclass of a station screen gets 0.
        String screen = context.getClass().getSimpleName();
        for (int i = 0; i < SCREENS.length; i++) {
            if (SCREENS[i].equals(screen))
                return i;
        }
        return 0;
    }

    /**
     * style must be 0 to 2, or the array lookup throws.
     */
    public static String getName(Context context, int style) {
        return context.getString(NAMES[style]);
    }
}
