package com.lannetra.AWholeNewWorld;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound, one
 * intent at a time. The track's audio (an asset from the playlist's asset folder, or a remote file
 * fetched from its URL) is copied into the shared storage folder for that kind of sound, added to
 * the media store marked as that kind, and set as the default of its type. The result is reported
 * through a local broadcast: RINGTONE_SET, or ERROR when any step fails.
 *
 * Extras:
 *     AUDIO_ITEM = the AudioItem to set
 *     AUDIO_FOLDER = the playlist's asset folder (null or empty: the asset's name alone)
 *     RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE (default), TYPE_NOTIFICATION or TYPE_ALARM
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    private static final String PREFIX = "com.exampledev.AWholeNewWorld.SetRingtoneService.";

    // extra constants
    public static final String
            EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    // broadcast constants
    public static final String
            BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET",
            BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String result = BROADCAST_ERROR;
        try {
            final File file = copyAudio(item, folder, type);
            final Uri uri = addToMediaStore(file, item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Could not set " + item.uri + " as sound of type " + type, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copies the track's audio into the shared folder for the type and returns the new file. An
     * asset keeps its file name, a remote file takes the last segment of its URL.
     */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        final String name = item.isAsset() ? item.uri : Uri.parse(item.uri).getLastPathSegment();
        final File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        final File file = new File(dir, name);
        try (InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * Adds the file to the media store as a sound of the given type only, replacing an earlier
     * entry for the same file, and returns its content URI.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        final String path = file.getAbsolutePath();
        final String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        final ContentResolver resolver = getContentResolver();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(table, values);
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
