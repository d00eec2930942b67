/*
 * Records one finished download in a cache file and saves it. When AudioCacheService already holds
 * a map for the file, that map is used, so its status listener hears of the change.
 */
package com.lannetra.AWholeNewWorld;

import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED records the download of KEY at PATH in the cache file AUDIO_CACHE_FILENAME:
 * in the map AudioCacheService holds under that name, else in the file's own map, and writes the
 * file. It answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.AWholeNewWorld.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.AWholeNewWorld.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A map read from the file, or a new one, is not put into AudioCacheService; only
                // the file is updated.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // Path first, then the downloaded flag, then the status, so a status listener finds
            // the entry complete; the write comes last.
            map.setPath(key, intent.getStringExtra("com.example.AWholeNewWorld.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
            result = "SAVED";
        } catch (Exception e) {
            // answered as ERROR
        }
        FileDownloader.reply(this, "com.example.AWholeNewWorld.AudioCacheUpdater.broadcast." + result, intent);
    }
}
