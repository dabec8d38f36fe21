/*
 * Starts the screen with the launch intent that the package manager gives for this app, so the
 * manifest's launcher entry has to lead to this activity. It checks that every resource title
 * shows as a row in order and prints the list, that the action bar and music controls are shown,
 * and then taps the first row and expects the pause button to show and the title bar to name that
 * track.
 */
package com.sylarel.lasersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the app as the launcher does, shows its track list, and plays a track.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheTrackListAndPlaysATrack() {
        AndroidSystem system = new AndroidSystem();
        Intent launch = system.app.getPackageManager().getLaunchIntentForPackage(system.app.getPackageName());
        ActivityController<Audio238467> controller = Robolectric.buildActivity(Audio238467.class, launch).setup();
        system.run();
        Audio238467 screen = controller.get();

        String[] titles = screen.getResources().getStringArray(R.array.Audio238467_track_titles);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Without a layout the RecyclerView has no children; all tracks have to fit in 1080 by
        // 1920 for the count to match.
        list.layout(0, 0, 1080, 1920);
        assertEquals(titles.length, list.getChildCount());
        System.out.println("Track list of " + screen.getTitle() + ":");
        for (int i = 0; i < titles.length; i++) {
            String row = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
            assertEquals(titles[i], row);
            System.out.println("  " + (i + 1) + ". " + row);
        }
        assertNotNull(screen.getSupportActionBar());
        assertTrue(screen.findViewById(R.id.music_controls).isShown());

        list.getChildAt(0).performClick();
        system.run();
        // The pause button becomes visible only once playback has begun.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        String playing = ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
        assertEquals(titles[0], playing);
        System.out.println("Playing: " + playing);
    }
}
