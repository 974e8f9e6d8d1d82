package com.mivorio.dev641680.app776916;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {

    private static String rowTitle(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void radio225761OpensWithItsTitleAndTracks() {
        new ServiceHost();
        Radio225761 screen = Robolectric.buildActivity(Radio225761.class).setup().get();

        assertEquals("Radio One", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning Show", rowTitle(list, 1));
    }
}
