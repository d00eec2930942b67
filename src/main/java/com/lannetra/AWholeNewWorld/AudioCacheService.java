/*
 * Keeps a cache map of downloaded audio items for the selected cache file and coordinates the
 * helper services that download, save, load, update and delete its entries. Requests arrive as
 * start intents or as direct calls from bound clients, and each one launches FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater or a FileDeleteTask. The helpers report
 * back through local broadcasts to the four inner receivers, which update the map and re-broadcast
 * the outcome. The live map is cacheMap, named by currentFile, and a static registry keyed by file
 * name holds maps beyond any one service instance. Every status change marks the map dirty, and a
 * count of active downloads keeps the service in the foreground until the last one ends, when a
 * dirty map is saved.
 */
package com.lannetra.AWholeNewWorld;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio Cache Service
 *
 * This service manages the audio cache, including downloading of audio files,
 * monitoring the status of all cached, downloading and downloaded files,
 * and maintaining the cache map.
 *
 * It will automatically save the cache map to its file when it is done
 * downloading the last file, and when it is destroyed.
 *
 * It will not save the cache map to its file then if there are no changes to save.
 * The previously saved file will be kept intact in that case.
 *
 * Intent Actions:
 * <action android:name="com.example.AWholeNewWorld.AudioCache.action.START" />
 *         Start service.
 * <action android:name="com.example.AWholeNewWorld.AudioCache.action.SAVE_CACHE" />
 *         Save cache map only.
 *         Optional extra parameter:
 *             com.example.AWholeNewWorld.extra.FILENAME = cache map filename (if not specified,
 *                                                         then the current cache file
 *                                                         will be used)
 *             com.example.AWholeNewWorld.extra.ONLY_IF_CHANGED = false (default), or
 *                                                                true (only save map if
 *                                                                any changes were made,
 *                                                                valid for this alone)
 * <action android:name="com.example.AWholeNewWorld.AudioCache.action.LOAD_CACHE" />
 *         Load cache map only.
 *         Optional extra parameter:
 *             com.example.AWholeNewWorld.extra.FILENAME = cache map filename (if not specified,
 *                                                         then the current cache file
 *                                                         will be used)
 * <action android:name="com.example.AWholeNewWorld.AudioCache.action.SET_ITEM" />
 *         Not handled.
 * <action android:name="com.exampledev.AWholeNewWorld.AudioCache.action.DOWNLOAD" />
 *         Download a file
 *         Parameters:
 *             com.exampledev.AWholeNewWorld.extra.FROM_URI = url to download
 *             com.example.AWholeNewWorld.extra.OVERWRITE = false (default, do not overwrite file)
 *                                                          or true (overwrite file if exists)
 *             com.exampledev.AWholeNewWorld.extra.AUTOPLAY = false (default) or
 *                                                         true (when done, use the
 *                                                               PendingIntent to start
 *                                                               an audio player)
 *         Optional extra parameter:
 *             com.exampledev.AWholeNewWorld.extra.AUTOPLAY_INTENT = PendingIntent
 * <action android:name="com.exampledev.AWholeNewWorld.AudioCache.action.DELETE" />
 *         Delete a cached file
 *         Parameters:
 *             com.exampledev.AWholeNewWorld.extra.FROM_URI = cache key of file to delete
 *
 * Intent Broadcasts:
 * <action android:name="com.example.AWholeNewWorld.AudioCache.broadcast.STATUS_CHANGE" />
 * <action android:name="com.example.AWholeNewWorld.AudioCache.broadcast.ERROR" />
 * <action android:name="com.example.AWholeNewWorld.AudioCache.broadcast.LOADED" />
 * <action android:name="com.example.AWholeNewWorld.AudioCache.broadcast.SAVED" />
 * <action android:name="com.example.AWholeNewWorld.AudioCache.broadcast.CANCELLED" />
 * <action android:name="com.example.AWholeNewWorld.AudioCache.broadcast.DELETED" />
 * <action android:name="com.example.AWholeNewWorld.AudioCache.broadcast.DOWNLOADING" />
 * <action android:name="com.example.AWholeNewWorld.AudioCache.broadcast.DOWNLOADED" />
 * <action android:name="com.example.AWholeNewWorld.AudioCache.broadcast.ALREADY_IN_CACHE" />
 */
