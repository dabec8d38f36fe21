/*
 * Works on Playlist objects built in memory by playlist(), with no service or screen; the
 * Robolectric runner only supplies the application context the file test writes and reads through.
 * next and previous return the new index, or -1 when there is none and the index stays put, and
 * the repeat test reads as a table of that rule. The file test writes a playlist with
 * PlaylistFile, reads it back, rebuilds a Playlist from it, then tries malformed JSON and a
 * missing file.
 */
package com.sylarel.lasersounds;

import static com.sylarel.lasersounds.Playlist.AdvanceType.AUTOMATIC;
import static com.sylarel.lasersounds.Playlist.AdvanceType.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sylarel.lasersounds.Playlist.PlaylistFile;
import com.sylarel.lasersounds.Playlist.RepeatMode;
import com.sylarel.lasersounds.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/**
 * The rules of the playlist model that playing, the controls and shuffle/repeat rest on, and its file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String id, int size) {
        Playlist playlist = new Playlist();
        playlist.playlistId = id;
        for (int i = 0; i < size; i++) {
            // Distinct file names and titles per index, so tracks differ and a changed one can be
            // told apart.
            playlist.items.add(new AudioItem("track" + i + ".wav", "Track " + i, "", AudioSourceType.ASSET));
        }
        return playlist;
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist p = playlist("p", 3);
        // A new playlist has no current track, so the first next lands on 0.
        assertEquals(0, p.next(MANUAL));

        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(2);
        // At the last track with repeat off, both kinds of next refuse, and the index stays 2.
        assertEquals(-1, p.next(MANUAL));
        assertEquals(-1, p.next(AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());
        // From 0 an automatic next still moves to 1, leaving the index at 1 for the next case.
        assertEquals(1, p.next(AUTOMATIC));

        // An ended track plays again; the user still moves on, up to the last track.
        p.repeatMode = RepeatMode.ONE_TRACK;
        // From 1: automatic stays on 1, manual goes to 2, then refuses at the end.
        assertEquals(1, p.next(AUTOMATIC));
        assertEquals(2, p.next(MANUAL));
        assertEquals(-1, p.next(MANUAL));
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // All tracks wraps both ways: 0 back to 2, 2 on to 0, for either kind of next.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(AUTOMATIC));
        assertEquals(2, p.previous());
        assertEquals(0, p.next(MANUAL));
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndTheCurrentOne() {
        // 20 tracks; with the set check below, a size of 20 means each track appears once.
        Playlist p = playlist("p", 20);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(5);
        p.shuffle();
        assertEquals(20, p.shuffledItems.size());
        assertEquals(new HashSet<>(p.items), new HashSet<>(p.shuffledItems));
        // The current track stays the one at index 5 through the shuffle.
        assertEquals(p.items.get(5), p.getCurrentItem());
        // With shuffle on, getItem reads from the shuffled order.
        assertEquals(p.shuffledItems.get(0), p.getItem(0));
    }

    @Test
    public void isSameAsComparesThePlaylistIdAndTracks() {
        Playlist p = playlist("p", 3);
        assertTrue(p.isSameAs(playlist("p", 3)));
        assertFalse(p.isSameAs(playlist("p", 2)));
        assertFalse(p.isSameAs(playlist("q", 3)));
        Playlist other = playlist("p", 3);
        // Same title but another file: tracks are compared by more than their titles.
        other.items.set(1, new AudioItem("other.wav", "Track 1", "", AudioSourceType.ASSET));
        assertFalse(p.isSameAs(other));
    }

    @Test
    public void fileKeepsThePlaylistAndTellsBadFiles() throws Exception {
        Playlist p = playlist("p", 4);
        // A field left empty on the others, to show it survives the file.
        p.items.get(3).artist = "Artist";
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffle();
        // The index is set after shuffling, so the file must keep both the order and the current
        // track.
        p.setCurrentIndex(2);
        PlaylistFile written = new PlaylistFile(p);
        try (OutputStream out = app.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            written.write(new DataOutputStream(out));
        }

        PlaylistFile file = new PlaylistFile();
        file.load(app, "p.json");
        assertEquals(PlaylistFile.FileState.READ, file.state);
        // The modification time round-trips through the file.
        assertEquals(written.lastModified, file.lastModified);
        Playlist loaded = new Playlist(file, app);
        assertEquals(p.items, loaded.items);
        assertEquals(p.shuffledItems, loaded.shuffledItems);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(p.getCurrentItem(), loaded.getCurrentItem());
        assertTrue(p.isSameAs(loaded));

        // A truncated array and an object without the fields both end in INVALID rather than
        // throwing.
        for (String bad : new String[] {"{\"items\": [", "{}"}) {
            try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write(bad.getBytes(StandardCharsets.UTF_8));
            }
            file = new PlaylistFile();
            file.load(app, "bad.json");
            assertEquals(bad, PlaylistFile.FileState.INVALID, file.state);
        }
        // A missing file throws instead of ending in a state.
        assertThrows(FileNotFoundException.class, () -> new PlaylistFile().load(app, "missing.json"));
    }
}
