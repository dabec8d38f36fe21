/*
 * Tests the track info flow: a long press opens the context menu, Track info shows a progress
 * dialog, and once system.run lets the work finish the progress dialog is removed and an info
 * dialog with title, description and live stream status shows. For a live stream the info comes
 * from the server's status page, here served by a local HttpServer, and one test checks
 * ShoutcastTask.parse directly on well-formed and malformed pages. The rotation test rebuilds the
 * saved managed dialog state by hand so the new screen prepares the progress dialog again.
 * savePlaylist writes the same file and playlist id the manager uses, so the screen loads these
 * tracks instead of its resources.
 */
package com.sylarel.lasersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Track info: a track's context menu, the progress dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescription() {
        AndroidSystem system = new AndroidSystem();
        Audio238467 screen = Robolectric.buildActivity(Audio238467.class).setup().get();
        system.run();

        Dialog info = trackInfo(screen, system, 0);
        assertEquals("Short laser", text(info, R.id.title_text));
        assertEquals("A short high tone", text(info, R.id.description_text));
        // An asset track has no server status, so that text view stays gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServerStatus() throws IOException {
        AndroidSystem system = new AndroidSystem();
        // Port 0 lets the system pick a free port, which the stream URL then takes from the
        // server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The status page is served at /7.html on the same host and port as the stream; its body
        // holds, in order, current listeners, online, peak, maximum, unique listeners, bitrate and
        // the song title.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>5,1,9,100,4,128,Song A</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            savePlaylist(system.app, new AudioItem(url, "Radio", "On air", AudioSourceType.LIVE_STREAM));
            Audio238467 screen = Robolectric.buildActivity(Audio238467.class).setup().get();
            system.run();

            Dialog info = trackInfo(screen, system, 0);
            // The info texts join their lines with the platform line separator.
            String sep = System.lineSeparator();
            // The track title is followed by a blank line and then the song title from the status
            // page.
            assertEquals("Radio" + sep + sep + "Song A", text(info, R.id.title_text));
            assertEquals("On air", text(info, R.id.description_text));
            // An online field of 1 shows as "online", and the unique count is shown next to the
            // current one.
            assertEquals("Status: online" + sep + "Listeners: 5 (4 unique)" + sep + "Peak listeners: 9" + sep
                    + "Maximum listeners: 100" + sep + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusPageParsesWhenWellFormedAndGivesEmptyOtherwise() {
        // Tags in upper case still parse, and commas after the sixth field stay part of the song
        // title.
        ShoutcastInfo info = ShoutcastTask.parse("<HTML><BODY>5,1,9,100,4,128,Song, with comma</BODY></HTML>");
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with comma", info.getDescription());

        // A page without body tags, a body with only six fields, and a field that is not a number
        // all give the one shared empty instance, which assertSame checks.
        assertSame(ShoutcastInfo.empty(), ShoutcastTask.parse("5,1,9,100,4,128,Song A"));
        assertSame(ShoutcastInfo.empty(), ShoutcastTask.parse("<body>5,1,9,100,4,128</body>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastTask.parse("<body>5,on,9,100,4,128,Song A</body>"));
    }

    @Test
    public void trackInfoAskedForBeforeARotationShowsAfterIt() throws IOException {
        AndroidSystem system = new AndroidSystem();
        savePlaylist(system.app, new AudioItem("laser_short.wav", "Short laser", "", AudioSourceType.ASSET));
        ActivityController<Audio238467> screen = Robolectric.buildActivity(Audio238467.class).setup();
        system.run();
        ProgressDialog progress = openTrackInfo(screen.get(), 0);
        // The dialog's id is needed to build the saved state that the new screen restores.
        int progressId = shadowOf(screen.get()).getLastShownDialogId();

        // The system keeps the screen's open dialogs with its state (Robolectric's showDialog does
        // not), and the new screen prepares them again while its saved playlist is still loading.
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        // These are the keys under which Activity saves its managed dialogs: the ids, and each
        // dialog's own state.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {progressId});
        dialogs.putBundle("android:dialog_" + progressId, progress.onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // Set up with the state, the new screen prepares the progress dialog again while its saved
        // playlist is still loading, and still ends with the info dialog showing.
        Robolectric.buildActivity(Audio238467.class).setup(state);
        system.run();
        assertEquals("Short laser", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** Long-presses the row, picks Track info, checks the progress dialog, and returns the info dialog. */
    private static Dialog trackInfo(Audio238467 screen, AndroidSystem system, int row) {
        openTrackInfo(screen, row);
        int progressId = shadowOf(screen).getLastShownDialogId();
        system.run();
        // Robolectric's removeDialog only forgets the dialog (it does not dismiss it).
        assertNull(shadowOf(screen).getDialogById(progressId));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** Long-presses the row, picks Track info, and returns the progress dialog that shows. */
    private static ProgressDialog openTrackInfo(Audio238467 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // A long press returns true only when it was handled, which here means the context menu
        // showed.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String title = screen.getString(R.string.audio_context_menu_track_info);
        int index = 0;
        while (!title.equals(items.getItem(index).toString())) index++;
        shadowOf(menu).clickOnItem(index);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog has to carry the getting_track_info message.
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        return progress;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Saves the screen's playlist file with these tracks, as the playlist manager would. */
    private static void savePlaylist(Application app, AudioItem... items) throws IOException {
        Playlist playlist = new Playlist();
        playlist.playlistId = "Audio238467/playlist_720587_667721_238467";
        java.util.Collections.addAll(playlist.items, items);
        // Mode 0 is MODE_PRIVATE and replaces the file; the try block closes the stream so the
        // file is complete before any screen starts.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio238467_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }
}