public class AudioCacheService extends Service implements StatusSource
{
    /**
     * Static registry of maps keyed by cache file name, shared by every instance of the service.
     * It stays null until the first putMap, and getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> sCacheMaps = null;

    // preferences file
    public static final String
            PREFERENCES_FILE = "AudioCacheService";
    /**
     * Prefix of the preference key that records a cache file as not found. For the file
     * "cache.dat" the key is "notfound_cache.dat". loadAndMerge skips any file that has this key
     * set to true.
     */
    public static final String
            PREF_NOTFOUND = "notfound_";


    // action constants
    public static final String
            ACTION_START =
                "com.example.AWholeNewWorld.AudioCache.action.START",
            ACTION_SAVE_CACHE =
                "com.example.AWholeNewWorld.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE =
                "com.example.AWholeNewWorld.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM =
                "com.example.AWholeNewWorld.AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD =
                "com.exampledev.AWholeNewWorld.AudioCache.action.DOWNLOAD",
            ACTION_DELETE =
                "com.exampledev.AWholeNewWorld.AudioCache.action.DELETE";


    // broadcast constants
    public static final String
            BROADCAST_STATUS_CHANGE =
                "com.example.AWholeNewWorld.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_ERROR =
                "com.example.AWholeNewWorld.AudioCache.broadcast.ERROR",
            BROADCAST_SAVED =
                "com.example.AWholeNewWorld.AudioCache.broadcast.SAVED",
            BROADCAST_LOADED =
                "com.example.AWholeNewWorld.AudioCache.broadcast.LOADED",
            BROADCAST_CANCELLED =
                "com.example.AWholeNewWorld.AudioCache.broadcast.CANCELLED",
            BROADCAST_DOWNLOADING =
                "com.example.AWholeNewWorld.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED =
                "com.example.AWholeNewWorld.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_DELETED =
                "com.example.AWholeNewWorld.AudioCache.broadcast.DELETED";

    /**
     * Sent when a download request finds the key already cached with its file on disk. No helper
     * service is started in that case.
     */
    public static final String
            BROADCAST_ALREADY_IN_CACHE =
                "com.example.AWholeNewWorld.AudioCache.broadcast.ALREADY_IN_CACHE";


    // extra constants
    public static final String
            EXTRA_FROM_URI =
                "com.exampledev.AWholeNewWorld.extra.FROM_URI",
            EXTRA_TO_PATH =
                "com.example.AWholeNewWorld.extra.TO_PATH",
            EXTRA_STATUS =
                "com.example.AWholeNewWorld.extra.STATUS",
            EXTRA_ERROR_MESSAGE =
                "com.example.AWholeNewWorld.extra.ERROR_MESSAGE",
            EXTRA_OVERWRITE =
                "com.example.AWholeNewWorld.extra.OVERWRITE",
            EXTRA_ONLY_IF_CHANGED =
                "com.example.AWholeNewWorld.extra.ONLY_IF_CHANGED",
            EXTRA_FILE =
                "com.example.AWholeNewWorld.extra.FILE",
            EXTRA_FILENAME =
                "com.example.AWholeNewWorld.extra.FILENAME",
            EXTRA_MERGE_AND_DELETE =
                "com.example.AWholeNewWorld.extra.MERGE_AND_DELETE",
            EXTRA_AUTOPLAY =
                "com.exampledev.AWholeNewWorld.extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT =
                "com.exampledev.AWholeNewWorld.extra.AUTOPLAY_INTENT",
            EXTRA_TIMESTAMP =
                "com.example.AWholeNewWorld.extra.TIMESTAMP";



