/*
 * Opens the screen on a fresh AndroidSystem and acts on it as a user would, each action followed
 * by system.run() so the service and screen settle. Time moves through the main looper's idleFor,
 * which runs whatever is posted within that span; run() then lets what it set off finish. Every
 * sound lasts AndroidSystem.DURATION, 3000 ms, because the shadow MediaPlayer reports that length,
 * so passing DURATION plays a track to its end. assertPlaying checks that the service state, the
 * title and the buttons agree; rows 0, 1 and 2 are Short, Long and Low laser.
 */
package com.sylarel.lasersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylarel.lasersounds.AudioService.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Playing tracks from the screen: a tap on a row, the bar's controls, the seek bar, Stop in the
 * menu, and what follows a track's end in each repeat mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AndroidSystem system;
    private Audio238467 screen;
    private AudioService service;

    @Before
    public void openScreen() {
        system = new AndroidSystem();
        screen = Robolectric.buildActivity(Audio238467.class).setup().get();
        system.run();
        // Fetched after setup, so it is the instance the screen has bound to.
        service = system.service(AudioService.class);
    }

    @Test
    public void tapOnRowPlaysItAndTheNextFollowsAtItsEnd() {
        tap(row(1));
        assertPlaying("Long laser");
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar works in milliseconds: its maximum is the 3000 ms duration, shown as 0:03.
        assertEquals(AndroidSystem.DURATION, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));

        // 1000 ms in: 1000 / 1000 = 1 s, shown as 0:01.
        pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        // A full duration more carries past the end, so the next row follows on its own.
        pass(AndroidSystem.DURATION);
        assertPlaying("Low laser");
    }

    @Test
    public void controlsPlayPauseMoveSeekAndStop() {
        // While stopped, next and previous only move the selection: from no track, three nexts
        // reach 0, 1, 2 and stay on the last track with repeat off, and one previous goes back to
        // 1.
        for (int i = 0; i < 3; i++) tap(screen.findViewById(R.id.next));
        tap(screen.findViewById(R.id.prev));
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Only the current row is marked activated.
        assertTrue(row(1).isActivated() && !row(2).isActivated());

        tap(screen.findViewById(R.id.play));
        assertPlaying("Long laser");
        tap(screen.findViewById(R.id.next));
        assertPlaying("Low laser");
        tap(screen.findViewById(R.id.prev));
        assertPlaying("Long laser");

        tap(screen.findViewById(R.id.pause));
        assertEquals(PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // Paused, the elapsed time blinks every 500 ms: hidden after the first half second, shown
        // after the second.
        pass(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        pass(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        pass(500);
        // Another 500 ms puts the blink back at hidden; resuming must show the time again.
        tap(screen.findViewById(R.id.play));
        assertPlaying("Long laser");
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true), moving playback to 1500 ms,
        // shown as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        system.run();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // Paused, a tap on another row plays that one rather than resuming.
        tap(screen.findViewById(R.id.pause));
        tap(row(0));
        assertPlaying("Short laser");
        // The tapped track starts from the beginning, not at the paused position.
        assertTrue(service.getPosition() < 1500);

        // Stop lives in the options menu, so the item is taken from the menu Robolectric built and
        // handed to the screen.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop));
        system.run();
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        // Stopped, the pause button is removed (GONE), not just hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        tap(row(2));
        pass(AndroidSystem.DURATION);
        // Repeat starts off, so the end of the last row stops playback.
        assertEquals(PlayerState.Stopped, service.getPlayerState());

        // One tap sets repeat for a single track: the ended track plays again.
        tap(screen.findViewById(R.id.indicator_repeat));
        // Tapped again because playback stopped at the end above.
        tap(row(2));
        pass(AndroidSystem.DURATION);
        assertPlaying("Low laser");

        // A second tap repeats all tracks: the end of the last row wraps to row 0.
        tap(screen.findViewById(R.id.indicator_repeat));
        pass(AndroidSystem.DURATION);
        assertPlaying("Short laser");
    }

    @Test
    public void timesFromAnHourOnShowTheHours() {
        // 3599999 ms is 3599 s: 0 h, 59 min, 59 s, so no hour field; 3665000 ms is 3665 s: 1 h, 1
        // min, 5 s.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Without a measure and layout pass the list has no child views; the 1080 x 1920 box
        // leaves room for every row.
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    private void tap(View view) {
        view.performClick();
        system.run();
    }

    private void pass(int millis) {
        // Moves the main looper's clock on and runs what falls due, then lets its effects settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlaying(String title) {
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }
}
