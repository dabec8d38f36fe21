/*
 * Runs playlist loading, expansion and saving as queued background requests, one at a time on the
 * service's worker thread, and reports each outcome with a broadcast. The result of a load or
 * expansion becomes a single static current playlist, which a later save writes out. Every phase
 * change is stored as a status name in private shared preferences, so other components can query
 * it through the static helpers without binding to the service. Cancellation arrives on the main
 * thread through onStartCommand and reaches the running job through the volatile file and expander
 * fields and the cancelled flag, which the job checks after its long steps.
 */
package com.sylarel.lasersounds;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it stops itself once its queue is empty, so instance fields live only that
 * long, while the static current playlist outlives the instance.
 */
public class Audio238467_PlaylistManager extends IntentService {

    /**
     * Written by loadPlaylist and savePlaylist on the worker thread and flagged cancelled from the
     * main thread, hence volatile; it holds only the most recent file, not one per request.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Created only by the expand action and kept afterwards, so a later load also consults its
     * cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it survives between service instances; replaced by successful loads and expansions
     * and read by saves.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by ACTION_CANCEL on the main thread; the worker checks it after a load and before and
     * after an expansion.
     */
    private volatile boolean cancelled ;
    /**
     * In-memory copy of the last status passed to setStatus; readStatus returns the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private static final String SETTINGS_NAME
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager";

    private static final String SETTINGS_STATUS = "STATUS";

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager.action.CANCEL";


    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR
            = "com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME
            = "com.sylarel.lasersounds.PlaylistManager.extra.FILENAME";


    /**
     * Defaults to one day when absent; zero or a negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.sylarel.lasersounds.PlaylistManager.extra.MAX_AGE_MILLISECS";


    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.sylarel.lasersounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID
            = "com.sylarel.lasersounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.sylarel.lasersounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.sylarel.lasersounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.sylarel.lasersounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID
            = "com.sylarel.lasersounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = "com.sylarel.lasersounds.PlaylistManager.extra.STATUS";

    public Audio238467_PlaylistManager() {
        super("Audio238467_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when the key was never written; otherwise maps the stored enum name back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if ((settings!=null) && settings.contains(SETTINGS_STATUS))
            status = PlaylistStatus.valueOf(
                    settings.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the file state is left unchanged so a write in progress is not flagged; a
        // read or write in any other phase is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (((playlistFile.state == Playlist.PlaylistFile.FileState.READING)
                    || (playlistFile.state == Playlist.PlaylistFile.FileState.WRITING))))
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        // An expander still running or already done is cancelled, so a job still inside
        // onHandleIntent sees isCancelled() after build.
        if ((expander != null)
                && ((expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING)
                    || (expander.state == Playlist.PlaylistExpander.ExpandState.DONE)))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Runs on the main thread, so a cancel takes effect at once even while the worker is busy
        // with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still queued; onHandleIntent has no CANCEL branch
        // and ignores it.
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // A load counts as cancelled if the flag was set, the file is still busy, or a
                    // leftover expander is cancelled; this status overrides whatever loadPlaylist
                    // recorded.
                    if (cancelled || ((playlistFile != null) && playlistFile.isBusy())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist here means loadPlaylist stored STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status travels with the broadcast.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a missing or empty filename, before any file is touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Captured before playlist can be reset to null, so error broadcasts can still
                    // name it.
                    final String playlistId = playlist.id;
                    Resources res;
                    // Each id defaults to 0 when absent, so callers must pass all four array ids
                    // for the lookups below to succeed.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename
                            = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving then depends only on
                    // the boolean extra and savePlaylist ends it with ERROR_SAVING.
                    final boolean save_after_expanding = (!("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The expander is created inside the following condition, so it is stored in
                    // the field before build runs and onStartCommand or onDestroy can cancel it
                    // mid-expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if ((playlist == null)
                            || ((res = getResources()) == null)
                            || ((expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.source)) == null)) {
                        playlist = null;
                    } else {
                        final String[] filesArray
                                = res.getStringArray(files_res_id);
                        final String[] titlesArray
                                = res.getStringArray(titles_res_id);
                        final String[] descriptionsArray
                                = res.getStringArray(descriptions_res_id);
                        final String[] trackTypesArray
                                = res.getStringArray(track_types_res_id);
                        // The expander gets id and source from its constructor and these header
                        // fields from the current playlist, so the built playlist keeps the same
                        // identity, name and timestamp.
                        expander.timestamp = playlist.timestamp;
                        expander.trackTypeIds = playlist.trackTypeIds;
                        expander.playlistId = playlist.playlistId;
                        expander.name = playlist.name;
                        playlist = expander
                                .setResources(filesArray, titlesArray,
                                    descriptionsArray, trackTypesArray)
                                .build();
                    }
                    // Tested before the result, so a cancel that stopped the build is reported as
                    // cancelled rather than as an error; the !cancelled guard skips a cancel
                    // already reported above.
                    if (!cancelled && (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding)
                            savePlaylist(playlist, filename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists to expand, so neither filename nor id is known
                    // for the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing current playlist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    /**
     * commit writes synchronously, so the persisted status is in place before the caller sends its
     * broadcast and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(SETTINGS_STATUS, status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell causes apart, for example CANCELLED_LOADING from
     * ERROR_LOADING; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel can flag this file while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before reading, so the file's age is measured from the start of the load.
                long loading_time = System.currentTimeMillis();
                playlistFile.load(Audio238467_PlaylistManager.this, filename);
                // A busy file leaves the status untouched and an INVALID one records
                // ERROR_LOADING; both return null.
                if (!playlistFile.isBusy()
                    && (playlistFile.state != Playlist.PlaylistFile.FileState.INVALID)) {

                    // A non-positive maximum age disables the staleness check
                    long delta_millisecs = loading_time - playlistFile.lastModified;
                    // With the one-day default of 86,400,000 ms, a file modified 3,600,000 ms
                    // before loading gives delta 3,600,000 and is FRESH; one modified 90,000,000
                    // ms before is STALE, as is a negative delta from a modification time after
                    // loading began.
                    if ((max_age_millisecs <= 0)
                        || ((delta_millisecs >= 0) && (delta_millisecs <= max_age_millisecs))) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistFile.state == Playlist.PlaylistFile.FileState.INVALID)
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnf) {
                // A missing file gets its own status, kept apart from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new file object held in the field, replacing any file left
            // from a load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    // WRITING marks the file as in use; ACTION_CANCEL can still switch it to
                    // CANCELLED, while onDestroy leaves it alone during SAVING.
                    playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                    DataOutputStream out = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name in the app's
                        // private storage.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
                    } catch (IOException ioe) {
                        // INVALID records the failed write; rethrowing sends control through the
                        // finally block to the outer catch.
                        playlistFile.state = Playlist.PlaylistFile.FileState.INVALID;
                        throw ioe;
                    } finally {
                        // Flushing before close pushes the buffered bytes to the file; close runs
                        // even when flush fails. An exception from flush or close propagates and
                        // replaces any exception already thrown by write.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Reached only when opening, writing, flushing and closing all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                // Success returns here, skipping the ERROR_SAVING path below.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or any IOException from opening,
        // writing, flushing or closing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
