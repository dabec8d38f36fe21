/*
 * Tests the screen's shuffle and repeat indicators, the options menu, sharing and the track
 * context menu. Each test starts from a set-up activity after system.run. menu() rebuilds the
 * toolbar menu before each read so that checked states reflect the latest change, toasts are read
 * as the latest toast's text, and shares are read as the next started activity. Rows come from a
 * forced layout of the RecyclerView.
 */
package com.sylarel.lasersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's bar buttons, options menu and track menu: shuffle and repeat, share, go to current track.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AndroidSystem system;
    private ActivityController<Audio238467> controller;
    private Audio238467 screen;

    @Before
    public void start() {
        system = new AndroidSystem();
        controller = Robolectric.buildActivity(Audio238467.class).setup();
        system.run();
        screen = controller.get();
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchModesThatTheMenuShowsChecked() {
        // Tapping the shuffle indicator switches shuffle on, tells so in a toast, and checks the
        // matching menu item.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertToast(R.string.audio_shuffle_is_on);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

        // Back on the screen, the list shows the shuffled order: every track once.
        controller.pause().stop().start().resume();
        system.run();
        List<String> shown = rows();
        // Both lists are sorted, so only which titles appear and how often is compared, not the
        // shuffled order.
        shown.sort(null);
        List<String> titles = Arrays.asList(screen.getResources().getStringArray(R.array.Audio238467_track_titles));
        titles.sort(null);
        assertEquals(titles, shown);

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertToast(R.string.audio_shuffle_is_off);
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

        // Starting from repeat off, each tap moves to the next mode: single, all, then off again;
        // each step pairs the expected toast with the menu item that must be checked.
        int[][] cycle = {{R.string.repeating_current_song, R.id.repeat_mode_single},
            {R.string.repeating_all_songs, R.id.repeat_mode_all}, {R.string.repeat_is_off, R.id.repeat_mode_off}};
        for (int[] step : cycle) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertToast(step[0]);
            assertTrue(menu().findItem(step[1]).isChecked());
        }
        // Choosing repeat all from the menu sets the mode directly, so the next tap follows the
        // cycle from all to off.
        menu().performIdentifierAction(R.id.repeat_mode_all, 0);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertToast(R.string.repeat_is_off);
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        // With nothing chosen yet, the shared text names "Laser Sounds"; after the first row is
        // tapped and played, it names that track.
        menu().performIdentifierAction(R.id.share, 0);
        assertShared("Listening to Laser Sounds");
        list().getChildAt(0).performClick();
        system.run();
        menu().performIdentifierAction(R.id.share, 0);
        assertShared("Listening to Short laser");

        // Sharing from a row's context menu shares that row, here the second, not the track that
        // is playing.
        chooseFromTrackMenu(1, R.string.audio_context_menu_share);
        assertShared("Listening to Long laser");
    }

    @Test
    public void goToCurrentTrackTellsThatNoneIsPlaying() {
        menu().performIdentifierAction(R.id.goto_current_track, 0);
        assertToast(R.string.no_current_track);
    }

    @Test
    public void theOnlyScreenHasNoUpArrow() {
        // Masking with DISPLAY_HOME_AS_UP leaves 0 only when the up arrow flag is unset.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    private Menu menu() {
        // Invalidating alone does not rebuild the menu; the run lets the rebuild happen before the
        // toolbar's menu is returned.
        screen.invalidateOptionsMenu();
        system.run();
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Long-presses the row: its context menu shows as a dialog, where the item is tapped. */
    private void chooseFromTrackMenu(int row, int title) {
        list().getChildAt(row).performLongClick();
        // The context menu shows as an alert dialog whose list items are the MenuItems, which lets
        // each title be compared.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        // Fails the test when no item has the title, rather than tapping the wrong one.
        throw new AssertionError("no such item: " + screen.getString(title));
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private void assertToast(int message) {
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private void assertShared(String text) {
        // getNextStartedActivity takes the intent off the queue, so each call checks the next
        // share in order; if none was started it returns null and the next line fails.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
