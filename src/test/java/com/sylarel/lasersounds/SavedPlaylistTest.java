/*
 * Tests how the screen gets its playlist through the playlist manager service: it loads a fresh
 * saved file, or expands the playlist again from resources when the file is stale or malformed,
 * and it handles refresh and CANCEL. Each test writes the file into the app's private storage,
 * starts the activity, calls system.run, and then checks the broadcasts that the receiver from
 * listen recorded in order. For LOADED and NOT_LOADED broadcasts the receiver also records the
 * manager's saved status as read at arrival, so each expected string pins both the outcome and its
 * reason. Rows are read only after forcing a layout of the RecyclerView.
 */
package com.sylarel.lasersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sylarel.lasersounds.Playlist.PlaylistFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's saved playlist, loaded, expanded again, refreshed and cancelled through the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlaylistTest {
    /**
     * The name that writeFile stores under and assertSavedAgainFromResources loads back; the
     * manager has to read and save this same name for the expectations to hold.
     */
    private static final String FILE = "Audio238467_playlist.json";
    /**
     * Prefix ending in a dot: broadcasts are this plus "broadcast." plus a name, and the cancel
     * request is this plus "action.CANCEL".
     */
    private static final String MANAGER = "com.sylarel.lasersounds.Audio238467.PlaylistManager.";
    /**
     * 86,400,000 ms, which still fits in an int, so the int product does not overflow before it
     * widens to long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    /**
     * Built fresh in listen before every test, so no file, receiver or service carries over
     * between tests.
     */
    private AndroidSystem system;
    /** The manager's broadcasts in order; a load's outcome with the status read as it arrives. */
    private final List<String> broadcasts = new ArrayList<>();

    /** The file of a playlist with one track that the resources do not hold, saved that long ago. */
    private static String savedFile(long age) throws Exception {
        // The playlist id must be the screen's own, or the manager would not treat the file as
        // this screen's playlist.
        Playlist saved = new Playlist();
        saved.playlistId = "Audio238467/playlist_720587_667721_238467";
        saved.items.add(new AudioItem("laser_low.wav", "Saved track", "", AudioSourceType.ASSET));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new PlaylistFile(saved).write(new DataOutputStream(bytes));
        // Round-trips through JSON so that only lastModified changes, and every other field stays
        // as PlaylistFile wrote it.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Moves the timestamp back by age: age 0 leaves it as written, which the test expects to
        // read as FRESH, and 2 * DAY puts it 172,800,000 ms earlier, which is expected as STALE.
        return json.put("lastModified", json.getLong("lastModified") - age).toString();
    }

    /**
     * MODE_PRIVATE replaces any earlier file instead of appending, and the try block closes the
     * stream so the bytes are complete before the activity starts.
     */
    private void writeFile(String text) throws Exception {
        try (OutputStream out = system.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Before
    public void listen() {
        system = new AndroidSystem();
        IntentFilter filter = new IntentFilter();
        // Only these five actions get into broadcasts; any other manager broadcast is ignored.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // An intent is matched only if every category it carries is in the filter, so this lets
        // broadcasts sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        system.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so "...broadcast.PLAYLIST_LOADED" is recorded
                // as "PLAYLIST_LOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Both PLAYLIST_LOADED and PLAYLIST_NOT_LOADED end in LOADED, so both get the
                // status appended, e.g. "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(action.endsWith("LOADED")
                        ? action + " " + Audio238467_PlaylistManager.readStatus(system.app) : action);
            }
        }, filter);
    }

    private ActivityController<Audio238467> start() {
        return Robolectric.buildActivity(Audio238467.class).setup();
    }

    private static List<String> rows(Audio238467 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without measure and layout the RecyclerView creates no child views and the list reads as
        // empty; only rows that fit in 1080 by 1920 are counted.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Sends CANCEL while the manager's worker is held, so it reaches the manager before the queued request runs. */
    private void cancel() throws ReflectiveOperationException {
        // IntentService keeps its worker looper in this private field, and reflection is the only
        // way to reach it to hold the worker.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        ShadowLooper looper = shadowOf((Looper) worker.get(system.service(Audio238467_PlaylistManager.class)));
        // While the looper is paused, requests already queued for the worker stay unrun.
        looper.pause();
        system.app.startService(new Intent(MANAGER + "action.CANCEL", null, system.app,
                Audio238467_PlaylistManager.class));
        system.deliver();
        system.run();
        // Lets the held request run after the cancel has been handled, and the status checks that
        // callers make come after this.
        looper.unPause();
    }

    /**
     * Requires rows equal to the resource titles in order, status SAVED, a file rewritten within
     * the last day, and a rebuilt playlist with as many tracks as there are titles.
     */
    private void assertSavedAgainFromResources(Audio238467 screen) throws Exception {
        List<String> titles = Arrays.asList(screen.getResources().getStringArray(R.array.Audio238467_track_titles));
        assertEquals(titles, rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio238467_PlaylistManager.readStatus(system.app));
        PlaylistFile file = new PlaylistFile();
        file.load(system.app, FILE);
        // Under a day old shows the file was written again, since the stale case had set it two
        // days back.
        assertTrue(System.currentTimeMillis() - file.lastModified < DAY);
        assertEquals(titles.size(), new Playlist(file, system.app).size());
    }

    @Test
    public void startLoadsAFreshFileAndExpandsAStaleOrBadOneAgain() throws Exception {
        writeFile(savedFile(0));
        ActivityController<Audio238467> screen = start();
        system.run();
        // A fresh file is loaded as is, and the manager saves it once.
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Saved track"), rows(screen.get()));

        // Each case is a file text with the reason expected in NOT_LOADED: a file two days old,
        // and JSON cut off after its first bracket.
        String[][] cases = {{savedFile(2 * DAY), "STALE"}, {"{\"items\": [", "ERROR_LOADING"}};
        for (String[] file : cases) {
            broadcasts.clear();
            // Destroying the screen makes the manager save once, which is why the case's file is
            // written only afterwards; written earlier, that save would overwrite it.
            screen.pause().stop().destroy();
            system.run();
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);
            writeFile(file[0]);
            broadcasts.clear();
            screen = start();
            system.run();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED " + file[1], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    broadcasts);
            assertSavedAgainFromResources(screen.get());
        }
    }

    @Test
    public void refreshExpandsAgainWithProgressAndCancelEndsIt() throws Exception {
        writeFile(savedFile(0));
        Audio238467 screen = start().get();
        system.run();
        Toolbar actionBar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = actionBar.getMenu().findItem(R.id.refresh);

        // The refresh item shows its action view while the expansion runs and collapses it once
        // the work is done.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        system.run();
        assertFalse(refresh.isActionViewExpanded());
        assertSavedAgainFromResources(screen);

        screen.onOptionsItemSelected(refresh);
        // The second refresh stays queued behind the held worker, so the cancel catches the
        // expansion before it starts.
        cancel();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio238467_PlaylistManager.readStatus(system.app));
    }

    @Test
    public void cancelEndsALoad() throws Exception {
        writeFile(savedFile(0));
        Audio238467 screen = start().get();
        // Called before any system.run, so the load queued at start has not run yet when the
        // cancel arrives.
        cancel();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio238467_PlaylistManager.readStatus(system.app));
        // A cancelled load sends only ERROR, neither LOADED nor SAVED, and the list stays empty.
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertTrue(rows(screen).isEmpty());
    }
}