    /**
     * Set in onCreate before any receiver is registered. Every broadcast here is a
     * LocalBroadcastManager broadcast, so only receivers registered with it in this process see
     * it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Stamped by mapStatusListener and after a load or merge. It starts at 0, so hasChanges is
     * false until the first change.
     */
    private long lastChangeTime;
    /**
     * Only a SAVED result from the saver advances this. A cancelled or failed save leaves it as it
     * was.
     */
    private long lastSaveTime;
    /**
     * Each receiver field is null while it is unregistered. onCreate registers only a null
     * receiver and onDestroy nulls each one it unregisters, so no receiver is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * An empty name means no cache file is selected. startSaver ignores empty names, so
     * saveIfChanged does nothing until selectFile has set a file.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save under the same name,
     * and only a saver result carrying this name clears it.
     */
    private String savingFile;
    /**
     * Name of the plain load in flight, or empty. It guards startLoader in the same way, and the
     * loader receiver compares results against it.
     */
    private String loadingFile;
    /**
     * A load to run once the current save ends. Every saver result starts it and clears it, and
     * startLoader clears it when it loads that same file directly.
     */
    private String pendingLoad = "";
    /**
     * The counter rises on every startDownload call whose key is not already pending. It falls on
     * each final DOWNLOADED, CANCELLED or ERROR result that is counted, and when that call starts
     * no download. It is clamped at zero, and reaching zero saves the map once and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener statusCallback;

    // set of urls currently being downloaded
    private Set<String> pendingDownloads;

    /**
     * Obtained in onCreate and used to create the channel and to post progress updates to the
     * foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused, so progress updates change the same notification that
     * startForeground posted.
     */
    private NotificationCompat.Builder notificationBuilder;

    public AudioCacheService()
    {
        super();
    }

