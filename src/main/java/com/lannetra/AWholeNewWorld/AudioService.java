/*
 * Runs a single MediaPlayer over the current Playlist and keeps the service's state, the
 * playlist's playerState and the screens in step; every state change goes through setState, which
 * stores and broadcasts it. Orders come as start intents or as calls through the binder. Playback
 * always starts in play, which resets the player, announces the track and prepares it
 * asynchronously; onPrepared then starts it. Failures go to fail, which retries the same track
 * before stopping with an error broadcast, and a track's end goes through the playlist's next to
 * pick what follows.
 */
package com.lannetra.AWholeNewWorld;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. It plays the playlist a screen hands it with MediaPlayer: asset tracks
 * from the playlist's asset folder, remote files and live streams by their address. It answers
 * the screens' actions, tells them what happens through local broadcasts, and at a track's end
 * moves on as the playlist's repeat and shuffle modes say. It also holds the two hooks the
 * playlist managers call.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE_NAME = "com.exampledev.AWholeNewWorld";
    private static final String ACTION_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE_NAME + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE_NAME + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE_NAME + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE_NAME + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";

    /** A track that fails is tried again while fewer than this many tries have failed. */
    private static final int MAX_RETRIES = 2;

    /** The failed tries of the current track; a screen sets it back to 0 when it gives an order. */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean autoPlay;
    /**
     * The last player type given by a bind or start intent. It is kept when an intent carries
     * none, and sent with every state broadcast.
     */
    private int playerType;
    /**
     * Made on the first play and reused afterwards; released only in onDestroy.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** The screens bind with the START action, which carries the player type. */
    @Override
    public IBinder onBind(final Intent intent) {
        // A bind without the extra keeps the type already set.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Each bind returns a new binder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A start with no intent or no action does nothing, and the service is not restarted
            // after being killed.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without an index, PLAY uses the playlist's current track, or 0 when there is no
            // playlist.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            // PLAY on the paused track goes on from where it paused.
            if (state == State.Paused && playlist != null && index == playlist.getCurrentIndex()
                    && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
                // The player exists here, since Paused is only reached after play has made it.
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while Preparing or Stopped is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // With no playlist, or when the playlist has no next track, this stops instead.
            moveTo(playlist != null && playlist.next(Playlist.MoveReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            moveTo(playlist != null && playlist.previous());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist to play from; with auto-play on, a stopped service starts its current track. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Only a stopped service is started, so setAutoPlay must be called before setPlaylist for
        // auto-play to apply to this playlist.
        if (autoPlay && playlist != null && state == State.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The track the player holds, which stays after a stop; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a prepared track is playing or paused. */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    /** True when the current track is played from its web address rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** Milliseconds; -1 while no track is loaded. */
    public int getDuration() {
        // The player is asked only while a track is prepared.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** Milliseconds; 0 while no track is loaded. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : 0;
    }

    public void seekTo(final int millis) {
        if (isTrackLoaded()) {
            player.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Repeat and shuffle live on the playlist, so a new playlist brings its own modes, and
        // setting one with no playlist does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the playlist's new current track after a move, or stops when there is none. */
    private void moveTo(final boolean moved) {
        if (moved) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void play(final int index) {
        // An empty or missing playlist leaves the state and the player untouched.
        if (playlist == null || playlist.getCount() == 0) {
            return;
        }
        // An invalid index falls back to the first track: index 7 of a three-track playlist plays
        // track 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        currentItem = playlist.getCurrentItem();
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        // Reset returns the player to its idle state, which setDataSource needs even when a track
        // was playing.
        player.reset();
        // Listeners hear of the new track before the state turns to Preparing.
        broadcast(new Intent(PACKAGE_NAME + ".broadcast.TRACK_CHANGED"));
        setState(State.Preparing);
        broadcast(new Intent(PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.assetFolder;
                // An asset's uri is its path inside the asset folder, or inside the assets root
                // when the playlist names no folder.
                final AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference to the file, so the descriptor can be closed
                // once setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation ends in onPrepared, or in onError when the source cannot be played.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // fail may call play again straight away; retryCount bounds how deep this goes.
            fail();
        }
    }

    private void stop() {
        if (player != null) {
            // The player is only reset and kept for reuse, and the current item stays set.
            player.reset();
        }
        setState(State.Stopped);
    }

    /** Tries the current track again, or stops and reports that it cannot be played. */
    private void fail() {
        // A missing playlist skips the retries and stops straight away.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        stop();
        // The error names the track by its now-playing text.
        broadcast(new Intent(PACKAGE_NAME + ".broadcast.ERROR")
                .putExtra(PACKAGE_NAME + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    private void setState(final State state) {
        this.state = state;
        if (playlist != null) {
            // The playlist carries the player's state as well, updated on every change here.
            playlist.playerState = state;
        }
        broadcast(new Intent(PACKAGE_NAME + ".broadcast.STATE_CHANGED")
                .putExtra(PACKAGE_NAME + ".extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(final Intent intent) {
        // The default category is added to every broadcast, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // A track that plays clears its failed tries.
        retryCount = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // AUTOMATIC lets the playlist's repeat and shuffle modes decide what follows; when nothing
        // follows, playback stops.
        moveTo(playlist != null && playlist.next(Playlist.MoveReason.AUTOMATIC));
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on to the next track.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mp) {
        // Reports the position the player holds after the seek.
        broadcast(new Intent(PACKAGE_NAME + ".broadcast.POSITION_CHANGED")
                .putExtra(PACKAGE_NAME + ".extra.SEEK_POSITION", getCurrentPosition()));
    }

    /**
     * Called after a playlist file was loaded. A track saved without a title, such as a feed's
     * episode that has none, takes its file name.
     */
    static void fillMissingTrackFields(Playlist playlist) {
        for (int i = 0; playlist != null && i < playlist.getCount(); i++) {
            AudioItem item = playlist.getItem(i);
            if (TextUtils.isEmpty(item.title) && Uri.parse(item.uri).getLastPathSegment() != null) {
                // The title is final, so the item is replaced by a copy that keeps its other
                // fields.
                AudioItem named = new AudioItem(item.uri, Uri.parse(item.uri).getLastPathSegment(), item.description, item.trackType);
                named.artist = item.artist;
                named.album = item.album;
                named.year = item.year;
                playlist.setItem(i, named);
            }
        }
    }

    /**
     * Called after a playlist was expanded, with the expanded playlist. A podcast track stands for
     * its feed and is marked for deletion by the expansion that replaced it with the feed's
     * episodes: it leaves that playlist, so that no holder of it offers the feed's address as a
     * track to play.
     */
    static void removeTracksMarkedForDeletion(Playlist playlist) {
        // Walks from the end, so removing an item does not shift the indices still to be visited.
        for (int i = playlist == null ? -1 : playlist.getCount() - 1; i >= 0; i--) {
            // Every podcast track is removed, whatever else it holds.
            if (playlist.getItem(i).trackType == AudioItem.TrackType.PODCAST) {
                playlist.removeItem(i);
            }
        }
    }
}
