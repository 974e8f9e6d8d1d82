package com.mivorio.dev641680.app776916;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the station screen that the "station" property names (Radio225761 when none), as the launcher
 * starts its manifest entry, with Robolectric as the host and the services bound; prints its title, its
 * rows and its player controls. Run: mvn test -Dtest=StationLauncher -Dstation=Radio225762
 */
@RunWith(RobolectricTestRunner.class)
public class StationLauncher {

    @Test
    public void launch() throws ClassNotFoundException {
        // The property names a class in this package. An unknown name throws
        // ClassNotFoundException, and a non-Activity throws ClassCastException from asSubclass.
        String station = System.getProperty("station", "Radio225761");
        Class<? extends Activity> screenClass =
                Class.forName(getClass().getPackage().getName() + "." + station).asSubclass(Activity.class);

        ServiceHost host = new ServiceHost();
        // The cast assumes every station screen is an AppCompatActivity, which getSupportActionBar
        // needs.
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(screenClass).setup().get();
        // Drain the started intents so the rows and player fields reflect the bound services.
        host.deliver();

        System.out.println(station + ": " + screen.getSupportActionBar().getTitle());
        // rowTitle reads laid-out views, so a row outside the visible area has no view to read.
        for (int i = 0; i < StationScreenTest.rowCount(screen); i++)
            System.out.println("  " + (i + 1) + ". " + StationScreenTest.rowTitle(screen, i));
        System.out.println("  controls: play, pause, stop; title \"" + text(screen, R.id.track_title)
                + "\", time " + text(screen, R.id.time_current));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
