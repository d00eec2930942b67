/*
 * On the IntentService's worker thread, loads a saved cache file into AudioCacheService and
 * replies with an action ending in the result word.
 */
package com.lannetra.AWholeNewWorld;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files folder, puts its map into
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // A missing file leaves the service's map for this name unchanged.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        FileDownloader.reply(this, "com.example.AWholeNewWorld.AudioCacheLoader.broadcast." + result, intent);
    }
}
