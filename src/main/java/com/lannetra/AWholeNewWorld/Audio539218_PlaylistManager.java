/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file and checks its age, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes the current playlist.
 * onHandleIntent handles these one at a time on a worker thread. onStartCommand reacts to CANCEL
 * at once on the main thread by setting flags and cancelling the live loader and expander, which
 * is why those fields are volatile. The static currentPlaylist links the steps, so EXPAND and SAVE
 * need a prior LOAD or a call to setCurrentPlaylist. Each step's status is stored in shared
 * preferences for the static query methods, and each result goes out as a local broadcast whose
 * action is the action prefix plus "broadcast." and a name.
 */
package com.lannetra.AWholeNewWorld;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539218_PlaylistManager extends IntentService {

    /**
     * Actions for intents received by this class.
     */
    private static final String ACTION_PREFIX = "com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.";
    /**
     * onHandleIntent compares each incoming intent's action to these strings with equals, so
     * senders must use them exactly.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras for intents sent to this class.
     */
    private static final String EXTRA_PREFIX =
            "com.exampledev.AWholeNewWorld.PlaylistManager.";
    /**
     * Carried both by incoming LOAD, EXPAND and SAVE intents and by the outgoing broadcasts that
     * name a file.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Resource IDs of string arrays; EXPAND passes each to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When absent, LOAD uses 24*60*60*1000 = 86,400,000 ms (one day); zero or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras for broadcasts sent by this class.
     */
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds status.name(), so a receiver can turn it back into a PlaylistStatus with valueOf.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Ends with a dot; broadcast actions append their name to it, and setStatus and getStatus drop
     * the final character to name the preferences file.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The status of the service. It is also stored in the shared preferences,
     * so that it can be read after the service has stopped.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true when the ACTION_CANCEL intent is received.
     */
    volatile private boolean cancelled;

    /**
     * The loader object that loads playlists from files and saves them.
     */
    volatile private Playlist.FileIo loader;

    /**
     * The expander object that expands playlists.
     */
    volatile private Playlist.Expander expander;

    /**
     * The broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current playlist.
     */
    static private Playlist currentPlaylist;

    /**
     * The field is static, so the playlist is shared by every instance of the service and by any
     * caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The string passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio539218_PlaylistManager() {
        super("Audio539218_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it is ready before any intent reaches onHandleIntent, where every
        // broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop the loader unless the service is saving.

        if ((status != PlaylistStatus.SAVING)) {

            if (loader != null) {

                // Marks the loader cancelled only while it is reading or writing; a save in
                // progress is spared by the status check above.
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.FileIo.State.CANCELLED;
                }

            }

        }

        // Stop the expander if it is still busy.
        if (expander != null) {

            // Only an expander that is still running or waiting is cancelled.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }

        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy with an earlier intent, so CANCEL
     * takes effect without waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If the intent is to cancel a LOAD or EXPAND action.

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // Set cancelled flag to true. This is checked at the end of
            // LOAD and before expanding.
            cancelled = true;

            // Stop the actual loading of playlists.

            if (loader != null) {
                // Cancels whichever loader is current, whether it was created for a load or for a
                // save.
                loader.state = Playlist.FileIo.State.CANCELLED;
            }

            // Stop the actual expansion of playlists.

            if (expander != null) {
                expander.cancel();
            }

            // Stop the service.

            stopSelf();
        }

        // Every intent, CANCEL included, is still passed on and queued, so CANCEL also reaches
        // onHandleIntent later, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent at a time, in the order they arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Store the status so that it can be read after the service
                // has stopped.

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no extra this defaults to one day; createLoadIntent sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // If the filename is not valid, then report the error.

                if (filename == null || "".equals(filename)) {
                    // broadcastError leaves out the filename extra when filename is null, so
                    // receivers get only the status.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the actual playlist file.

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The service was cancelled during execution of a LOAD action.

                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Checked after loading because a CANCEL can arrive during the read. Nothing
                    // in this class clears cancelled, so once set it stays true for the rest of
                    // this service instance.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    // The loading operation was successful! Broadcast the loaded
                    // playlist.

                    if (playlist != null) {

                        // loadPlaylist has already set FRESH. currentPlaylist is set before the
                        // broadcast, so receivers can fetch it with getCurrentPlaylist using the
                        // ID sent here.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {

                // Report that the playlist was not loaded, with the status.

                Intent broadcastIntent = new Intent();
                // Sent when no playlist came back for any reason other than cancellation.
                broadcastIntent.setAction(getActionPrefix() +
                        "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                // Set the status to EXPANDING.

                setStatus(PlaylistStatus.EXPANDING);

                Intent broadcastIntent;

                // Expand the currently loaded playlist.

                Playlist expandedPlaylist = null;
                // Reads the shared field once, so a later change to it does not affect this
                // expansion.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                String[] files;
                String[] trackTypes;
                String[] titles;
                String[] descriptions;

                // Missing extras become 0, which is not a valid resource ID, so callers must
                // supply all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so saving can still be requested;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This catches a CANCEL that arrived before expansion starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {

                    Resources resources;

                    // Stores a new expander in the field so onStartCommand and onDestroy can
                    // cancel it. It takes the playlist's metadata and the four resource arrays,
                    // and expand() runs to completion on this thread.
                    if (( (resources = getResources()) != null) &&
                            (expander = new Playlist.Expander(playlist.id, playlist.assetFolder) ) != null) {

                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        expander.source = playlist.source;
                        expander.language = playlist.language;
                        expander.category = playlist.category;
                        expander.version = playlist.version;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).expand();
                    }
                }


                // The service was cancelled during execution of an EXPAND action.

                if ((expander != null && expander.isCancelled())) {
                    // Checked after expand() returns, because a CANCEL may have interrupted it.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {

                    // removeTracksMarkedForDeletion is applied before the expanded playlist
                    // becomes current, is broadcast or is saved.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified with the expanded playlist.
                    AudioService.removeTracksMarkedForDeletion(expandedPlaylist);

                    // Broadcast the expanded playlist. Note that this isn't
                    // broadcasted as PLAYLIST_LOADED.

                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    if (saveAfterExpanding) {
                        // Saving runs after the broadcast and overwrites EXPANDED with SAVING and
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                // Set the service status to SAVING.

                setStatus(PlaylistStatus.SAVING);

                // currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }

        }

    }

    /**
     * Returns a playlist only when the file was read and is fresh. Otherwise it leaves the status
     * at STALE, NOT_FOUND or ERROR_LOADING, or at LOADING when the read was cancelled without
     * failing, which the caller's cancel check then reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist result = null;
        loader = new Playlist.FileIo();


        if (loader != null) {

            try {

                // Taken before the read, so time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // With a positive maximum age, a playlist that is too old
                    // or dated in the future is considered stale.

                    long age = now - loader.timestampMillis;

                    // E.g. a max age of 86,400,000 and a timestamp 100,000,000 ms ago give an age
                    // above the limit, so STALE; a timestamp in the future gives a negative age,
                    // also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // fillMissingTrackFields runs on the result only after it has been marked
                        // FRESH.
                        AudioService.fillMissingTrackFields(result);
                    }

                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    }

    /**
     * Writes the playlist, then broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or a write that throws all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {


        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The writer is stored in the shared loader field so a CANCEL can reach it; onDestroy
            // spares it while the status is SAVING.
            loader = new Playlist.FileIo(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast an intent that the playlist has been saved.

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error reporting below, which handles every other path.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void setStatus(PlaylistStatus status) {

        // The field feeds the status extra of broadcasts; the preferences copy lets the static
        // methods read the status without a service instance.
        this.status = status;

        // The file name is the action prefix without its final dot, the same name getStatus reads.
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is on disk before the next step
                // runs.
                editor.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs == null || !prefs.contains("STATUS")) {
            status = PlaylistStatus.UNKNOWN;
        }
        else {

            status = PlaylistStatus.
                    valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // True only while the last stored status is EXPANDING.
        if (Audio539218_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status =
                Audio539218_PlaylistManager.getStatus(context);

        // LOADING and EXPANDING are the stored states that mean LOAD or EXPAND work is still under
        // way.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status =
                Audio539218_PlaylistManager.getStatus(context);

        // SAVING or EXPANDING; an EXPAND that was asked to save after expanding passes through
        // both.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Creates an intent that loads the given playlist file without a maximum age.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service with ACTION_LOAD. Its max age of 0 switches off
        // the staleness check, so any readable file loads as FRESH.
        final Intent loadPlaylistIntent = new Intent(Audio539218_PlaylistManager.ACTION_LOAD,
                null, context, Audio539218_PlaylistManager.class);
        loadPlaylistIntent.putExtra(Audio539218_PlaylistManager.EXTRA_FILENAME,
                filename);
        loadPlaylistIntent.putExtra(Audio539218_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return loadPlaylistIntent;
    }

    /**
     * Reads the status from the field, so each caller calls setStatus first. Filename and ID are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        // Report the error with the current status.

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() +
                "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
