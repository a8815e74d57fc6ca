package com.mivorio.dev677517.app711689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    @Test
    public void fixedScreenListsItsTracks() {
        Host.bound();
        Audio229614 screen = Robolectric.buildActivity(Audio229614.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void expandableScreenStarts() {
        Host host = Host.bound();
        Audio229605 screen = Robolectric.buildActivity(Audio229605.class).setup().get();
        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
