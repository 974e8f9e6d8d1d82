package com.mivorio.dev641680.app776916;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * The app builder's base screen: its layout with the toolbar, the Up button when a parent screen
 * can be reached, and the hooks the screens fill in.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MS = 3000L;

    /**
     * Created with the activity on the main thread, so the delayed ad load runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of a screen's parent screens is in this app.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            // Reachable when some listed class other than this screen resolves to an activity in
            // the app.
            for (String name : activity.getParentClassNamesArray()) {
                Intent parent = new Intent().setClassName(activity, name);
                // A screen listing itself does not count, so it gets no Up button leading to
                // itself.
                if (!name.equals(activity.getClass().getName())
                        && activity.getPackageManager().resolveActivity(parent, 0) != null)
                    return true;
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    /** The class names of the screens this one is reached from. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout, which holds the toolbar. */
    protected abstract void setContentView();

    /** The toolbar's colours are known: its background swatch, and its foreground or -1 for the theme's. */
    protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
    }

    /** Called a while after the screen is created, for the ads that load late. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the toolbar is looked up below.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The Up button shows only when a parent screen can be reached.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        // Ads load 3 seconds after creation; onDestroy removes a load still pending, so it never
        // runs on a destroyed screen.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        View toolbar = findViewById(R.id.toolbar);
        // Only a plain colour background gives a swatch; -1 leaves the foreground to the theme.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable)
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes the menu the screen inflated; a screen passes true to keep it hidden. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
        // False keeps the menu hidden, whether the base class shows none or the screen asked for
        // it hidden.
        return super.onCreateOptionsMenu(menu) && !hidden;
    }
}
