/*
 * Sets a sound as the default ringtone, notification or alarm. It hands SetRingtoneService an
 * item, its asset folder and a RingtoneManager type, runs onHandleIntent on the test thread and
 * idles the main looper so the result broadcast arrives. assertSet checks the outcome from
 * outside: one success broadcast, and a default URI whose media-store row points at a file in the
 * type's public directory. That file must hold the asset's exact bytes and carry only the matching
 * flag. Assets, a remote file on a loopback server and a missing asset are covered.
 */
package com.lannetra.AWholeNewWorld;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Bytes of the shipped asset, compared with whatever file the service writes.
     */
    private byte[] sound;

    /**
     * Passed as the audio folder; items name files relative to it, for example morning.ogg.
     */
    private static final String FOLDER = "Audio539337/playlist_980404_799988_539337";

    /** Reads the shipped asset the tests set as a sound; listens for the results. */
    @Before
    public void setUp() throws IOException {
        // Read before each test so the remote server can serve the same bytes.
        try (InputStream in = app.getAssets().open(FOLDER + "/morning.ogg")) {
            sound = in.readAllBytes();
        }
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // The service is created so it has a context, but onHandleIntent is called directly, so
        // the work is done when this returns; idling then delivers the local broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The type's default is a store entry, flagged as that type only, of a file in the folder holding the sound. */
    private void assertSet(int type, String folder, String flag) throws IOException {
        // Exactly one success broadcast and no error.
        assertEquals(Collections.singletonList(SetRingtoneService.BROADCAST_RINGTONE_SET), results);
        // The default for the type must resolve to a media-store row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.DATA)));
            // For example, TYPE_ALARM must put the file directly in the external Alarms directory.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            // The stored file must match the sound byte for byte, whether it was copied from the
            // asset or downloaded.
            assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
            for (String f : new String[]{
                    AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM}) {
                // Only the column named by flag may be 1; f is the failure message, naming the
                // column that was wrong.
                assertEquals(f, f.equals(flag), cursor.getInt(cursor.getColumnIndexOrThrow(f)) == 1);
            }
        }
        // Cleared so set can be called again within the same test.
        results.clear();
    }

    @Test
    public void assetBecomesTheDefaultRingtone() throws IOException {
        set(new AudioItem("morning.ogg", "Morning", "", AudioItem.TrackType.ASSET), TYPE_RINGTONE);
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, AudioColumns.IS_RINGTONE);
    }

    @Test
    public void assetBecomesTheDefaultNotificationAndAlarm() throws IOException {
        AudioItem item = new AudioItem("morning.ogg", "Morning", "", AudioItem.TrackType.ASSET);
        set(item, TYPE_NOTIFICATION);
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, AudioColumns.IS_NOTIFICATION);
        set(item, TYPE_ALARM);
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, AudioColumns.IS_ALARM);
        // Setting the notification and alarm defaults leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
    }

    @Test
    public void remoteFileBecomesTheDefaultAlarm() throws IOException {
        // Port 0 picks a free port, and the URL below is built from it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/sound.wav", exchange -> {
            // Declares the exact length of the sound as the body.
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/sound.wav";
            set(new AudioItem(url, "Beep", "", AudioItem.TrackType.REMOTE), TYPE_ALARM);
            assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, AudioColumns.IS_ALARM);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetIsAnErrorAndChangesNoDefault() {
        set(new AudioItem("none.wav", "None", "", AudioItem.TrackType.ASSET), TYPE_RINGTONE);
        assertEquals(Collections.singletonList(SetRingtoneService.BROADCAST_ERROR), results);
        // No media-store entry is created when the asset cannot be opened.
        try (Cursor cursor = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // The ringtone default stays unset as well.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
    }
}
