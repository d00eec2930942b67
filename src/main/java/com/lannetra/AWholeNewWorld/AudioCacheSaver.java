/*
 * Saves a held cache map to disk from a foreground IntentService worker and replies with an action
 * ending in SAVED or ERROR; AudioCacheUpdater reuses its foreground setup.
 */
package com.lannetra.AWholeNewWorld;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Writes the map that AudioCacheService holds under FILENAME to that file in the app's files
 * folder and answers SAVED or ERROR. It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The notification id comes from the runtime class name, so a subclass such as
        // AudioCacheUpdater gets its own id.
        startForeground(getClass().getName().hashCode(),
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // No map held under the name, or any failure while writing, replies ERROR. The file on
        // disk then stays as it was, since write replaces it only by renaming a finished temp
        // file.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (Exception e) {
            // answered as ERROR
        }
        FileDownloader.reply(this, "com.example.AWholeNewWorld.AudioCacheSaver.broadcast." + result, intent);
    }
}
