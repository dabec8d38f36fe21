/*
 * Owns at most one MediaPlayer and a state machine of Stopped, Preparing, Playing and Paused.
 * Start commands and MediaPlayer callbacks move the state, and every move is broadcast as
 * STATE_CHANGED and copied into the playlist's playerState. A bound screen supplies the Playlist
 * and reads state and position through the getters. Every new track goes through prepare(), which
 * frees the old player before building a new one. Preparation then finishes in onPrepared, and a
 * finished track hands over to the playlist's next choice in onCompletion.
 */
package com.sylarel.lasersounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that the screen hands it with a MediaPlayer. It is started with the play,
 * pause, stop, previous and next actions, and bound through a LocalBinder. Each change goes out
 * as a broadcast in the default category.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.sylarel.lasersounds.audio.action.";
    private static final String BROADCAST = "com.sylarel.lasersounds.broadcast.";
    private static final String EXTRA_TRACK_INDEX = "com.sylarel.lasersounds.extra.TRACK_INDEX";

    /** Which of the service's playlists plays; it holds one, at index 0. */
    public int playlistIndex;
    private Playlist playlist;
    private boolean autoPlay;
    /**
     * Released and set to null on every path into Stopped. Getters that touch it check the state
     * first.
     */
    private MediaPlayer player;
    /** The track the player was last given. */
    private AudioItem track;
    private PlayerState state = PlayerState.Stopped;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing TRACK_INDEX gives -1, which is handed to play() like any other index.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A -1 from previous() leaves the player as it is. Any other result moves to the
            // playlist's new current item.
            if ((playlist != null) && (playlist.previous() != -1)) moveTo(playlist.getCurrentItem());
        } else if (getNextAction().equals(action)) {
            // A skip here passes MANUAL, while onCompletion passes AUTOMATIC.
            if ((playlist != null) && (playlist.next(Playlist.AdvanceType.MANUAL) != -1)) moveTo(playlist.getCurrentItem());
        }
        // If the process is killed, the service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player so that it does not outlive the service.
        releasePlayer();
        super.onDestroy();
    }

    /** Hands the service a playlist; with auto play set, its current track starts. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Starts at the playlist's current index, so a screen can pick the track before handing
        // the playlist over.
        if (autoPlay && (playlist != null)) play(playlist.getCurrentIndex());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** True while a track plays from the network rather than from the app. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Preparing counts too, so a remote track that is still buffering already reports as
        // streaming.
        return hasTrack() && (item != null) && !item.isAsset();
    }

    /** True while the player holds a track: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    /** The place reached in the track in milliseconds, or -1 when not known. */
    public int getPosition() {
        // Preparing is excluded as well as Stopped, because the player has no usable position or
        // duration before it is prepared and is null once stopped.
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when not known. */
    public int getDuration() {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public void seek(int millis) {
        if (isPlaying() || isPaused()) {
            // A paused track can be moved as well. POSITION_CHANGED carries the requested millis,
            // not the position read back from the player.
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra("com.sylarel.lasersounds.extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // A stopped player shows R.string.no_track even when the playlist has a current item.
        return (hasTrack() && (item != null)) ? item.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at that index, or the first for none; the paused current track resumes. */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) return;
        // An index the playlist rejects is replaced by 0.
        if (!playlist.isValidIndex(index)) index = 0;
        // Resumes only when paused and the requested track has the same normalized url. For
        // example, paused on track 2, PLAY for 2 continues where it left off, while PLAY for 3
        // makes 3 current and prepares it from the start. While playing or preparing, PLAY for the
        // same track prepares it again.
        if (isPaused() && AudioItem.isSameItem(track, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            prepare(playlist.getCurrentItem());
        }
    }

    /** A player with a track goes on with the new current one; a stopped one only shows it moved. */
    private void moveTo(AudioItem item) {
        // setState(state) keeps the state but sends STATE_CHANGED again, and that repeat is the
        // only signal receivers get of the move.
        if (hasTrack()) prepare(item);
        else setState(state);
    }

    private void prepare(AudioItem item) {
        // The old player is freed first, so the service never holds two players at once.
        releasePlayer();
        // Recorded before the data source is tried, so play()'s resume check compares against this
        // item even if opening it fails.
        track = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset is opened as a descriptor with an offset and length into the package
                // file. The caller may close that descriptor once setDataSource has returned,
                // which the finally does.
                AssetFileDescriptor asset = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // The state and track broadcasts go out before prepareAsync, so receivers see
            // Preparing and the new title before onPrepared can run.
            setState(PlayerState.Preparing);
            sendBroadcast(broadcast("TRACK_CHANGED"));
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra("com.sylarel.lasersounds.extra.NOW_PLAYING_TEXT", item.title);
            sendBroadcast(text);
            // Returns at once, and onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad url or an illegal player state ends in stop() followed by an
            // ERROR broadcast with the exception's message.
            fail(e.getMessage());
        }
    }

    private void pause() {
        if (isPlaying()) {
            // Only a playing track pauses. A pause while preparing or stopped is ignored.
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts as soon as preparation ends; nothing here prepares a track without then
        // playing it.
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** The next track follows the repeat mode: the same one, the next, or none after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A -1 from next() stops the player. Any other result prepares the playlist's new current
        // item.
        if (playlist.next(Playlist.AdvanceType.AUTOMATIC) != -1) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would try to advance the playlist.
        return true;
    }

    private void fail(String message) {
        // stop() runs first, so the STATE_CHANGED to Stopped goes out before the ERROR broadcast.
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra("com.sylarel.lasersounds.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Keeps the playlist's playerState in step with the service for anyone holding that
        // playlist.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra("com.sylarel.lasersounds.extra.STATE", newState.name());
        sendBroadcast(intent);
    }

    private static Intent broadcast(String what) {
        Intent intent = new Intent(BROADCAST + what);
        // Receivers that filter on the default category need it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