    /**
     * Given to every map the service creates or takes over. It turns the map's delete results into
     * a DELETED broadcast or an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result)
        {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initializer runs before onCreate, which replaces the map if it is null or the
     * EMPTY sentinel. onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Attached to every map the service adopts. Stamping lastChangeTime first makes any status
     * change count as an unsaved change for hasChanges.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent otherIntent = new Intent();
            otherIntent.setAction(BROADCAST_STATUS_CHANGE);
            otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver can rebuild it with
            // CacheItem.Status.valueOf.
            otherIntent.putExtra(EXTRA_STATUS, status.name());
            otherIntent.putExtra(EXTRA_FILE, url);

            localBroadcastManager.sendBroadcast(otherIntent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(url, status);
            }
        }
    };
    

    /**
     * Order matters: the broadcast manager must exist before the receivers register with it, and
     * NetworkUtils gets its context before any download can ask about the network.
     */
    @Override
	public void onCreate()
	{
		super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.setContext(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Below that, the "audio_cache" channel id
        // passed to the builder is ignored, and on newer systems it must match the id created
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance, silent channel with no badge, lights or vibration, hidden on the
            // lock screen, because it only carries download progress.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures a fresh, writable map rather than the EMPTY sentinel. The map's status listener
        // is then attached, so changes made before a file is selected already count as unsaved.
        if (cacheMap == null ||  cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            // Downloader results. The DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR
            // actions are all handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.example.AWholeNewWorld.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.AWholeNewWorld.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.AWholeNewWorld.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.AWholeNewWorld.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.AWholeNewWorld.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AWholeNewWorld.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.AWholeNewWorld.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.AWholeNewWorld.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty string rather than null lets equals checks against
                // savingFile run safely and lets any first save through.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AWholeNewWorld.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.AWholeNewWorld.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.AWholeNewWorld.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.AWholeNewWorld.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise for loadingFile, so the first startLoader is never blocked.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Results from AudioCacheUpdater, which records a finished download in a cache file
            // other than the current one.
            IntentFilter filter = new IntentFilter("com.example.AWholeNewWorld.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.AWholeNewWorld.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.AWholeNewWorld.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
	 * START_NOT_STICKY means the system does not recreate the service to redeliver after it is
	 * killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

        if (action.equals(ACTION_START)) {

            ;   // nothing to do

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            String path = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty FILENAME falls back to the current file. If both are empty, path
            // stays empty or null and startSaver ignores it.
            if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                path = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            boolean save = true;
            // With ONLY_IF_CHANGED the save is skipped unless a change is newer than the last
            // confirmed save. Otherwise queueSave always runs.
            if (onlyIfChanged) {
                save = hasChanges();
            }

            if (save) {
                queueSave(path);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            String path = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. startLoader ignores an empty name and a file that is
            // already loading.
            if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                path = currentFile;
            }

            startLoader(path);

        } else if (action.equals(ACTION_SET_ITEM)) {

            ; // nothing to do

        } else if (action.equals(ACTION_DOWNLOAD)) {

            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent is optional. A null is simply not forwarded to the downloader.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {

            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(url);

        }
		
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
        // Each bind gets a new ServiceBinder built around this service, through which bound
        // clients call the public methods directly.
        return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

    /**
     * Receivers are unregistered first, so no helper result arrives during teardown. saveIfChanged
     * must run while cacheMap is still set, because startSaver skips a null map.
     */
    @Override
	public void onDestroy()
	{
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // The map may still be held in the static registry, so its listeners are detached to
            // stop it calling back into the destroyed service.
            cacheMap.statusListener = null; // stop listening
            cacheMap.deleteListener = null; // stop listening
        }

        cacheMap = null;

		super.onDestroy();
	}


    /**
     * Saves only under currentFile and only when hasChanges is true. With no selected file,
     * startSaver drops the request.
     */
    private void saveIfChanged()
    {
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves under the given name whether or not anything changed, subject only to startSaver's
     * guards.
     */
    private void queueSave(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Example: two saves of "a" in a row start one saver, since the second finds savingFile equal
     * to "a". A save of "b" still starts while "a" is in flight and takes over savingFile, so a
     * later result for "a" is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        // (if saving already in progress for this file, do nothing)
        if (filename != null && filename.length() > 0 &&
                map != null && !filename.equals(savingFile)) {

            // start up a cache saver
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map goes into the static registry before the saver starts, so it is already
            // registered under this name when the saver runs. The intent itself carries only the
            // name and a time.
            putMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The time is taken before the saver starts, and the SAVED result brings it back, so a
            // change made while the save runs stays newer than lastSaveTime.
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            savingFile = filename;

            // ContextCompat uses startForegroundService on API 26 and later and startService below
            // that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A plain started service, not a foreground one. Its result comes back to
     * AudioCacheLoaderReceiver, which clears loadingFile.
     */
    final void startLoader(String filename)
    {
        // (if loading already in progress for this file, do nothing)
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;

            startService(intent);
            // Clearing pendingLoad here keeps the saver receivers from launching the same load a
            // second time after the save ends.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * A null map removes the name's entry and an empty name is ignored. The registry is created on
     * first use.
     */
    public static void putMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps != null) {
                if (map != null) {
                    sCacheMaps.put(filename, map);
                } else {
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or for an unknown name.
     */
    public static AudioCacheMap getMap(String filename)
    {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (sCacheMaps != null) {
                map = sCacheMaps.get(filename);
            }
        }

        return map;
    }


    /**
     * Merges another cache file into the current map. A file already marked not found is skipped,
     * and so is the current file. The loader's LOADED result with MERGE_AND_DELETE does the merge,
     * deletes the file and marks it not found, so a file that is merged is not merged again.
     */
    public final void loadAndMerge(String path)
    {
        if (path.length() > 0) {
            boolean notfound = false;

            // see if the file has previously been marked as 'not found'
            if (path.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A path with no recorded key reads as false, so an unknown file is loaded.
                    notfound = prefs.getBoolean(PREF_NOTFOUND + path, false);
                }
            }

            // if not marked as 'not found', load and merge map
            if (!notfound && !path.equals(currentFile)) {
                // start loader
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, path);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }


    /**
     * Makes file the current cache. If the registry has no map for it, a fresh empty map is
     * registered and a load is started. When that LOADED result arrives for the still-current
     * file, switchTo runs again with merge set. If the loader has registered another map under the
     * name, the placeholder's entries, including changes made during the load, are merged into it.
     */
    private void switchTo(String file, boolean merge)
    {
        AudioCacheMap map = getMap(file);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            putMap(file, cacheMap);
            startLoader(file);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // Only a different map object is merged. Merging a map into itself would be pointless,
            // and merge is false when the old map belongs to another file.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, so getMap and startLoader above still saw the previous currentFile.
        currentFile = file;
    }

    /**
     * Selecting the current file does nothing. Example: going from "a" to "b" registers and saves
     * the map of "a", then switches with no merge, so the items of "a" stay with "a". Items
     * gathered before any file was chosen are merged into the chosen file's map only if the
     * registry already holds that map. Otherwise a fresh map replaces them.
     */
    public final void selectFile(String filename)
    {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putMap(currentFile, cacheMap);
                    queueSave(currentFile);
                    switchTo(filename, false);
                } else {
                    switchTo(filename, true);
                }
            } else {
                switchTo(filename, false);
            }
        }
    }

    /**
     * Example: a change at 1000 ms followed by a save begun at 1500 ms and confirmed gives false. A
     * further change at 1600 ms, even before that confirmation, gives true again. A CANCELLED or
     * ERROR save leaves lastSaveTime alone, so the next saveIfChanged tries again.
     */
    private boolean hasChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }


    /**
     * The set is created on first use, and adding a key already present changes nothing.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A null key, or a set that is currently null, counts as not pending.
     */
    final boolean isPending(String key)
    {
        if (pendingDownloads != null && key != null && pendingDownloads.contains(key)) {
            return true;
        }
        return false;
    }


    /**
     * A plain download: no overwrite, no autoplay.
     */
    public final boolean download(String from)
    {
        return startDownload(from, false, false, null);
    }


    /**
     * Created once with the "audio_cache" channel from onCreate. Ongoing and alert-once, so
     * progress updates neither re-alert nor let the user dismiss it.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * The method returns true when the key is already pending, when the file is already cached on
     * disk, or when a download was started. It returns false when there is no map, the key is
     * empty, or there is no network. The service enters the foreground with the download
     * notification before any of these checks, and leaves it again through endDownload when no
     * download is started.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A duplicate request returns before activeDownloads is raised, so one key is never
        // counted twice while it is pending.
        if (isPending(key)) {
            return true;
        }

        NotificationCompat.Builder builder = getNotificationBuilder();
        // Clearing the text stops the file name of an earlier download from showing on the new
        // one.
        Notification notification = builder.setContentText("").build();

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && key != null && key.length() > 0) {

            // A key counts as cached only when the map says so and the file also exists. If the
            // map lists the key but the file is gone, the request falls through to a fresh
            // download.
            if (!overwrite && cacheMap.isInCache(key)) {

                String path = cacheMap.getPath(key);

                File tofile = new File(path);
                if (tofile.exists()) {

                    // READY marks a cached item that needs no download, and the status listener
                    // broadcasts the change.
                    cacheMap.setStatus(key, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(intent);
                    endDownload();
                    return true;
                }
            }

            // wait until a connection is available
            if (!NetworkUtils.isNetworkAvailable()) {
                endDownload();
                return false;
            }

            // Setting QUEUED fires the status listener, which marks the map changed and lets
            // cancelDownload act on the key from now on.
            cacheMap.setStatus(key, CacheItem.Status.QUEUED);

            File mapdir = new File(cacheMap.getCacheDirectory());
            // The cache directory must exist before the downloader writes into it. A directory
            // that already exists is left alone.
            mapdir.mkdirs();

            // hold the download in a temporary file for now
            String path = cacheMap.getTempPath(key);
            // The temporary path is stored as the item's path, and the next line reads it back for
            // the downloader.
            cacheMap.setPath(key, path);

            // we're in, let's start a background file download
            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
            intent.putExtra("com.example.AWholeNewWorld.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The current cache file name travels with the request and is echoed in the
            // downloader's broadcasts, where receivers compare it with currentFile.
            intent.putExtra("com.example.AWholeNewWorld.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader always gets OVERWRITE false. The caller's overwrite flag only decides
            // whether the cache check above is skipped.
            intent.putExtra(EXTRA_OVERWRITE, false);

            // HTML responses are listed as unacceptable for an audio download.
            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.AWholeNewWorld.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

            startService(intent);

            // The key becomes pending only after the downloader has been started, and its final
            // result removes it again.
            addPending(key);

            return true;
        }
        endDownload();
        return false;
    }

    /**
     * Gives back the count that startDownload took for a request that started no download.
     */
    private void endDownload()
    {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }


    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The count and status are not touched
     * here; the downloader's CANCELLED broadcast updates them later.
     */
    public final void cancelDownload(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0) {

            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

                Intent intent = new Intent("com.example.AWholeNewWorld.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra("com.example.AWholeNewWorld.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }


    /**
     * Returns false for a null map, an empty key, no network, or a key not in the cache. It
     * returns true once the key is found in the cache, even with an empty path.
     */
    public final boolean deleteCachedFile(String key)
    {
        if (cacheMap == null || key == null || key.length() <= 0 ||
                !NetworkUtils.isNetworkAvailable()) {
            return false;
        }

        if (cacheMap.isInCache(key)) {
            String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File tofile = new File(path);
                // An existing file is deleted on a FileDeleteTask and the item is reset in the
                // callback. A missing file needs no task, so the item is reset at once with no
                // DELETED broadcast.
                if (tofile.exists()) {
                    // The callback keeps the map, which onDestroy clears from the field.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task =
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result)
                                {
                                    if (result) {
                                        map.setDownloaded(key, false);
                                        // After a successful delete the item is marked not
                                        // downloaded and READY, so a later startDownload fetches
                                        // it again.
                                        map.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    task.execute(path);
                } else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key)
    {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isInCache(String key)
    {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    public final void setDownloaded(String key, boolean value)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    public final void setCount(String key, int count)
    {
        if (cacheMap != null) {
            cacheMap.setCount(key, count);
        }
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getPath(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * The path of a cached file name (a CacheItem's cachedName) inside the cache directory.
     */
    public final String getCachedFilePath(String name)
    {
        return AudioCacheMap.getCachedFilePath(name);
    }


    /**
     * Handles downloader broadcasts. Each result is applied only when its echoed cache file name
     * is the current file or the current map already holds the key, so results meant for another
     * cache file do not create items here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.AWholeNewWorld.extra.AUDIO_CACHE_FILENAME");
            // A null or missing file name is never current, so such results rely on the map
            // holding the key.
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));

            if ("com.example.AWholeNewWorld.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(url))) {

                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // The key is also made pending here, so its final result is counted and
                    // cleared even when the request named another cache file.
                    addPending(url);

                    Intent otherIntent = new Intent();
                    otherIntent.setAction(BROADCAST_DOWNLOADING);
                    otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    otherIntent.putExtra(EXTRA_FROM_URI, url);
                    otherIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(otherIntent);
                }
            }

            // A plain if, not else-if, follows the DOWNLOADING branch. The actions exclude each
            // other, so only one branch runs.
            if ("com.example.AWholeNewWorld.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromuri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(fromuri))) {

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The downloaded flag is set before the status change, so listeners told of
                    // DOWNLOADED already see the item as downloaded.
                    cacheMap.setDownloaded(fromuri, true);
                    cacheMap.setStatus(fromuri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay is started here for results this map handles. A PendingIntent that
                    // was already cancelled is ignored.
                    if (autoplay) {
                        PendingIntent pintent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pintent != null) {
                            try {
                                pintent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                /* */
                            }
                        }
                    }


                    // only count down the active downloads for the current file
                    // or for a pending download
                    boolean doCount = (isCurrentFile || isPending(fromuri));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromuri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromuri, toPath);

                    if (doCount) {

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is forwarded to AudioCacheUpdater so that file
                // records it too. This runs whether or not the branch above handled the key here.
                if (!isCurrentFile)
                {
                    String url = intent.getStringExtra(EXTRA_FROM_URI);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    if (filename != null && !filename.isEmpty())
                    {
                        if (url != null && !url.isEmpty()) {
                            if (path != null && !path.isEmpty()) {
                                Intent updateIntent = new Intent(
                                        "com.example.AWholeNewWorld.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                // forward the intent extras to the updater
                                if (intent != null) {
                                    // All of the downloader's extras are copied, including the
                                    // autoplay flag and PendingIntent, and then the name, key and
                                    // path are set explicitly.
                                    updateIntent.putExtras(intent.getExtras());
                                }
                                // set the cache filename, key and path
                                updateIntent.putExtra("com.example.AWholeNewWorld.extra.AUDIO_CACHE_FILENAME", filename);
                                updateIntent.putExtra("com.example.AWholeNewWorld.extra.KEY", url);
                                updateIntent.putExtra("com.example.AWholeNewWorld.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }

            } else if ("com.example.AWholeNewWorld.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromuri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(fromuri))) {

                    // A missing extra reads as 0, giving an empty progress bar.
                    long progress = intent.getLongExtra("com.example.AWholeNewWorld.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.AWholeNewWorld.extra.TOTAL_BYTES", 0);

                    String displayName = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        // The file name is cut after the last slash, else after the last
                        // backslash. Example: "/files/audio/ch1.mp3" shows as "ch1.mp3". A path
                        // with neither is shown whole.
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            ++separator;
                            displayName = toPath.substring(separator);
                        } else {
                            displayName = toPath;
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification =
                            builder.setContentText(displayName).
                            setProgress((int)total, (int)progress, false).
                            build();
                    // Posting under the same id as startForeground updates the existing foreground
                    // notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.example.AWholeNewWorld.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromuri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(fromuri))) {

                    // Status changes for any handled key, but the count falls only for the current
                    // file or a pending key.
                    cacheMap.setStatus(fromuri, CacheItem.Status.CANCELLED);

                    if (isCurrentFile || isPending(fromuri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromuri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.example.AWholeNewWorld.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromuri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(fromuri))) {

                    cacheMap.setStatus(fromuri, CacheItem.Status.ERROR);

                    // A message from the downloader is re-broadcast with the ERROR action. Without
                    // one, broadcastError sends an empty file extra.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent otherIntent = new Intent();
                        otherIntent.setAction(BROADCAST_ERROR);
                        otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        otherIntent.putExtra(EXTRA_FILE, message);
                        localBroadcastManager.sendBroadcast(otherIntent);
                    } else {
                        broadcastError();
                    }

                    // Same counting rule as for cancellation: the pending entry is removed and the
                    // count drops, and reaching zero saves a dirty map and leaves the foreground.
                    if (isCurrentFile || isPending(fromuri))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromuri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles loader results. Plain loads apply only to the current file. Merge loads fold another
     * file into the current map and then retire that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.AWholeNewWorld.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A result without a file name cannot be matched to anything, so it is dropped.
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                    boolean success = false;
                    // A merge applies only to a file other than the current one whose loaded map
                    // is in the registry. Otherwise nothing changes and no LOADED is sent.
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFile)) {

                        AudioCacheMap map = AudioCacheService.getMap(filename);
                        if (map != null) {
                            if (map != null) {
                                // take over the loaded map and merge this service's map into it
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = mapStatusListener;

                                // The loaded map becomes the live map with the service's entries
                                // merged into it. It is then registered under currentFile, the
                                // file the merged result belongs to.
                                if (map != cacheMap) {
                                    if (cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = map;
                                // store the merged map under the current file
                                AudioCacheService.putMap(currentFile, cacheMap);
                            }

                            // delete the merged file
                            File mergedFile = getFileStreamPath(filename);
                            String path = mergedFile.getAbsolutePath();
                            if (mergedFile.exists()) {
                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) { /* */ }
                                        });
                                deleteTask.execute(path);
                            }
                            // mark the merged file as 'not found' and remove it from the map cache
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0) {
                                if (sCacheMaps != null) {
                                    sCacheMaps.remove(filename);
                                }
                            }

                            success = true;
                        }
                    }

                    if (success) {
                        // The merge counts as a change, so the next saveIfChanged writes the
                        // merged map to the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }

                } else {

                    // A plain load whose file is no longer current is ignored and left as it is.
                    if (filename.equals(currentFile)) {
                        switchTo(filename, true);

                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }

                        // The load counts as a change, so the next saveIfChanged writes the map
                        // back even if no item changes.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }

            } else if ("com.example.AWholeNewWorld.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported as cancelled, and clearing loadingFile lets
                // the same file be loaded again.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }

            } else if ("com.example.AWholeNewWorld.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that is missing is marked not found, so loadAndMerge stops asking
                // for it. A missing plain load is reported as an error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // mark filename as not found
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }

            } else if ("com.example.AWholeNewWorld.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge loads are silent. Only the plain load in flight broadcasts an
                // error.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
                        filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results. Only a result for the name in savingFile is used. Each of the three
     * outcomes clears savingFile and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.AWholeNewWorld.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {

                    // This is the time the save began, which the saver sends back, so a change made
                    // while it ran still counts.
                    lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, lastSaveTime);

                    Intent otherIntent = new Intent();
                    otherIntent.setAction(BROADCAST_SAVED);
                    otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    otherIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(otherIntent);

                    savingFile = "";
                    // pendingLoad is started only after savingFile is cleared, so the loader runs
                    // once this save has ended.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }

            } else if ("com.example.AWholeNewWorld.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }

            } else if ("com.example.AWholeNewWorld.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. A pending
     * key is removed and counted down here. SAVED also broadcasts DOWNLOADED, while CANCELLED and
     * ERROR broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.AWholeNewWorld.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromuri = intent.getStringExtra("com.example.AWholeNewWorld.extra.KEY");
                if (fromuri == null || fromuri.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.example.AWholeNewWorld.extra.PATH");

                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The autoplay extras reach here only if the updater's result carries the extras
                // that FileDownloaderReceiver copied into its request.
                if (autoplay) {
                    PendingIntent pintent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pintent != null) {
                        try {
                            pintent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            /* ignore */
                        }
                    }
                }

                // A key no longer pending was already counted when the downloader's DOWNLOADED
                // arrived, so only the broadcast is repeated.
                if (isPending(fromuri))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromuri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromuri, toPath);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    // For a key that is not pending, the count is left unchanged and only the
                    // broadcast goes out.
                    broadcastDownloaded(fromuri, toPath);
                }
            }
            else if ("com.example.AWholeNewWorld.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromuri = intent.getStringExtra("com.example.AWholeNewWorld.extra.KEY");
                if (fromuri == null || fromuri.length() <= 0) {
                    return;
                }
                if (isPending(fromuri))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromuri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.AWholeNewWorld.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromuri = intent.getStringExtra("com.example.AWholeNewWorld.extra.KEY");
                if (fromuri == null || fromuri.length() <= 0) {
                    return;
                }
                if (isPending(fromuri))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromuri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Static with an explicit context, so the receivers can call it. apply writes the flag in the
     * background, and an empty name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Local broadcast of a finished download, carrying the key and the path of the file on disk.
     */
    final void broadcastDownloaded(String fromuri, String toPath)
    {
        Intent otherIntent = new Intent();
        otherIntent.setAction(BROADCAST_DOWNLOADED);
        otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
        otherIntent.putExtra(EXTRA_FROM_URI, fromuri);
        otherIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(otherIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent otherIntent = new Intent();
        otherIntent.setAction(BROADCAST_LOADED);
        otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
        otherIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(otherIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent otherIntent = new Intent();
        otherIntent.setAction(BROADCAST_CANCELLED);
        otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
        otherIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(otherIntent);
    }

    final void broadcastDeleted(String fromuri, String toPath)
    {
        Intent otherIntent = new Intent();
        otherIntent.setAction(BROADCAST_DELETED);
        otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
        otherIntent.putExtra(EXTRA_FROM_URI, fromuri);
        otherIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(otherIntent);
    }

    /**
     * An ERROR broadcast with an empty file extra and no message, used when there is no detail to
     * pass on.
     */
    final void broadcastError()
    {
        Intent otherIntent = new Intent();
        otherIntent.setAction(BROADCAST_ERROR);
        otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
        otherIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(otherIntent);
    }

    /**
     * An ERROR broadcast with the text in EXTRA_ERROR_MESSAGE and the key in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String fromuri, String message)
    {
        Intent otherIntent = new Intent();
        otherIntent.setAction(BROADCAST_ERROR);
        otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
        otherIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        otherIntent.putExtra(EXTRA_FILE, fromuri);
        localBroadcastManager.sendBroadcast(otherIntent);
    }

}
