/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads and playback states for each track. onCreate builds the
 * playlist from resource arrays, asks Audio238467_PlaylistManager to load a saved playlist file,
 * or waits on a load that is already running. The manager's answers arrive as broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which applyPlaylist hands to the service.
 * onStart binds both services and registers three receivers, and onStop undoes each of those
 * steps. The playlist field, the service references and the pending permission fields are shared
 * across these callbacks, and context menu groups route to the ringtone, share, track info and
 * cache actions.
 */
package com.sylarel.lasersounds;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylarel.lasersounds.Playlist.RepeatMode;
import com.sylarel.lasersounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity that shows a list of audio tracks and controls their playback.
 */
public class Audio238467 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
	{
	/**
	 * True once audioServiceConnection has connected; onServiceDisconnected and onStop clear it.
	 * playTrackAt binds only while it is false, and onStart binds only while both it and
	 * serviceStarting are false, so a second bind is not made while the first is still pending.
	 */
	private boolean serviceBound = false;
/**
 * Set just before each bindService call for the audio service and cleared only in onStop. onStop
 * unbinds when either flag is set, so a bind whose connection callback has not arrived yet is
 * still undone.
 */
private boolean serviceStarting = false;
/**
 * The three receiver fields are non-null only while registered. onStart creates and registers each
 * one that is null, and onStop unregisters it and sets it back to null, so repeated onStart calls
 * do not register a receiver twice.
 */
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;
/**
 * Created and executed on each cache service connection, then cancelled and dropped in onStop; its
 * loops stop early once isCancelled reports true.
 */
private CacheSyncTask cacheSyncTask;
/**
 * The last background color other than -1 received in onToolbarSwatchReady; it is also painted
 * onto the music controls row.
 */
private int toolbarColor;
    /**
     * Non-null from the audio service connection until onDestroy. Most playback calls check it
     * first, because there is no service to talk to until the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
/**
 * Records that the refresh spinner was asked for before the options menu existed.
 * onCreateOptionsMenu starts the spinner when it finds this set, and hideRefreshAction clears it
 * so that a later menu creation does not start a finished spinner. It is kept in the saved state.
 */
private boolean startProgressWhenReady;
/**
 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It follows whether a
 * saved playlist file exists and survives recreation through the saved state.
 */
private boolean needRefresh;
    /**
     * The playlist this screen shows. It is replaced by the service's object when the two match,
     * and by the manager's result after a load or an expansion. Nearly every handler reads it, so
     * each one checks it for null first.
     */
    private Playlist playlist;
    private AudioCache cacheCallback;
/**
 * Set from the bindService result in onStart and again on connection. onStop unbinds only while it
 * is true, and a disconnect clears it so that the next onStart binds again.
 */
private boolean cacheServiceBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
/**
 * True when a saved playlist file existed at startup. onStop saves only in that case, and
 * onRestart reloads or re-expands only in that case. It is kept in the saved state.
 */
private boolean playlistExpandable;
/**
 * Asks for track 0 to start once both the playlist and the service are ready. onCreate sets it to
 * false, and onServiceConnected and setupList consume it by setting it to false after acting on
 * it.
 */
private boolean playOnReady;
/**
 * Set when a configuration change retains instance data and cleared again in onPause.
 */
private boolean configChangeInProgress;
/**
 * Name of the playlist file the manager loads from and saves to. It is passed in each LOAD, EXPAND
 * and SAVE intent, so all three use the same file.
 */
private static final String PLAYLIST_FILENAME             = "Audio238467_playlist.json";
/**
 * Cache file for this screen. On connection it is compared with the file the cache service has
 * loaded, to choose between loading it now, switching to it after a save, or keeping the current
 * file.
 */
private static final String CACHE_FILENAME                = "Audio238467_cache.dat";
/**
 * Shared preference file that holds the shuffle and repeat modes under PREF_SHUFFLE_MODE and
 * PREF_REPEAT_MODE. The KEY_ names below go into this activity's own getPreferences store instead,
 * written by savePreferences; setupList reads KEY_LIST_POSITION back to restore the scroll
 * position.
 */
private static final String PREFERENCES_NAME              = "com.sylarel.lasersounds.AudioActivity";
private static final String KEY_CURRENT_TRACK             = "currentTrack";
private static final String KEY_PLAYER_STATE              = "playerState";
private static final String KEY_LIST_POSITION             = "listIndex";

    /**
     * Held only when onCreateOptionsMenu keeps the refresh item. A null value makes
     * showRefreshAction defer through startProgressWhenReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track info
     * dialog, its scroll position and the status line survive recreation. The stored strings must
     * stay stable for restores to find their values.
     */
    private static final String STATE_SHOWING_TRACK_INFO     = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_ITEM        = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_URL           = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR        = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y    = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT            = "StatusText";

    /**
     * Saved flags for the refresh spinner, the refresh item and the saved playlist, restored in
     * onCreate before any playlist work reads them.
     */
    private static final String STATE_START_PROGRESS           = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION      = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE   = "PlaylistIsExpandable";

    // Context menu groups; the first three are also used as permission request codes
    private static final int RINGTONE_TYPE_RINGTONE     = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM        = 3;
    private static final int MENU_GROUP_SHARE           = 4;
    /**
     * Each context menu entry uses one of these as its group and the track index as its item id.
     * onContextItemSelected switches on the group, where the values 11 to 19 are also handled by
     * number.
     */
    private static final int MENU_GROUP_TRACK_INFO      = 6;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved, and a restored
     * true value makes onCreate drop the one-day age limit on loading and lets onPrepareDialog
     * fill the dialog again.
     */
    boolean showingTrackInfo;
/**
 * Ids of the two managed dialogs, built in onCreateDialog and then filled or started in
 * onPrepareDialog.
 */
private static final int DIALOG_TRACK_INFO = 2;
private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Text for the track info dialog, filled by setTrackInfoText and saved in onSaveInstanceState
     * so the dialog can be rebuilt after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The track info menu entry sets it before showing the
     * progress dialog; showTrackInfo, a failed asset open, a cancel and onDestroy clear it. A
     * non-null value at save time is stored so that the fetch can restart.
     */
    AudioItem trackInfoItem;
/**
 * Vertical scroll of the dialog's scroll view. It is read at save time, reset to 0 for each new
 * dialog, and applied after layout in onPrepareDialog.
 */
int trackInfoScrollY;
/**
 * The running fetch. The progress dialog's cancel and onDestroy cancel it; showTrackInfo clears it
 * when a result arrives, which also turns that cancel handler into a no-op.
 */
TrackInfoTask trackInfoTask;
    /**
     * Root of the inflated track info layout. onPrepareDialog looks up each section in it, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
/**
 * A stream URL for which isNewUrl returns false, so onPrepareDialog shows the dialog without
 * querying that stream. It is volatile, so a write from any thread is seen by the UI thread, and
 * it is kept in the saved state.
 */
volatile String lastBadUrl;

/**
 * Cached title view. onStop and playTrackAt set it to null; the next setTrackTitle looks it up
 * again, and updateSeekBar treats null as the sign that the now-playing text must be set again.
 */
private TextView trackTitleView;
/**
 * Last text given to setTrackTitle. It is kept even when the view is missing, and it is saved so
 * that onCreate can show it again.
 */
private String statusText;

    /**
     * Position of this class in the activity_000_classes array, or -1 when the class is absent;
     * the share text uses it to look up the screen name.
     */
    int activityIndex = -1;

    /**
     * The ringtone type (1 to 3) and the track index waiting on a permission answer; -1 in both
     * means nothing is pending. The dialogs, onActivityResult and onRequestPermissionsResult reset
     * them once the request is settled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Views are cached after the first lookup. seekBar is dropped in onStop and looked up again by
     * updateSeekBar.
     */
    private SeekBar seekBar;
    private TextView elapsedText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * continuing a pending ringtone request.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;

    /**
     * Both start as white with the alpha byte reduced to 0xDF, which gives 0xDFFFFFFF;
     * applyThemeColors replaces them with theme or toolbar colors.
     */
    private int activeColor = Color.WHITE & 0xDFFFFFFF;
    private int inactiveColor = Color.WHITE & 0xDFFFFFFF;

    /**
     * Switches for each context menu entry and for the share action. All of them start true, and
     * onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneMenuEnabled      = true;
    private boolean notificationMenuEnabled  = true;
    private boolean alarmMenuEnabled         = true;
    private boolean shareMenuEnabled         = true;
    private boolean shareOptionEnabled       = true;

    /**
     * Phase of the elapsed-time blink. Each run of the blinker's runnable shows or hides the text
     * according to this value and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run on
     * that thread. showTrackInfo and onPrepareDialog use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * The runnable toggles elapsedText between visible and invisible. It is posted through
     * blinker.handler when playback pauses, and removed when the player prepares, plays or stops,
     * where the text is also forced visible again.
     */
    private Blinker blinker = new Blinker(new Runnable()
        {
        @Override
        public void run()
            {
            if (elapsedText != null)
                {
                if (blinkOn)
                    {
                    elapsedText.setVisibility(View.VISIBLE);
                    }
                else
                    {
                    elapsedText.setVisibility(View.INVISIBLE);
                    }
                blinkOn = !blinkOn;
                }
            }
        });
    /**
     * Polls the service position while it plays. Each run writes the bar and the elapsed text,
     * then reposts itself after 1000 ms only if isPlaying is still true, so the loop ends on its
     * own after a pause or a stop. updateSeekBar starts it.
     */
    private Runnable progressRunnable = new Runnable()
        {
        @Override
        public void run()
            {
            if (audioService != null && seekBar != null)
                {
                int position = audioService.getPosition();
                // -1 means the service reports no position, and the text then shows 0:00.
                // Positions share units with the bar's max, which updateSeekBar takes from
                // getDuration.
                if (position != -1)
                    {
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                    }
                else
                    {
                    seekBar.setProgress(position);
                    setElapsedText("0:00");
                    }
                if (audioService.isPlaying())
                    {
                    seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };
    /**
     * Shared by all instances; isParentReachable asks it with the style name "material".
     */
    private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();
    private static boolean soundEnabled = true;

    /**
     * Links the activity to AudioService. On connection it refreshes the seek bar, resumes the
     * blink if the player is paused, reconciles the two playlists and syncs the shuffle and repeat
     * buttons. Disconnection only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
            {
            // The binder is cast to LocalBinder, whose serviceReference yields the running
            // service; the casts fail if the binder is of any other kind.
            audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A service that was already paused when this bind completed gets its blink started
            // here, so a pause that began before binding still shows.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                if (blinker != null)
                    {
                    // The active flag keeps a second post from being queued, which would make the
                    // text flip twice per interval.
                    if (!blinker.active)
                        {
                        blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                        blinker.active = true;
                        }
                    }
                }

            if (playlist != null && audioService != null)
                {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed ours below. A service
                // holding a different non-empty playlist is left alone, so its playback continues.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                    {
                    if (playlist.isSameAs(audioServicePlaylist))
                        {
                        // Use audio service's copy of the playlist (which keeps track of shuffled tracks)
                        playlist = audioServicePlaylist;
                        // Adopted and installed playlists get playlistIndex 0 and auto-play off
                        // here, the same pair that playTrackAt sets before it sends its own play
                        // intent.
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        // Refresh list to show shuffled tracks
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            {
                            adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }
                else
                    {
                    // The service has no playlist yet, so send it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    }

                // Deferred start requested through playOnReady; playTrackAt needs the service,
                // which is only available from this point on.
                if (playOnReady)
                    {
                    playTrackAt(0);
                    playOnReady = false;
                    }
                }

            // Update the shuffle and repeat buttons
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
            {
            serviceBound = false;
            }
        };

    /**
     * Links the activity to AudioCacheService. On connection it settles which cache file is loaded
     * and starts a CacheSyncTask; on disconnection it clears the bound flag and cacheCallback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)  // Called when the connection is made.
            {
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            if (CACHE_FILENAME.length() > 0)
                {
                // Three cases. If another file is loaded, it is saved and ours is queued in
                // pendingLoadFileName; if our file is loaded, any queued switch is cleared; if
                // nothing is loaded, ours is loaded now. Example: loadedFileName "Other.dat" sets
                // pendingLoadFileName to CACHE_FILENAME and saves "Other.dat".
                if (audioCacheService.loadedFileName != null && audioCacheService.loadedFileName.length() != 0)
                    {
                    // Switch to our cache file once the current one is closed
                    if (!CACHE_FILENAME.equals(audioCacheService.loadedFileName))
                        {
                        audioCacheService.pendingLoadFileName = CACHE_FILENAME;
                        audioCacheService.saveCache(audioCacheService.loadedFileName);
                        }
                    else
                        {
                        audioCacheService.pendingLoadFileName = "";
                        }
                    }
                else
                    {
                    audioCacheService.loadCache(CACHE_FILENAME);
                    }
                }
            // A new task is made for each connection, because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio238467.this;
            cacheSyncTask.execute();
            }

        @Override
        public void onServiceDisconnected(ComponentName arg0)   // Called when the connection is lost.
            {
            // audioCacheService itself is left set here; only the bound flag and the callback are
            // cleared.
            cacheServiceBound = false;
            cacheCallback = null;
            }
        };


	/**
	 * Builds the screen: inflates the controls, wires the buttons and the list, and restores the
	 * dialog and status state. It then starts the playlist in one of three ways: a manager load of
	 * the saved file, a build from resource arrays, or waiting on a load or expansion already
	 * running. Services are bound in onStart, not here.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238467_activity_title);

        // The controls come from a ViewStub. When the stub is not found, the button lookups below
        // run against whatever layout is present.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id declared in its own layout, instead of
            // taking an id from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
                {
                stub.setVisibility(View.GONE);
                }
            }

        // These fields may already be set, so each one is looked up only when null;
        // updatePlayPauseButtons follows the same pattern.
        if (playButton == null)
            {
            playButton = findViewById(R.id.play);
            }
        if (playButton != null)
            {
            playButton.setOnClickListener(this);
            }
        if (pauseButton == null)
            {
            pauseButton = findViewById(R.id.pause);
            }
        if (pauseButton != null)
            {
            pauseButton.setOnClickListener(this);
            }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            {
            prevButton.setOnClickListener(this);
            }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            {
            nextButton.setOnClickListener(this);
            }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            {
            shuffleIndicator.setOnClickListener(this);
            }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            {
            repeatIndicator.setOnClickListener(this);
            }

        // Get a reference to the RecyclerView
        recyclerView = findViewById(R.id.recycler);

        // Since changes in content do not change the layout size of the RecyclerView,
        // setHasFixedSize() improves performance.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A single vertical LinearLayoutManager, kept in a field so that savePreferences and
        // setupList can read and set the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes
        if (activityIndex == -1)
            {
            // Matches the runtime class name against the package name plus each entry. Example:
            // the entry "Audio238467" becomes "com.sylarel.lasersounds.Audio238467", which equals
            // getClass().getName(). No match leaves -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++)
                {
                if (className.equals(packagePrefix + classNames[i]))
                    {
                    index = i;
                    break;
                    }
                }
            activityIndex = index;
            }

        boolean getTrackInfo = false;

        // The dialog fields, status line and menu flags saved by onSaveInstanceState are restored
        // before any playlist work reads them.
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);

            trackInfoItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            // Either a pending fetch item or an open dialog means track info is wanted, which
            // below removes the one-day age limit on loading the saved playlist.
            getTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                {
                setTrackTitle(statusText);
                }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
            }

        // Load the playlist, or expand it if it's not there
        playOnReady = false;

        // When the manager is already loading or expanding, nothing new is started here; its
        // result arrives later as a broadcast handled by PlaylistManagerReceiver.
        if (!Audio238467_PlaylistManager.isLoadingOrExpanding(this))
            {
            // If a saved playlist file exists, it is loaded. If none exists, the playlist is built
            // from resources here and shown at once.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable)
                {
                needRefresh = true;
                // maxAgeMillisecs is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, in the normal
                // case, and 0 while track info is being shown or fetched.
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !getTrackInfo)
                    {
                    maxAgeMillisecs = 24 * 60 * 60 * 1000;  // 1 day
                    }
                loadPlaylist(maxAgeMillisecs);
                }
            else
                {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id string, so the built playlist and the expanded
                // playlist carry the same playlistId.
                playlistExpander.playlistId = "Audio238467/" + "playlist_720587_667721_238467";
                // FROM_RESOURCES together with setTrackSources fills the tracks here from the four
                // arrays; expandPlaylist passes their resource ids to the manager instead.
                playlistExpander.state = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;

                // source paths and titles come from resources
                Resources res = this.getResources();
                // The arrays are passed in the order files, titles, descriptions, types, which is
                // also the order of expandPlaylist's resource id extras.
                playlistExpander.setTrackSources(
                        res.getStringArray(R.array.Audio238467_track_files),
                        res.getStringArray(R.array.Audio238467_track_titles),
                        res.getStringArray(R.array.Audio238467_track_descriptions),
                        res.getStringArray(R.array.Audio238467_track_types));

                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Initial shuffle and repeat mode come from SharedPreferences
                playlistExpander.initialShuffleMode = getShuffleMode();
                // Shuffle and repeat modes come from the shared preferences, so a new playlist
                // keeps the user's last choice.
                playlistExpander.initialRepeatMode = getRepeatMode();

                playlistExpander.ownerClass = this.getClass().getName();

                // The built playlist is shown straight away. Without a saved file, needRefresh is
                // true only if it was restored, so the refresh item is normally removed.
                playlist = playlistExpander.build();
                setupList();
                }
            }
        else
            {
            // On a fresh start, both flags are derived from whether a saved file exists; after
            // recreation, the saved values are kept.
            if (savedInstanceState == null)
                {
                needRefresh = playlistExpandable = Playlist.hasSavedPlaylist(this);
                }
            // An expansion in progress shows the spinner now, or as soon as the menu exists.
            if (Audio238467_PlaylistManager.isExpanding(this))
                {
                showRefreshAction();
                }
            }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad banner
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout beneath the list.
        AdManager.attachBanner(this, contentAdLayout);

        // Keep track of current orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Without a display, displayRotation keeps its initial -1.
        if (display != null)
            {
            displayRotation = display.getRotation();
            }

        // Sync up theme colors
        applyThemeColors(Color.WHITE);
        }

    /**
     * Format a playing string with artist, album, and/or year, if known.
     * @return  Returns a String consisting of the song title, plus artist / album / year, if any are known.
     */
    private String buildTitle(AudioItem item)
        {
        // Builds "title (artist, album, year)", leaving out the empty parts, appends the url when
        // showsUrl is true, and wraps the result in the listening_to string. Example: title
        // "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Without a title the
        // url is used alone, and with neither an empty text is wrapped.
        String text;
        if (item != null && item.title != null && item.title.length() > 0)
            {
            text = item.title;

            // If any additional info is available, add it to the status line.
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasYear = (item.year != null && item.year.length() > 0);
            // Only the parts present are joined with ", ", and the brackets appear only when at
            // least one of them exists. Example: album "B" alone gives "Song (B)".
            if (hasArtist || hasAlbum || hasYear)
                {
                text += " (";
                if (hasArtist)
                    {
                    text += item.artist;
                    if (hasAlbum)
                        {
                        text += ", " + item.album;
                        }
                    if (hasYear)
                        {
                        text += ", " + item.year;
                        }
                    }
                else if (hasAlbum)
                    {
                    text += item.album;
                    if (hasYear)
                        {
                        text += ", " + item.year;
                        }
                    }
                else if (hasYear)
                    {
                    text += item.year;
                    }
                text += ")";
                }

            // showsUrl decides whether the item's url follows the title, separated by one space.
            if (item.showsUrl())
                {
                if (text.length() > 0)
                    {
                    text += " ";
                    }
                text += item.url;
                }
            }
        else if (item != null && item.url != null && item.url.length() > 0)
            {
            text = item.url;
            }
        else
            {
            text = "";
            }
        // getString formats listening_to with the built text as its argument.
        text = getString(R.string.listening_to, text);
        return text;
        }

    /**
     * Request permission to write to external storage for the given request type.
     * If permission is already granted, set the sound right away.
     */
    private void requestWritePermission(int type, int target)
        {
        // The pending fields are set first, because the dialog and the permission callback run
        // later and need the type and the track.
        pendingRequestCode = type;
        pendingTrackIndex = target;

        // Three paths. If permission is already held, the sound is set now. Otherwise a rationale
        // dialog may come first, or else the system prompt opens right away; in both prompt cases
        // onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            {
            // Permission has not yet been granted. Should we display a message explaining the request?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                // Show an explanation to the user *asynchronously*
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener()
                            {
                            // OK asks the system, passing pendingRequestCode as the request code
                            // so that onRequestPermissionsResult can map it back to the sound
                            // type. Cancel, or any other button, clears the pending request.
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                                {
                                switch (button)
                                    {
                                    case Dialog.BUTTON_POSITIVE:
                                    // The callback method gets the result of the request.
                                    ActivityCompat.requestPermissions(Audio238467.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            },
                        new Dialog.OnCancelListener()
                            {
                            @Override
                            public void onCancel(DialogInterface dialog)
                                {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                }
                            });
                }
            else
                {
                // No explanation needed, we can request the permission. The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                }
            }
        else
            {
            // Permission has already been granted
            switch (type)
                {
                // Maps the menu's ringtone codes 1, 2 and 3 to RingtoneManager types; any other
                // code sets nothing.
                case RINGTONE_TYPE_RINGTONE:
                    setRingtone(target, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_TYPE_NOTIFICATION:
                    setRingtone(target, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_TYPE_ALARM:
                    setRingtone(target, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
                }
            // This branch settles the request at once, so the pending fields are cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            }
        }

    /**
     * Ask the playlist manager to load the playlist from a file.
     * @param maxAgeMillisecs   Maximum age of the file before it's considered stale.
     */
    private void loadPlaylist(long maxAgeMillisecs)
        {
        // The LOAD intent names the playlist file and the maximum age. PlaylistManagerReceiver
        // handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that follow.
        Intent intent = new Intent("com.sylarel.lasersounds.Audio238467.PlaylistManager.action.LOAD", null, this, Audio238467_PlaylistManager.class);
        intent.putExtra("com.sylarel.lasersounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sylarel.lasersounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
        }

    /**
     * Fills the dialog strings from the item and the optional stream info. Without info, the title
     * is the item title and the stream section is empty. With info, a non-empty stream description
     * follows the title after a blank line, and five lines give online status, current and unique
     * listeners, peak, maximum and bitrate.
     */
    private void setTrackInfoText(AudioItem item, ShoutcastInfo streamInfo)
    {
    // ShoutcastInfo.empty() is compared by reference, so it stands for "no stream info" only when
    // that exact object is passed.
    if (streamInfo == null || streamInfo == ShoutcastInfo.empty())
        {
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        }
    else
        {
        String lineSep = System.getProperty("line.separator");

        if (streamInfo.getDescription().length() > 0)
            {
            trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getDescription();
            }
        else
            {
            trackInfoTitle = item.title;
            }
        // Any non-zero online value shows the online label.
        trackInfoShoutcast = (streamInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }

    // Artist, album and year are cleared on each call, so onPrepareDialog hides those three
    // sections; the description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch callbacks, and directly for a url that matches lastBadUrl. The dialog
     * swap is posted to the handler so that it runs on the UI thread: the progress dialog is
     * removed, the text is filled and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
    // Clearing the task and the item marks the fetch as finished, so a later cancel of the
    // progress dialog does nothing and a restore after rotation does not start another fetch.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
        {
        handler.post(new Runnable()
            {
            @Override
            public void run()
                {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                setTrackInfoText(item, shoutcastInfo);

                // Each new dialog starts at the top; only a restored dialog reuses a saved scroll
                // position.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's own copy, updates
     * the button, stores the mode in the shared preferences and shows msg if it is not empty. The
     * menu passes null for msg, and the button passes a message.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg)
        {
        if (playlist != null)
            {
            // Set the new value to the playlist
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the list. Switching to SEQUENTIAL only changes the
            // mode and leaves shuffledItems as they are.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                {
                playlist.shuffle();
                }
            }

        // Set the shuffle mode in the service's copy of the playlist
        Playlist servicePlaylist = null;
        if (audioService != null)
            {
            servicePlaylist = audioService.getPlaylist();
            }
        if (servicePlaylist != null)
            {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                {
                // Reuse our shuffled order if it fits the service's playlist; otherwise shuffle anew.
                boolean hasShuffledItems = false;
                // Our shuffled order is copied when the service's list is null or empty, or has
                // the same size. Example: 10 shuffled items against 10 service items are copied;
                // against 12 service items, the service shuffles its own list instead.
                if (playlist != null)
                    {
                    if (playlist.shuffledItems != null)
                        {
                        if (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0
                                || playlist.shuffledItems.size() == servicePlaylist.items.size())
                            {
                            // A new ArrayList, so later changes to one list do not alter the
                            // other's order; the AudioItem objects themselves are shared.
                            servicePlaylist.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
                            hasShuffledItems = true;
                            }
                        }
                    }
                if (!hasShuffledItems)
                    {
                    servicePlaylist.shuffle();
                    }
                }
            }

        // Update the shuffle button
        updateShuffleIndicator(shuffleMode);

        // Save to preferences
        SharedPreferences sharedPref = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
            {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
                {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                // commit writes the preference before returning, so the next getShuffleMode call
                // reads the new value.
                editor.commit();
                }
            }

        // Show toast
        if (msg != null && msg.length() > 0)
            {
            showToast(msg);
            }
        }

    /**
     * SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL, and any other mode,
     * resets the shuffle icon and tints it inactive.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
        {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            {
            switch (shuffleMode)
                {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * ONE_TRACK swaps to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only by tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
        {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
            {
            switch (repeatMode)
                {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Of the two setColorFilter calls, the later one stays, so ALL_TRACKS ends up
                    // tinted with activeColor in SRC_IN mode.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Applies the repeat mode to the service, the activity's playlist and the button, stores it in
     * the shared preferences and shows msg if it is not empty. Unlike setShuffleMode, the service
     * is told through setRepeatMode rather than by editing its playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg)
        {
        // Set the new value in the audio service
        if (audioService != null)
            {
            audioService.setRepeatMode(repeatMode);
            }

        // Set the new value to the playlist
        if (playlist != null)
            {
            playlist.repeatMode = repeatMode;
            }

        // Update the repeat button
        updateRepeatIndicator(repeatMode);

        // Save to preferences
        SharedPreferences sharedPref = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
            {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
                {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
                }
            }

        // Show toast
        if (msg != null && msg.length() > 0)
            {
            showToast(msg);
            }
        }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; backing out
     * of the dialog calls cancelCallback instead.
     */
    private void showConfirmDialog(String msg, Dialog.OnClickListener callback, Dialog.OnCancelListener cancelCallback)
        {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback);
        builder.setOnCancelListener(cancelCallback);
        AlertDialog alert = builder.create();
        alert.show();
        }

    /**
     * When both views exist, exactly one of play and pause ends up visible. Pause shows only if
     * isPlaying is true and the service is on this playlist, so playback of another playlist shows
     * the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
        {
        // Update playing state
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            {
            playButton = findViewById(R.id.play);
            }
        if (playButton != null)
            {
            if (playing)
                {
                playButton.setVisibility(View.GONE);
                }
            else
                {
                playButton.setVisibility(View.VISIBLE);
                }
            }

        if (pauseButton == null)
            {
            pauseButton = findViewById(R.id.pause);
            }
        if (pauseButton != null)
            {
            if (playing)
                {
                pauseButton.setVisibility(View.VISIBLE);
                }
            else
                {
                pauseButton.setVisibility(View.GONE);
                }
            }
        }

    /**
     * Check if we have already downloaded and cached a local URL.
     * @return  Returns true if the cached file for this url exists.
     */
    boolean hasCachedFile(String url)
        {
        // False while the cache service is not bound or the url is null or empty. Otherwise it is
        // true when a file exists at the path the service gives for the url.
        boolean result = false;
        if (audioCacheService != null && url != null && url.length() > 0)
            {
            String cachePath = audioCacheService.getFilePath(url);
            File file = new File(cachePath);
            if (file.exists())
                {
                result = true;
                }
            }
        return result;
        }

    /**
     * False for a null URL and for the one URL stored in lastBadUrl; true for any other URL.
     */
    private boolean isNewUrl(String url)
        {
        return (url != null && !url.equals(lastBadUrl));
        }

    private void requestSettingsPermission(int type, int target)
        {
        // Stored for onActivityResult. When the user returns from the settings screen and writing
        // is allowed, the same type and track continue to requestWritePermission.
        pendingRequestCode = type;
        pendingTrackIndex = target;

        // Explain the request and send the user to the system settings screen
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int button)
                    {
                    switch (button)
                        {
                        case Dialog.BUTTON_POSITIVE:
                            {
                            // This intent, with a package: URI, opens the system page where the
                            // user lets this app change system settings; the result comes back
                            // under REQUEST_CODE_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.sylarel.lasersounds"));
                            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                            }
                        break;

                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new Dialog.OnCancelListener()
                {
                @Override
                public void onCancel(DialogInterface dialog)
                    {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    }
                });
        }

    /**
     * Hands the given playlist to the audio service, keeping the current track and player state
     * of the service's previous playlist when they belong to the same playlist.
     */
    private void applyPlaylist(Playlist target)
    {
    // Does nothing until the service is bound. When the service holds no previous playlist, target
    // is installed as it is.
    if (audioService != null && target != null)
        {
        // Get previous playlist data.
        Playlist originalPlaylist = audioService.getPlaylist();

        if (originalPlaylist != null)
            {
            Playlist.resetState();
            // sameState holds when the service already has this.playlist itself, or a playlist
            // whose modes, folder, name, description, items and shuffled items all equal it. In
            // that case target keeps its own current index.
            boolean sameState =
                (originalPlaylist == this.playlist) ||
                (this.playlist instanceof Playlist &&
                ObjectUtils.equal(originalPlaylist.expandMode, playlist.expandMode) &&
                ObjectUtils.equal(originalPlaylist.initialShuffleMode, playlist.initialShuffleMode) &&
                ObjectUtils.equal(originalPlaylist.initialRepeatMode, playlist.initialRepeatMode) &&
                ObjectUtils.equal(originalPlaylist.folder, playlist.folder) &&
                ObjectUtils.equal(originalPlaylist.shuffleMode, playlist.shuffleMode) &&
                ObjectUtils.equal(originalPlaylist.name, playlist.name) &&
                ObjectUtils.equal(originalPlaylist.repeatMode, playlist.repeatMode) &&
                ObjectUtils.equal(originalPlaylist.description, playlist.description) &&
                ObjectUtils.equal(originalPlaylist.items, playlist.items) &&
                ObjectUtils.equal(originalPlaylist.shuffledItems, playlist.shuffledItems));

            // Keep current track index from previous playlist.
            if (!sameState)
                {
                // Otherwise the position carries over only when isSameAs matches. Returning here
                // skips setPlaylist, so the service keeps its previous playlist, and target keeps
                // its index and player state.
                if (!originalPlaylist.isSameAs(target))
                    {
                    // Can only reinstate track position if it's the exact same playlist
                    return;
                    }

                // The stored index is used only when the track at it matches the service's current
                // item. Otherwise target is searched first by item equality, then by url ignoring
                // case. Example: a current url "Track.MP3" matches a target item 2 with url
                // "track.mp3", giving index 2 when no item was equal.
                int keyIndex = originalPlaylist.getCurrentIndex();
                if (keyIndex == -1 || !AudioItem.isSameItem(originalPlaylist.getItem(keyIndex), audioService.getCurrentItem()))
                    {
                    AudioItem currentItem = audioService.getCurrentItem();
                    keyIndex = -1;
                    if (currentItem != null)
                        {
                        // Primary search is by item
                        if (target.items != null)
                            {
                            int numTracks = target.items.size();
                            for (int i = 0; i < numTracks; i++)
                                {
                                if (currentItem.equals(target.items.get(i)))
                                    {
                                    keyIndex = i;
                                    break;
                                    }
                                }
                            }

                        // Secondary search is by url
                        if (keyIndex == -1)
                            {
                            String trackUrl = currentItem.url;
                            if (target.items != null && trackUrl != null)
                                {
                                int numTracks = target.items.size();
                                for (int i = 0; i < numTracks; i++)
                                    {
                                    if (trackUrl.equalsIgnoreCase(target.items.get(i).url))
                                        {
                                        keyIndex = i;
                                        break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                // A -1 or out-of-range index leaves target's current index as it was.
                if (target.isValidIndex(keyIndex))
                    {
                    target.setCurrentIndex(keyIndex);
                    }
                }

            // Keep playing state from previous playlist.
            target.playerState = audioService.getPlayerState();
            }

        // Set the audio service track data
        audioService.setPlaylist(target);
        audioService.playlistIndex = 0;
        }
    }

    /**
     * Show the refresh action, or remember to show it once the menu exists.
     */
    private void showRefreshAction()
        {
        // When the menu item is known, its action view is expanded now. Before the menu exists,
        // only the flag is set, and onCreateOptionsMenu finishes the job.
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            }
        else
            {
            startProgressWhenReady = true;
            }
        }

    /**
     * Hide the refresh action.
     */
    private void hideRefreshAction()
        {
        // Collapses the item if it exists; clearing the flag below also cancels a deferred start.
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

        // Make sure we don't start the animation in onCreateOptionsMenu.
        startProgressWhenReady = false;
        }

    /**
     * Show a toast message, reusing the same toast.
     * @param message   Message to display.
     */
    private void showToast(String message)
        {
        // Null and empty messages are ignored. The toast is created once with empty text, and
        // afterwards only its text changes.
        if (message != null && message.length() > 0)
            {
            if (toast == null)
                {
                toast = Toast.makeText(Audio238467.this, "", Toast.LENGTH_SHORT);
                }
            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    private static String getEventName()
        {
        return "audio_event";
        }

    /**
     * Apply custom colors to the components of the user interface.
     * @param newToolbarTextColor  The color picked for the toolbar text, or -1 to take it from the theme.
     */
    private void applyThemeColors(int newToolbarTextColor)
    {
    // Color.WHITE asks for the toolbar theme's color: when the toolbar_theme attribute resolves to
    // a non-zero id, activeColor comes from that themed context, and otherwise it keeps its
    // previous value. Any other color is used directly. onCreate passes Color.WHITE, and
    // onToolbarSwatchReady passes the swatch's text color.
    if (newToolbarTextColor == Color.WHITE)
        {
        int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (resId != 0)
            {
            activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
    else
        {
        activeColor = newToolbarTextColor;
        }
    // inactiveColor equals activeColor unless the toolbar theme resolves, in which case
    // deriveInactiveColor computes it from activeColor.
    inactiveColor = activeColor;

    int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
    if (resId != 0)
        {
        inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

    // Now color the controls.
    ImageView playButton = findViewById(R.id.play);
    // Play, pause, both skip buttons and both time texts take activeColor.
    if (playButton != null)
        {
        playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
        {
        pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null)
        {
        trackTitle.setTextColor(activeColor);
        }
    TextView elapsedTime = findViewById(R.id.time_current);
    if (elapsedTime != null)
        {
        elapsedTime.setTextColor(activeColor);
        }
    ImageView skipPrev = findViewById(R.id.prev);
    if (skipPrev != null)
        {
        skipPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    ImageView skipNext= findViewById(R.id.next);
    if (skipNext != null)
        {
        skipNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

    // Shuffle and repeat are tinted inactive here; updateShuffleIndicator and
    // updateRepeatIndicator later tint them by mode.
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
        {
        shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null)
        {
        repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null)
        {
        totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid track, a source that is not
     * a live stream, and phone service for ringtones only. Each failure shows a long toast naming
     * the problem. When all the checks pass, SetRingtoneService receives the item, the folder and
     * the type.
     */
    private void setRingtone(int position, int ringtoneType)
        {
        // Check external storage is available and writable
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
            {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            }
        else if (playlist != null)
            {
            AudioItem item = null;
            // An invalid position leaves item null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(position))
                {
                item = playlist.getItem(position);
                }
            if (item != null)
                {
                AudioSourceType trackType = item.source;
                if (trackType.isLiveStream())
                    {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                else
                    {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.sylarel.lasersounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.sylarel.lasersounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.sylarel.lasersounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    }
                }
            else
                {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        else
            {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }

    /**
     * Helper method to set the total time.
     */
    private void setTotalTimeText(String totalTime)
        {
        if (totalTimeText == null)
            {
            totalTimeText = findViewById(R.id.time_total);
            }
        if (totalTimeText != null)
            {
            totalTimeText.setText(totalTime);
            }
        }

    /**
     * Makes index the current track, reads that item through the adapter's playlist and, when the
     * service is bound, installs this playlist and sends a play intent with TRACK_INDEX. Nothing
     * happens if the item is missing or the service is not bound yet.
     */
    private void playTrackAt(int index)
        {
        if (playlist != null)
            {
            playlist.setCurrentIndex(index);
            }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null)
            {
            // The item comes from the adapter's playlist, which setupList keeps equal to
            // this.playlist, so without an adapter nothing plays.
            item = adapter.playlist.getItem(index);
            }
        if (item != null)
            {
            if (audioService != null)
                {
                // Send a new playlist to the audio service and start the service
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                audioService.setAutoPlay(false);

                // Launch the audio service and start this one track.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // TRACK_INDEX tells the service which track to start.
                intent.putExtra("com.sylarel.lasersounds.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropped so that the next setTrackTitle or updateSeekBar finds the title view
                // again.
                trackTitleView = null;

                // Bind the service.
                if (!serviceBound)
                    {
                    // The play intent also serves as the bind intent. A service that is already
                    // bound just gets its seek bar refreshed.
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                else
                    {
                    updateSeekBar();
                    }
                }
            }
        }

    private void setTrackTitle(String s)
        {
        // statusText is kept even when the view is missing, so it can be saved and shown again
        // after recreation.
        statusText = s;
        if (trackTitleView == null)
            {
            trackTitleView = findViewById(R.id.track_title);
            }
        if (trackTitleView != null)
            {
            trackTitleView.setText(s);
            }
        }

    private void expandPlaylist()
        {
        // Asks the manager to rebuild the playlist from the resource arrays and save it to
        // PLAYLIST_FILENAME. A playlist built without track sources, carrying the id, modes and
        // owner, is first set as the manager's current one. The receiver picks up the result on
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.sylarel.lasersounds.Audio238467.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio238467_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.playlistId = "Audio238467/" + "playlist_720587_667721_238467";

        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // Initial shuffle and repeat mode come from SharedPreferences
        playlistExpander.initialShuffleMode = getShuffleMode();
        playlistExpander.initialRepeatMode = getRepeatMode();

        playlistExpander.ownerClass = this.getClass().getName();

        // Set before startService, so the manager holds these playlist settings when the intent
        // arrives.
        Audio238467_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The track lists come from resource arrays
        intent.putExtra("com.sylarel.lasersounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238467_track_files);
        intent.putExtra("com.sylarel.lasersounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238467_track_titles);
        intent.putExtra("com.sylarel.lasersounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238467_track_descriptions);
        intent.putExtra("com.sylarel.lasersounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238467_track_types);
        intent.putExtra("com.sylarel.lasersounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the file named above.
        intent.putExtra("com.sylarel.lasersounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshAction();
        }

    private void setupList()
        {
        // Creates the adapter once and afterwards only swaps its playlist. It then restores the
        // saved scroll position and handles a deferred start.
        if (recyclerView != null)
            {
            if (recyclerView.getAdapter() == null)
                {
                // Create the view adapter that helps the recycler view display the data.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
                }
            else
                {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    {
                    adapter.setPlaylist(playlist);
                    }
                }

            // getPreferences uses a file named after this activity, separate from
            // PREFERENCES_NAME; the default of 0 starts the list at the top.
            SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);     // Use this activity's own name
            if (sharedPref != null)
                {
                int scrollPosition = sharedPref.getInt(KEY_LIST_POSITION, 0);
                if (layoutManager != null)
                    {
                    layoutManager.scrollToPosition(scrollPosition);
                    }
                }

            if (playOnReady && playlist != null && audioService != null)
                {
                boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());

                // && binds before ||, so playback starts if the service is preparing, or is paused
                // on another playlist. Example: a service paused on this playlist starts nothing.
                // playOnReady is consumed either way.
                if (audioService.isPreparing() || audioService.isPaused() && !isPlaylistCurrent)
                    {
                    playTrackAt(0);
                    }

                playOnReady = false;
                }
            }
        }

    /**
     * Keys inside PREFERENCES_NAME. The shuffle key's string differs from its field name and must
     * stay as it is for stored values to load.
     */
    private static final String PREF_REPEAT_MODE              = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE             = "PLAYLIST_MODE";
    private RepeatMode getRepeatMode()
        {
        // Reads the stored name with OFF as the default. valueOf throws IllegalArgumentException
        // for a name that is not in RepeatMode and never returns null, so the fallback below runs
        // only if getSharedPreferences returned null.
        RepeatMode repeatMode = null;

        // Try to restore a saved repeat mode from Preferences
        SharedPreferences sharedPref = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
            {
            repeatMode = RepeatMode.valueOf(sharedPref.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
            }

        // Otherwise set or restore a default one
        if (repeatMode == null)
            {
            if (playlist != null)
                {
                repeatMode = playlist.repeatMode;
                }
            else if (audioService != null)
                {
                repeatMode = audioService.getRepeatMode();
                }
            else
                {
                repeatMode = RepeatMode.OFF;
                }
            }

        return repeatMode;
        }

    private ShuffleMode getShuffleMode()
        {
        // Works like getRepeatMode, with PREF_SHUFFLE_MODE as the key and SEQUENTIAL as the
        // default.
        ShuffleMode shuffleMode = null;

        // Try to restore a saved shuffle mode from Preferences
        SharedPreferences sharedPref = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
            {
            shuffleMode = ShuffleMode.valueOf(sharedPref.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
            }

        // Otherwise set or restore a default one
        if (shuffleMode == null)
            {
            if (playlist != null)
                {
                shuffleMode = playlist.shuffleMode;
                }
            else if (audioService != null)
                {
                shuffleMode = audioService.getShuffleMode();
                }
            else
                {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }

        return shuffleMode;
        }

    // Save the list position and playlist state.
    private void savePreferences()
        {
        // Save the index of the track at the top of the currently displayed list.
        if (layoutManager != null)
            {
            // -1 means no row is fully visible. It is saved as 0, so the restore starts at the
            // top.
            int displayedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (displayedPosition == -1)
                {
                displayedPosition = 0;
                }

            SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);     // Use this activity's own name
            if (sharedPref != null)
                {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null)
                    {
                    editor.putInt(KEY_LIST_POSITION, displayedPosition);

                    if (playlist != null)
                        {
                        // name() is called on playerState, so the playlist's playerState must be
                        // non-null here.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                        }

                    editor.commit();
                    }
                }
            }
        }

    private boolean isPlayingCurrentPlaylist()
        {
        boolean result = false;
        // False until both the service and the playlist exist; after that, isSameAs on our
        // playlist against the service's playlist decides.
        if (audioService != null && playlist != null)
            {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(audioServicePlaylist);
            }
        return result;
        }

    /**
     * Whether this app may change system settings (only restricted on Android M or higher).
     * @return  Returns true if it's permitted to set the ringtone at this time.
     */
    private boolean canWriteSettings()
    {
    // Below Android M, no separate grant is asked for here, so true is returned.
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
        canWriteSettings = Settings.System.canWrite(this);
        }
    return canWriteSettings;
    }

    /**
     * Whether the device has phone service (as opposed to wifi only).
     * @return  Returns true if this device supports telephony.
     */
    private boolean hasPhoneService()
    {
    // Without a TelephonyManager the device counts as having phone service; otherwise
    // PHONE_TYPE_NONE means there is no phone.
    boolean hasService = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null)
        {
        hasService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
    return hasService;
    }

    /**
     * Get the label to use for the ringtone for use in a message.
     * @param type  RingtoneManager.TYPE_XXX
     * @return  A string describing the ringtone.
     */
    private String getTypeLabel(int type)
    {
    // Unknown types throw IllegalArgumentException, so callers pass only the three RingtoneManager
    // types.
    String typeLabel;
    switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
        typeLabel = getString(R.string.ringtone);
        break;

        case RingtoneManager.TYPE_NOTIFICATION:
        typeLabel = getString(R.string.notification_sound);
        break;

        case RingtoneManager.TYPE_ALARM:
        typeLabel = getString(R.string.alarm_sound);
        break;

        default:
        throw new IllegalArgumentException("Invalid type: " + type);
        }
    return typeLabel;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
    return getString(R.string.Audio238467_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
    return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
    return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
    // The same array that onCreate searches to find activityIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
    return false;
    }

    @Override
    protected boolean isParentReachable()
    {
    return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
    return true;
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts; both known actions are
     * received and nothing is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if ("com.sylarel.lasersounds.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            // Nothing to do.
            }
        else if ("com.sylarel.lasersounds.SetRingtoneService.ERROR".equals(action))
            {
            // Nothing to do.
            }
        }
    }

/**
 * Receive event messages from the playlist manager.
 */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces ours and goes
     * to the service, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if ("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            // True when the service is bound and holds either no playlist or one that isSameAs
            // ours, checked before ours is replaced. Examples: no service gives false, a service
            // with a null playlist gives true, and a service on another playlist gives false.
            boolean isPlayingGlobalPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

            // The modes are read from the preferences before the swap and forced onto the new
            // playlist, so the user's last choice wins over whatever the file held.
            RepeatMode lastRepeatMode = getRepeatMode();
            ShuffleMode lastShuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio238467_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                {
                playlist = newPlaylist;
                playlist.repeatMode = lastRepeatMode;
                playlist.shuffleMode = lastShuffleMode;

                // applyPlaylist may carry over the current track; setupList then shows the list
                // and restores the scroll position.
                applyPlaylist(playlist);
                setupList();

                // Reset the shuffle and repeat buttons
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // The loaded playlist, now carrying the current modes, is written back through the
                // manager.
                savePlaylist();

                // When the service was on our playlist or on none, it gets the new object even if
                // applyPlaylist returned early.
                if (isPlayingGlobalPlaylist)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    }

                // The seek bar and the play/pause state follow the new playlist, and a player
                // paused on it starts the blink.
                updateSeekBar();

                // Blink the elapsed time while paused
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                    if (blinker != null)
                        {
                        if (!blinker.active)
                            {
                            blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                            blinker.active = true;
                            }
                        }
                    }
                }
            }
        else if ("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            // No saved playlist could be loaded. Expand the playlist.
            expandPlaylist();
            }
        else if ("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            // The same steps as PLAYLIST_LOADED, except that no save follows, because the
            // expansion request already asked the manager to save. The spinner is hidden whether
            // or not a playlist arrived.
            boolean isPlayingGlobalPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

            RepeatMode lastRepeatMode = getRepeatMode();
            ShuffleMode lastShuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio238467_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                {
                playlist = newPlaylist;
                playlist.repeatMode = lastRepeatMode;
                playlist.shuffleMode = lastShuffleMode;

                applyPlaylist(playlist);
                setupList();

                // Reset the shuffle and repeat buttons
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                if (isPlayingGlobalPlaylist)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    }
                }

            // Stop the refresh indicator, if it's not already stopped
            hideRefreshAction();
            }
        else if ("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
        else if ("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.ERROR".equals(action))
            {
            // STATUS holds a PlaylistStatus name, and valueOf throws on any other string. Only
            // ERROR_EXPANDING changes the screen.
            String statusString = intent.getStringExtra("com.sylarel.lasersounds.PlaylistManager.extra.STATUS");
            if (statusString != null)
                {
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
                    {
                    case ERROR_EXPANDING:
                    // Stop the refresh indicator, if it's not already stopped
                    hideRefreshAction();
                    break;

                    default:
                    break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        }
    }

/**
 * Handles listening to changes in the audio player.
 */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    /**
     * Updates the controls from player broadcasts. Each broadcast is ignored while the service
     * plays another playlist, so playback started elsewhere does not move these controls.
     */
    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if (isPlayingCurrentPlaylist())
            {
            if ("com.sylarel.lasersounds.broadcast.STATE_CHANGED".equals(action))
                {
                String stateName = intent.getStringExtra("com.sylarel.lasersounds.extra.STATE");
                // valueOf throws if STATE is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                    {
                    // Preparing: shows the service's now-playing text and the pause button, stops
                    // the blink with the text visible, and resets the bar and the time to zero.
                    case Preparing:
                    if (audioService != null)
                        {
                        setTrackTitle(audioService.getNowPlayingText());
                        }
                    // Make the pause button visible and the play button invisible
                    updatePlayPauseButtons(true);

                    // Stop the blinker on the elapsed time text
                    if (blinker != null && elapsedText != null)
                        {
                        blinker.handler.removeCallbacks(blinker.runnable);
                        blinker.active = false;
                        elapsedText.setVisibility(View.VISIBLE);
                        }

                    if (seekBar != null)
                        {
                        seekBar.setProgress(0);
                        }

                    // Reset the elapsed time
                    setElapsedText("0:00");
                    break;

                    case Stopped:
                    // Stopped: onStop may have dropped the bar, so it is looked up again before
                    // being set to zero.
                    if (seekBar == null)
                        {
                        seekBar = findViewById(R.id.seekbar);
                        }
                    if (seekBar != null)
                        {
                        seekBar.setProgress(0);
                        }
                    setElapsedText("0:00");

                    updatePlayPauseButtons(false);
                    // Stop the blinker on the elapsed time text
                    if (blinker != null && elapsedText != null)
                        {
                        blinker.handler.removeCallbacks(blinker.runnable);
                        blinker.active = false;
                        elapsedText.setVisibility(View.VISIBLE);
                        }
                    // The title is cleared unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                        setTrackTitle("");
                        }
                    break;

                    case Playing:
                    // Playing: updateSeekBar reads the duration and starts the once-a-second poll.
                    updateSeekBar();
                    // Make the pause button visible and the play button invisible
                    updatePlayPauseButtons(true);
                    // Stop the blinker on the elapsed time text
                    if (blinker != null && elapsedText != null)
                        {
                        blinker.handler.removeCallbacks(blinker.runnable);
                        blinker.active = false;
                        elapsedText.setVisibility(View.VISIBLE);
                        }
                    break;

                    case Paused:
                    // Paused: the play button shows and the elapsed time begins to blink; the
                    // active flag prevents a second post.
                    updatePlayPauseButtons(false);
                    // Start blinking the elapsed time text
                    if (blinker != null)
                        {
                        if (!blinker.active)
                            {
                            blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                            blinker.active = true;
                            }
                        }
                    break;

                    default:
                    break;
                    }

                // Signal the list that it needs to redraw
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            else if ("com.sylarel.lasersounds.broadcast.POSITION_CHANGED".equals(action))
                {
                if (seekBar != null)
                    {
                    // SEEK_POSITION defaults to 0 when missing, and the bar and the text move
                    // together.
                    int seekPosition = intent.getIntExtra("com.sylarel.lasersounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedText(TimeFormatter.format(seekPosition));
                    }
                }
            else if ("com.sylarel.lasersounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                String nowPlayingText = intent.getStringExtra("com.sylarel.lasersounds.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes no_track. Otherwise, when the player is stopped
                // and the title does not already show no_track, the text is replaced by an empty
                // string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                    nowPlayingText = getString(R.string.no_track);
                    }
                // Clear the text if the player has just stopped
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                    nowPlayingText = "";
                    }
                setTrackTitle(nowPlayingText);
                }
            else if ("com.sylarel.lasersounds.broadcast.TRACK_CHANGED".equals(action))
                {
                // Nothing to do.
                }
            else if ("com.sylarel.lasersounds.broadcast.ERROR".equals(action))
                {
                // Errors show in the title line; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.sylarel.lasersounds.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    {
                    setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Looks up the bar on each call. With no service, or with the service on another playlist, the
     * bar is disabled. Otherwise it is enabled, and with a loaded track it takes its max from the
     * duration, shows the position and total time, restores the title if needed and starts the
     * poll while playing; the drag listener and the play/pause buttons are then set.
     */
    private void updateSeekBar()
        {
        // Find the views and set them up if we found them.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            {
            if (audioService != null && isPlayingCurrentPlaylist())
                {
                seekBar.setEnabled(true);
                // When hasTrack is false, the bar stays at 0 and no max or times are set.
                boolean playerInUse = audioService.hasTrack();
                if (playerInUse)
                    {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The track name may need to be reset, e.g. after rotating the device.
                    if (trackTitleView == null)
                        {
                        // A null title view means onStop or playTrackAt dropped it, so the
                        // now-playing text is set again.
                        setTrackTitle(audioService.getNowPlayingText());
                        }

                    // Show initial position
                    int position = audioService.getPosition();
                    if (position != -1)
                        {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                        }
                    else
                        {
                        seekBar.setProgress(0);
                        setElapsedText("0:00");
                        }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1)
                        {
                        setTotalTimeText(TimeFormatter.format(duration));
                        }
                    else
                        {
                        setTotalTimeText("0:00");
                        }

                    // Starts the poll; progressRunnable reposts itself only while the player is
                    // playing.
                    if (audioService.isPlaying())
                        {
                        seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                else
                    {
                    seekBar.setProgress(0);
                    }

                // Set up the callback for the user to move the seekbar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                        // Only user drags seek. setProgress calls from the poll and from
                        // broadcasts arrive with fromUser false, so they do not loop back into
                        // seek.
                        if (fromUser)
                            {
                            if (audioService != null)
                                {
                                // Checked again at drag time, because the service may have moved
                                // to another playlist since the listener was installed; in that
                                // case only the text moves.
                                if (isPlayingCurrentPlaylist())
                                    {
                                    audioService.seek(progress);
                                    }
                                setElapsedText(TimeFormatter.format(progress));
                                }
                            }
                        }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                // Set Pause vs Play button status
                updatePlayPauseButtons(audioService.isPlaying());
                }
            else
                {
                seekBar.setEnabled(false);
                }
            }
        }

    private void setElapsedText(String elapsedTime)
        {
        if (elapsedText == null)
            {
            elapsedText = findViewById(R.id.time_current);
            }
        if (elapsedText != null)
            {
            elapsedText.setText(elapsedTime);
            }
        }

    @Override
    protected void onStart()
        {
        // Binds both services, registers the three receivers and refreshes the seek bar; onStop
        // undoes each of these steps.
        super.onStart();

        // Get the current player mode from preferences
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the player service
        if (!serviceBound && !serviceStarting)
            {
            // The START action carries PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if it
            // is not running, and the result arrives in audioServiceConnection.
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.sylarel.lasersounds.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.sylarel.lasersounds.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        if (!cacheServiceBound)
            {
            // bindService returns false when the service cannot be bound, so the flag stays false
            // and onStop does not unbind.
            cacheServiceBound = bindService(new Intent("com.sylarel.lasersounds.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }

        if (audioServiceReceiver == null)
            {
            // Each filter lists the actions its receiver switches on.
            IntentFilter filter = new IntentFilter("com.sylarel.lasersounds.broadcast.STATE_CHANGED");
            filter.addAction("com.sylarel.lasersounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sylarel.lasersounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.sylarel.lasersounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.sylarel.lasersounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                {
                registerReceiver(audioServiceReceiver, filter);
                }
            }

        if (setRingtoneReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.sylarel.lasersounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sylarel.lasersounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                {
                registerReceiver(setRingtoneReceiver, filter);
                }
            }

        // Prepare to receive playlist manager messages
        if (playlistManagerReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sylarel.lasersounds.Audio238467.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                {
                registerReceiver(playlistManagerReceiver, filter);
                }
            }

        // On a fresh start this runs before the service connects, so the bar starts disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
        }

    /**
     * Save the playlist, unbind from the player service and unregister the receivers.
     */
    @Override
    protected void onStop()
        {
        // Saves first, while the playlist and the service references are still in place, then
        // cancels the sync task, unbinds, unregisters and drops the cached views.
        super.onStop();

        // Skipped while the manager is saving or expanding, so a new save does not overlap that
        // work.
        if (playlistExpandable && !Audio238467_PlaylistManager.isSavingOrExpanding(this))
            {
            savePlaylist();
            }

        // Stop the cache update
        if (cacheSyncTask != null)
            {
            // cancel(true) may interrupt the background thread, and the loops also check
            // isCancelled between tracks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }

        // serviceStarting counts as well, so a bind still waiting for its callback is undone.
        if (serviceBound || serviceStarting)
            {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
            }
        if (cacheServiceBound)
            {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            }

        if (audioServiceReceiver != null)
            {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }

        if (setRingtoneReceiver != null)
            {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
            }

        if (playlistManagerReceiver != null)
            {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
            }

        // Clear these references so they'll be looked up again.
        trackTitleView = null;
        // The next onStart, and the broadcast handlers, look these views up again.
        seekBar = null;

        // Stop the refresh indicator, if it's not already stopped
        hideRefreshAction();
        }

    private void savePlaylist()
        {
        // Tell the playlist manager to save the updated playlist
        Intent intent = new Intent("com.sylarel.lasersounds.Audio238467.PlaylistManager.action.SAVE", null, this, Audio238467_PlaylistManager.class);
        // Only the filename goes in the intent. The playlist itself reaches the manager through
        // its static current playlist, which is set just below, before the service starts.
        intent.putExtra("com.sylarel.lasersounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio238467_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    /**
     * Handle click of audio control buttons.
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v)
        {
        // Routes the control buttons. Previous and next go to the service only while it plays this
        // playlist; otherwise they move our playlist's current index and redraw the list.
        if (v != null)
            {
            int id = v.getId();
            // Play installs this playlist in the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play)
                {
                if (audioService != null)
                    {
                    // Send a new playlist to the audio service and start the service
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;

                    // Launch the audio service and start the playlist.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.sylarel.lasersounds.extra.TRACK_INDEX", position);
                    intent.putExtra("com.sylarel.lasersounds.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    }
                }
            else if (id == R.id.pause)
                {
                // Send a request to pause the track
                if (audioService != null)
                    {
                    // Pause and stop are sent as intents whose actions come from the service.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                }
            else if (id == R.id.stop)
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                }
            else if (id == R.id.prev)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                else
                    {
                    if (playlist != null)
                        {
                        // When the service is not playing this playlist, only the highlighted
                        // current track moves.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            {
                            adapter.notifyDataSetChanged();
                            }
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            else if (id == R.id.next)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                else
                    {
                    if (playlist != null)
                        {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            {
                            adapter.notifyDataSetChanged();
                            }
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            else if (id == R.id.indicator_shuffle)
                {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                    {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                else
                    {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
            else if (id == R.id.indicator_repeat)
                {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with a toast.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                    {
                    case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                    case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                    case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                    default:
                    break;
                    }
                }
            }
        }

    @Override
    public void onTrackSelected(int trackIndex)
        {
        // Negative indices are ignored.
        if (trackIndex >= 0)
            {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            }
        }

    /**
     * Build the context menu for a track in the list.
     * @param menu  The context menu to fill.
     * @param trackIndex The index of the track.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
        {
        // Builds the menu only for a valid index. Every entry uses its action as the group and the
        // track index as the item id, so onContextItemSelected recovers both from one MenuItem.
        if (playlist != null && playlist.isValidIndex(trackIndex))
            {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
            else
                {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
            // The ringtone entry also needs phone service; the notification and alarm entries do
            // not.
            if (ringtoneMenuEnabled && hasPhoneService())
                {
                menu.add(RINGTONE_TYPE_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            if (notificationMenuEnabled)
                {
                menu.add(RINGTONE_TYPE_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
            if (alarmMenuEnabled)
                {
                menu.add(RINGTONE_TYPE_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
            if (shareMenuEnabled)
                {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        // Inflate the menu with menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either forced into the toolbar with its icon or removed entirely.
        if (shareOptionEnabled)
            {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                    {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        // Keep the refresh item only if the playlist can be refreshed.
        if (needRefresh)
            {
            // The refresh item is kept only while needRefresh is set, and a deferred spinner
            // request starts now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start progress indicator, if we've been asked to do so
            if (startProgressWhenReady)
                {
                showRefreshAction();
                }
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        // Set the shuffle menu item checked value
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored mode; the other entries stay as the
        // group leaves them.
        if (submenuItem != null)
            {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
                {
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                int id = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    {
                    item.setChecked(true);
                    }
                }
            }

        // Set the repeat menu item checked value
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null)
            {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
                {
                int id;
                RepeatMode mode = getRepeatMode();
                switch (mode)
                    {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    }
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    {
                    item.setChecked(true);
                    }
                }
            }

        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Handles the return from the system's write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // The result code is not used; canWriteSettings is asked again instead. If writing is
        // allowed and a request is pending, it continues to the storage permission; if not, the
        // request is dropped.
        switch (requestCode)
            {
            case REQUEST_CODE_SETTINGS:
            if (canWriteSettings())
                {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
            else
                {
                // Permission was denied.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                }
            break;

            default:
            break;
            }

        super.onActivityResult(requestCode, resultCode, data);
        }

    /**
     * Handle the result of a permission request and set the pending sound if granted.
     * @param requestCode   The code for ringtone, alarm, or notification
     * @param permissions   The permission requested.
     * @param grantResults  Whether the user granted it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        // Request codes 1 to 3 are the ringtone types passed by requestWritePermission, and an
        // empty grantResults means the request was cancelled. Other codes go to super, and the
        // pending fields are reset after any result.
        switch (requestCode)
            {
            case RINGTONE_TYPE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            break;

            case RINGTONE_TYPE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;

            case RINGTONE_TYPE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            break;

            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
            }

        // Reset pending request data
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        }

    /**
     * Handle selection of a context menu item.
     * @param item  Menu item.
     * @return Returns true if the item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    // Item ids hold track indices from onCreateTrackMenu. An id of -1, and any unknown group, goes
    // to super; known groups return true even when they end up doing nothing.
    boolean result = false;
    int trackIndex = item.getItemId();

    if (trackIndex != -1)
        {
        result = true;

        switch (item.getGroupId())
            {
            case RINGTONE_TYPE_RINGTONE:
            if (ringtoneMenuEnabled)
                {
                // On Android M and above, the grant to change system settings is checked first.
                // The storage permission follows through requestWritePermission, which sets the
                // sound once both are held.
                if (canWriteSettings())
                    {
                    requestWritePermission(RINGTONE_TYPE_RINGTONE, trackIndex);
                    }
                else
                    {
                    requestSettingsPermission(RINGTONE_TYPE_RINGTONE, trackIndex);
                    }
                }
            break;

            case RINGTONE_TYPE_NOTIFICATION:
            if (notificationMenuEnabled)
                {
                if (canWriteSettings())
                    {
                    requestWritePermission(RINGTONE_TYPE_NOTIFICATION, trackIndex);
                    }
                else
                    {
                    requestSettingsPermission(RINGTONE_TYPE_NOTIFICATION, trackIndex);
                    }
                }
            break;

            case RINGTONE_TYPE_ALARM:
            if (alarmMenuEnabled)
                {
                if (canWriteSettings())
                    {
                    requestWritePermission(RINGTONE_TYPE_ALARM, trackIndex);
                    }
                else
                    {
                    requestSettingsPermission(RINGTONE_TYPE_ALARM, trackIndex);
                    }
                }
            break;

            case MENU_GROUP_SHARE:
            if (shareMenuEnabled)
                {
                // Create an Intent to share the message to other apps
                Intent shareIntent = null;
                // The share text comes from buildTitle; if that text is empty, the activity's name
                // is used instead.
                if (playlist != null)
                    {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                        {
                        String text = buildTitle(trackItem);
                        if (text.length() == 0)
                            {
                            text = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                            }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                if (shareIntent != null)
                    {
                    startActivity(shareIntent);
                    }
                }
            break;

            case MENU_GROUP_TRACK_INFO:
            if (playlist != null)
                {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null)
                    {
                    // Only records the item and opens the progress dialog; onPrepareDialog starts
                    // the fetch.
                    trackInfoItem = trackItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            break;

            case 11:    // Download and play
            // Group 11 downloads and then plays: directly through the bound cache service, or
            // through a DOWNLOAD intent with AUTOPLAY true when the service is not bound. Live
            // streams and items that are not downloadable are skipped.
            if (playlist != null)
                {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream())
                    {
                    if (audioCacheService != null)
                        {
                        audioCacheService.startDownload(trackItem.url, false, true);
                        }
                    else
                        {
                        Intent intent = new Intent("com.sylarel.lasersounds.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.sylarel.lasersounds.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.sylarel.lasersounds.extra.AUTOPLAY", true);
                        startService(intent);
                        }
                    getEventName();
                    getActivityTitleForAnalytics();
                    }
                }
            break;

            case 12:    // Download only
            // Works like group 11 with autoplay off. The break inside the bound branch leaves the
            // switch, so no intent is sent as well.
            if (playlist != null)
                {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream())
                    {
                    if (audioCacheService != null)
                        {
                        audioCacheService.startDownload(trackItem.url, false, false);
                        break;
                        }
                    Intent intent = new Intent("com.sylarel.lasersounds.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.sylarel.lasersounds.extra.FROM_URI", trackItem.url);
                    intent.putExtra("com.sylarel.lasersounds.extra.AUTOPLAY", false);
                    startService(intent);
                    }
                }
            break;

            case 13:    // Cancel a running download
            // Group 13 cancels only an item whose cache status is DOWNLOADING, through a CANCEL
            // intent started from the cache service's context.
            if (playlist != null && audioCacheService != null)
                {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null)
                    {
                    String url = trackItem.url;
                    if (audioCacheService.cache != null && url != null && url.length() > 0)
                        {
                        CacheItem.CacheStatus status = audioCacheService.cache.getStatus(url);
                        if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING)
                            {
                            Intent intent = new Intent("com.sylarel.lasersounds.FileDownloader.action.CANCEL", null,
                                    audioCacheService.getApplicationContext(), FileDownloader.class);
                            intent.putExtra("com.sylarel.lasersounds.extra.FROM_URI", url);
                            audioCacheService.startService(intent);
                            }
                        }
                    }
                }
            break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

            case 16:    // Pause the current track
            // Group 16 pauses only when this playlist is in the service and the track is its
            // current one; group 17 below follows the same rule for stop.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                {
                audioService.playlistIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            break;

            case 17:    // Stop the current track
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                {
                audioService.playlistIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            break;

            case 18:    // Rewind the track
            // Group 18 rewinds. For the playing track it seeks to 0 and clears the stored
            // progress; for any other track it only clears the stored progress, which needs the
            // cache service. The list is redrawn when something changed.
            if (audioService != null && playlist != null)
                {
                boolean changed;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                    {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seek(0);
                    if (audioCacheService != null)
                        {
                        audioCacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                        }
                    changed = true;
                    }
                else if (audioCacheService != null)
                    {
                    audioCacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                    changed = true;
                    }
                else
                    {
                    changed = false;
                    }
                if (changed)
                    {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                }
            break;

            case 19:    // Delete the cached file
            // Group 19 deletes the cached file, directly through a bound cache service or through
            // a DELETE intent otherwise.
            if (playlist != null)
                {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null)
                    {
                    if (audioCacheService != null)
                        {
                        audioCacheService.deleteItem(trackItem.url);
                        break;
                        }
                    Intent intent = new Intent("com.sylarel.lasersounds.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.sylarel.lasersounds.extra.FROM_URI", trackItem.url);
                    startService(intent);
                    }
                }
            break;

            default:
            result = super.onContextItemSelected(item);
            break;
            }
        }
    else
        {
        result = super.onContextItemSelected(item);
        }

    return result;
    }

    /**
     * Create a Dialog.
     * @param dialogId  The id of the dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
        {
        // Builds the two managed dialogs. The activity keeps each managed dialog once built, so a
        // dialog is rebuilt only after removeDialog.
        Dialog result = null;
        ProgressDialog progressDialog;

        switch(dialogId)
            {
            case DIALOG_TRACK_INFO:
            // Stored in trackInfoView, so that onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                    {
                    // Both OK and cancel end the shown state, so a later save does not bring the
                    // dialog back.
                    showingTrackInfo = false;
                    }
                });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                @Override
                public void onCancel(DialogInterface dialog)
                    {
                    showingTrackInfo = false;
                    }
                });
            result = builder.create();
            break;

            case DIALOG_TRACK_INFO_PROGRESS:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showDialog builds a
            // fresh one. With no task running, a cancel only dismisses it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                @Override
                public void onCancel(DialogInterface dialog)
                    {
                    if (trackInfoTask != null)
                        {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            result = progressDialog;
            break;

            default:
            result = super.onCreateDialog(dialogId);
            break;
            }

        return result;
        }

    /**
     * Fill in the track info dialog, or start fetching the track info for the progress dialog.
     * @param dialogId  The id of the dialog.
     * @param dialog    The dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
        {
        // Runs each time a managed dialog is shown. For the info dialog it fills the sections; for
        // the progress dialog it starts the fetch.
        super.onPrepareDialog(dialogId, dialog);
        switch(dialogId)
            {
            case DIALOG_TRACK_INFO:
            // Each section hides its heading, divider and text together when its string is null or
            // empty, and shows all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
                {
                TextView trackInfoTitleText = trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null)
                    {
                    // An empty title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                        trackInfoTitleText.setText(trackInfoTitle);
                        }
                    else
                        {
                        trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                // Artist
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                    if (trackInfoArtistHeading != null)
                        {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                    if (trackInfoArtistLine != null)
                        {
                        trackInfoArtistLine.setVisibility(View.GONE);
                        }
                    if (trackInfoArtistText != null)
                        {
                        trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }
                else
                    {
                    if (trackInfoArtistHeading != null)
                        {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoArtistLine != null)
                        {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoArtistText != null)
                        {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    }

                // Album
                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                    if (trackInfoAlbumHeading != null)
                        {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                    if (trackInfoAlbumLine != null)
                        {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                    if (trackInfoAlbumText != null)
                        {
                        trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }
                else
                    {
                    if (trackInfoAlbumHeading != null)
                        {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoAlbumLine != null)
                        {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoAlbumText != null)
                        {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    }

                // Album Year
                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                    if (trackInfoYearHeading != null)
                        {
                        trackInfoYearHeading.setVisibility(View.GONE);
                        }
                    if (trackInfoYearLine != null)
                        {
                        trackInfoYearLine.setVisibility(View.GONE);
                        }
                    if (trackInfoYearText != null)
                        {
                        trackInfoYearText.setVisibility(View.GONE);
                        }
                    }
                else
                    {
                    if (trackInfoYearHeading != null)
                        {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoYearLine != null)
                        {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoYearText != null)
                        {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    }

                // Shoutcast metadata (online status and listener count)
                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                // The stream section holds the five lines that setTrackInfoText builds when stream
                // info is present.
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                    if (trackInfoShoutcastHeading != null)
                        {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                    if (trackInfoShoutcastLine != null)
                        {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                    if (trackInfoShoutcastText != null)
                        {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }
                else
                    {
                    if (trackInfoShoutcastHeading != null)
                        {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoShoutcastLine != null)
                        {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoShoutcastText != null)
                        {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                // Description
                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                    if (trackInfoDescriptionHeading != null)
                        {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                    if (trackInfoDescriptionLine != null)
                        {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                    if (trackInfoDescriptionText != null)
                        {
                        trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                else
                    {
                    if (trackInfoDescriptionHeading != null)
                        {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoDescriptionLine != null)
                        {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                    if (trackInfoDescriptionText != null)
                        {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posted so that it runs after layout, when the scroll view has its
                        // content height and scrollTo can reach the saved offset.
                        if (scrollView != null)
                            {
                            scrollView.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            break;

            case DIALOG_TRACK_INFO_PROGRESS:
            // Copied into a final local, so the callbacks below can use it.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null)
                {
                AudioSourceType trackType = trackItem.source;
                // A live stream fetches stream info unless its URL is lastBadUrl. In that case
                // the dialog shows at once without stream info.
                if (trackType.isLiveStream())
                    {
                    // A live stream is queried unless its url is lastBadUrl, in which case the
                    // dialog opens without stream info.
                    if (isNewUrl(trackItem.url))
                        {
                        // Called back with the stream info when the task completes.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                            {
                            @Override
                            public void onComplete(ShoutcastInfo streamInfo)
                                {
                                showTrackInfo(trackItem, streamInfo);
                                }
                            };
                        // Stored in trackInfoTask so that a cancel can stop it; the callback
                        // passes the result to showTrackInfo.
                        ShoutcastTask shoutcastTask = new ShoutcastTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(trackItem.url);
                        }
                    else
                        {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    }
                else
                    {
                    // Called back with the track info when the task completes.
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                        @Override
                        public void onComplete(ShoutcastInfo streamInfo)
                            {
                            showTrackInfo(trackItem, streamInfo);
                            }
                        };

                    // Assets are opened from the package through the AssetManager; other items
                    // give their url to a StreamTask.
                    if (trackItem.isAsset())
                        {
                        AssetTask assetTask = new AssetTask(callback);
                        trackInfoTask = assetTask;
                        try
                            {
                            String assetFilename = trackItem.url;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and url "a.mp3" open "audio/a.mp3". A null or empty folder,
                            // or no playlist yet while a restored screen loads it, opens the url
                            // as given.
                            if (assetFolder != null && !"".equals(assetFolder))
                                {
                                assetFilename = assetFolder + "/" + assetFilename;
                                }
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed; the catch then clears the fetch and removes the
                            // progress dialog.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFilename);
                            assetTask.execute(assetFileDescriptor);
                            }
                        catch (IOException e)
                            {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                {
                                handler.post(new Runnable()
                                    {
                                    @Override
                                    public void run()
                                        {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                    else
                        {
                        // The url is handed to the task, and its result reaches showTrackInfo like
                        // the others.
                        StreamTask streamTask = new StreamTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(trackItem.url);
                        }
                    }
                }
            else
                {
                // With no item to fetch, the progress dialog is removed on the handler's next
                // turn.
                if (handler != null)
                    {
                    handler.post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
            break;

            default:
            break;
            }
        }

    /**
     * Handle selection of an item in the overflow options menu.
     * @param item  The selected menu item.
     * @return Returns true if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        // isHandled records whether a case dealt with the item; unhandled items go to super.
        boolean isHandled = false;
        switch (item.getItemId())
            {
            case R.id.share:
                {
                // Create an Intent to share the message to other apps
                String text = "";
                // Share text: the service's now-playing text plus its url when that is shown, else
                // the playlist's current item through buildTitle, else the activity's name.
                if (audioService != null && audioService.hasTrack())
                    {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        {
                        text = getString(R.string.listening_to, nowPlaying);
                        }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                        {
                        if (text.length() > 0)
                            {
                            text += " ";
                            }
                        text += currentItem.url;
                        }
                    }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    text = buildTitle(playlist.getCurrentItem());
                    }
                if (text.length() == 0)
                    {
                    text = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                    }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                isHandled = true;
                }
            break;

            case R.id.stop:
                {
                if (audioService != null)
                    {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    }
                }
                isHandled = true;
            break;

            // Refresh saves the scroll position first, then re-expands from resources, which also
            // shows the spinner.
            case R.id.refresh:
                {
                // Save the list position
                savePreferences();

                // Re-expand the playlist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                }
                isHandled = true;
            break;

            // Both shuffle cases leave isHandled false, so super also receives the item.
            case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

            case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

            // The repeat choices apply only once a playlist exists; otherwise super handles the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                setRepeatMode(RepeatMode.OFF, null);
                isHandled = true;
                }
            break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
            break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                isHandled = true;
                }
            break;

            // goto_current_track only shows a toast.
            case R.id.goto_current_track:
                {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                }
            break;

            default:
            break;
            }
        // Short-circuit: super runs only when no case handled the item.
        isHandled = isHandled || super.onOptionsItemSelected(item);

        return isHandled;
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    @Override
    protected void onPause()
        {
        super.onPause();

        // Save our preferences
        savePreferences();

        // Cleared on each pause.
        configChangeInProgress = false;
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    @Override
    protected void onRestart()
        {
        super.onRestart();

        // Re-look up the playlist
        if (playlistExpandable)
            {
            // With a saved playlist, returning to the screen re-checks the manager's status:
            // EXPANDED re-expands, SAVED reloads with a one-day age limit, and any other status
            // changes nothing.
            AdManager.refresh();
            PlaylistStatus status = Audio238467_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                }
            else if (status == PlaylistStatus.SAVED)
                {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;  // 1 day
                loadPlaylist(maxAgeMillisecs);
                }
            }
        }

    @Override
    protected void onDestroy()
        {
        // Cancels a running fetch and drops the service reference; unbinding takes place in
        // onStop.
        super.onDestroy();

        // Abort any running track info task
        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        trackInfoItem = null;
        audioService = null;
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        configChangeInProgress = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, and onCreate restarts track info when
        // it finds one.
        if (trackInfoItem != null)
            {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, trackInfoItem);
            }
        outState.putString(STATE_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read now, while the dialog's view still exists.
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
        }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
        {
        // -1 means there is no background color; the text color is applied either way.
        if (backgroundColor != -1)
            {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                {
                musicControls.setBackgroundColor(toolbarColor);
                }
            }
        applyThemeColors(textColor);
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    /**
     * Brings the cache state of the playlist's items in line with the player and the storage.
     */
    final class CacheSyncTask extends AsyncTask
        {
        /**
         * Set before execute; the background thread reads the playlist and both services through
         * it.
         */
        Audio238467 activity;

        /**
         * Checks each playlist track against storage and the player. A downloaded file that is
         * gone is marked as not downloaded, queued downloads start on WiFi, tracks no longer
         * playing are marked stopped, and the current track gets STREAMING, PLAYING or PAUSED.
         * Returns true if anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
            {
            boolean listChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null)
                {
                String storageState = Environment.getExternalStorageState();
                // Storage mounted read-only still counts, since the files only need to be found
                // here, not written.
                boolean hasExternal = (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));

                // Flag whether WiFi is currently connected
                boolean isWiFiConnected = NetworkUtils.isWifiConnected();

                if (activity.audioService != null)
                    {
                    // Sync up the current track state in the cache
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // On another playlist an empty item stands in for the current one, and the
                    // false isCurrentPlaylist keeps any match from counting.
                    if (isCurrentPlaylist)
                        {
                        currentItem = activity.audioService.getCurrentItem();
                        }
                    else
                        {
                        currentItem = AudioItem.empty();
                        }

                    int count = activity.playlist.size();
                    // isCancelled is checked for each track, so the cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                        {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                            {
                            String url = item.url;

                            // Urls are compared after normalizeUrl and ignoring case. Example:
                            // "Track.MP3" and "track.mp3" match.
                            boolean isCurrentTrack = (currentItem != null && item.url != null && currentItem.url != null && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url)));
                            if (activity.audioCacheService.containsItem(url))
                                {
                                // The file is checked only for items marked as downloaded;
                                // external storage must be mounted and the file must be present.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // If marked as downloaded, verify the file is still present
                                if (cacheItem.downloaded && !(hasExternal && activity.hasCachedFile(url)))
                                    {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    listChanged = true;
                                    }
                                // A QUEUED item starts downloading only on WiFi. PLAYING or
                                // STREAMING items that are not the current track are set to
                                // STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Continue queued downloads if we have WiFi
                                if (isWiFiConnected && status == CacheItem.CacheStatus.QUEUED)
                                    {
                                    // Start download, unless it's a live stream
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                        {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                        }
                                    }
                                // Else mark tracks that are no longer playing as stopped
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                    {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    listChanged = true;
                                    }
                                }
                            // The current track's status follows the player: streaming or playing
                            // from a file while playing, or paused. A stopped player leaves the
                            // status unchanged.
                            if (isCurrentPlaylist && isCurrentTrack)
                                {
                                if (activity.audioService.isPlaying())
                                    {
                                    if (activity.audioService.isStreaming())
                                        {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        listChanged = true;
                                        }
                                    else
                                        {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        listChanged = true;
                                        }
                                    }
                                else if (activity.audioService.isPaused())
                                    {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                else
                    {
                    // Without the audio service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                        {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                            {
                            String url = item.url;
                            // If marked as downloaded, verify the file is still present
                            if (activity.audioCacheService.containsItem(url) && activity.audioCacheService.getItem(url).downloaded
                                    && !(hasExternal && activity.hasCachedFile(url)))
                                {
                                activity.audioCacheService.setDownloaded(url, false);
                                listChanged = true;
                                }
                            }
                        }
                    }
                }

            // Boxed to a Boolean for onPostExecute.
            return listChanged;
            }

        @Override
        protected final void onCancelled()
            {
            }

        @Override
        protected final void onPostExecute(Object input)
            {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean listChanged = (Boolean)input;

            // Refresh the list view
            if (!isCancelled() && listChanged && activity.recyclerView != null)
                {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
