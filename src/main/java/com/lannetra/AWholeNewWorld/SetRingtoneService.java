/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent opens the source
 * stream, and saveAudio creates the media store row and copies the bytes into it. Only once a row
 * URI exists is that URI made the system default. getDirectory maps the sound type to the shared
 * folder used on both storage paths. Failures that are caught still end in the ERROR broadcast.
 */
package com.lannetra.AWholeNewWorld;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound, one
 * intent at a time. The track's audio (an asset from the playlist's asset folder, or a remote file
 * fetched from its URL) is added to the media store in the shared storage folder for that kind of
 * sound, marked as that kind, copied there and set as the default of its type. The result is
 * reported through a local broadcast: RINGTONE_SET, or ERROR when any step fails.
 *
 * Extras:
 *     AUDIO_ITEM = the AudioItem to set
 *     AUDIO_FOLDER = the playlist's asset folder (null or empty: the asset's name alone)
 *     RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE (default), TYPE_NOTIFICATION or TYPE_ALARM
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    /**
     * Prefixes every extra key and broadcast action, so they stay apart from other components'
     * names.
     */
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
        // The system may pass a null intent when it restarts the service; nothing is broadcast
        // then.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and switches only after the default has been set, so any earlier exit
        // reports failure.
        String result = BROADCAST_ERROR;
        // try-with-resources closes the source stream whether saving succeeds or throws. For
        // example, folder "songs" with asset "a.mp3" opens "songs/a.mp3", while an empty folder
        // opens "a.mp3".
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            final Uri uri = saveAudio(in, item, type);
            // A null URI means the media store gave no row; the default stays as it was and ERROR
            // is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Could not set " + item.uri + " as sound of type " + type, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Adds the audio to the media store in the shared folder for the type, marked as a sound of
     * that type only, writes it there and returns its content URI. An asset keeps its file name,
     * a remote file takes the last segment of its URL.
     */
    private Uri saveAudio(InputStream in, AudioItem item, int type) throws IOException {
        // A remote URL ending in /x/tone.ogg gives the name "tone.ogg".
        final String name = item.isAsset() ? item.uri : Uri.parse(item.uri).getLastPathSegment();
        final String directory = getDirectory(type);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The text after the last dot, lower-cased, picks the MIME type, so "Tone.MP3" looks up
        // "mp3". A name with no dot looks up the whole name, and an unknown extension stores a
        // null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // Only the flag for the requested type is true. Any other type value gets the ringtones
        // folder from getDirectory but none of these flags.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android Q the media store places the file by relative path and display name. Before
        // that, the row names an absolute path in the public folder, and that folder is created
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }

        // Inserting first yields the URI that the bytes are then written through, so the row
        // exists before its content does.
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // Copies in 8192-byte chunks until read returns -1. Only the output stream is
                // closed here; the caller closes the input.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
        return uri;
    }

    /**
     * Any type other than notification or alarm gets the ringtones folder.
     */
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
