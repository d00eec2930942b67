/*
 * Tracks per-key cache entries for downloaded audio under the map's own lock. Every read and write
 * of items happens inside synchronized, while listener calls and file deletions run outside it.
 * Downloads are named from the key's hash inside the cache's audio folder. Only the bare file name
 * is stored, so paths are always rebuilt from getCacheDirectory. mergeFrom folds in another map,
 * keeping or deleting files as the two entries decide, and write and read turn the whole map into
 * and out of one JSON object keyed by track key.
 */
package com.lannetra.AWholeNewWorld;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries (CacheItem) of one cache file, by track key. Cached files lie in one cache
 * directory and each entry keeps its file's name there. Status changes go to statusListener; a
 * file that a merge leaves behind is deleted and the result goes to deleteListener. The map is
 * written to and read from its cache file as JSON.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Has no delete listener. Being one shared instance, any entry set on it is seen by every
     * holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Null on maps made by read or the constructor; setStatus tells it only of real changes.
     */
    StatusListener statusListener;
    /**
     * Told by mergeFrom of each file it hands off for deletion, with the key, the full path and
     * whether the delete succeeded.
     */
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * NetworkUtils.context must be set before the first call.
     */
    public static String getCacheDirectory()
    {
        return new File(NetworkUtils.context.getCacheDir(), "audio").getPath();
    }

    public static String getCachedFilePath(String name)
    {
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * The path a download of the key is written to: a name made from the key, with the
     * extension of the key's last path segment.
     */
    public String getTempPath(String key)
    {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        // An extension of more than four characters after the dot, or a segment with no dot, gives
        // no extension. A negative hashCode still prints as eight hex digits.
        String extension = dot >= 0 && segment.length() - dot <= 5 ? segment.substring(dot) : "";
        return getCachedFilePath(String.format("%08x", key.hashCode()) + extension);
    }

    /**
     * Creates the entry when it is missing. Callers hold the lock, except read, which fills a map
     * no one else has yet.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /**
     * A missing key gives CacheItem.empty() and adds no entry, unlike the setters.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isInCache(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        // Empty string when there is no entry or no file name recorded.
        return item == null || item.cachedName.length() == 0 ? "" : getCachedFilePath(item.cachedName);
    }

    public synchronized void setPath(String key, String path)
    {
        // Only the name is kept: "/any/dir/abc.mp3" is stored as "abc.mp3", and getPath rebuilds
        // it inside the cache directory.
        item(key).cachedName = new File(path).getName();
    }

    public synchronized void setDownloaded(String key, boolean value)
    {
        item(key).downloaded = value;
    }

    public synchronized void setCount(String key, int count)
    {
        item(key).count = count;
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        // The listener is called after the lock is released, and only when the status really
        // changes. Setting the same status again does nothing, though a missing key still gets an
        // entry.
        StatusListener listener;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The other map's entries replace these. A downloaded file of an entry replaced by one that
     * has none is kept for it; one replaced by another downloaded file is deleted.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock, then each entry is put under this lock one
        // at a time, so the merge as a whole is not atomic.
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem mine;
            synchronized (this) {
                // The other map's CacheItem object itself is stored, not a copy, so the changes
                // below show in both maps.
                mine = items.put(entry.getKey(), item);
            }
            // Nothing happens when the old entry was not downloaded or names the same file.
            if (mine != null && mine.downloaded && !mine.cachedName.equals(item.cachedName)) {
                // Example: old entry downloaded as "a.mp3", new one not downloaded, so the new
                // entry takes over "a.mp3" as downloaded. If the new one is downloaded as "b.mp3"
                // instead, "a.mp3" is handed to a FileDeleteTask.
                if (!item.downloaded) {
                    item.downloaded = true;
                    item.cachedName = mine.cachedName;
                } else {
                    final String key = entry.getKey();
                    final String path = getCachedFilePath(mine.cachedName);
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result)
                        {
                            if (deleteListener != null) {
                                deleteListener.onDeleteResult(key, path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    public void write(File file) throws IOException
    {
        JSONObject json = new JSONObject();
        try {
            // Only building the JSON holds the lock; the disk writes below run without it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("status", item.status.name())
                            .put("downloaded", item.downloaded)
                            .put("name", item.cachedName)
                            .put("count", item.count));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Written to a .tmp file beside the target and renamed over it, so a failure part way
        // through leaves the old file whole.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    public static AudioCacheMap read(File file) throws IOException, JSONException
    {
        // The whole file is read at once, with its length cast to int.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // The loaded map has no listeners; a caller that wants them sets them on it.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every entry needs all four fields. A missing one throws JSONException, and an
            // unknown status name makes valueOf throw IllegalArgumentException.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.cachedName = entry.getString("name");
            item.count = entry.getInt("count");
        }
        return map;
    }
}
