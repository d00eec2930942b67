/*
 * Drives Audio539337 through Robolectric with a real AudioService, whose binder is registered so
 * the screen's bindService reaches that one instance. run() routes the screen's service starts,
 * sending AudioService commands to that instance and queuing the rest in started. This file also
 * declares DeviceDialogs, the Activity shadow both test classes install, so managed dialogs are
 * prepared and saved the way the framework does it. Each test opens the screen itself, and a test
 * starts an HTTP server on the fixed loopback ports only when it needs one, retrying the bind
 * through bound(). Track-info tests poll in real time while the fetch runs in the background, then
 * show its result by running the main looper.
 */
package com.lannetra.AWholeNewWorld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Audio539337 opened from its launcher entry; AudioService bound and run as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio539337Test.DeviceDialogs.class)
public class Audio539337Test {

    /**
     * Robolectric's Activity keeps the screen's managed dialogs in a map of its own: it prepares a
     * dialog only when it creates it, and saves none for a recreation. A device's does both.
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        /**
         * The Activity instance this shadow is attached to; the reflector calls run against it.
         */
        @RealObject
        private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, real).showDialog(id, args);
        }

        /**
         * Removal goes through the framework's record too, so the dialogs it tracks and the ones
         * removed stay in step.
         */
        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * The screen's asset folder; the metadata test opens morning.ogg under it to learn the file's
     * offset within the assets.
     */
    private static final String FOLDER = "Audio539337/playlist_980404_799988_539337";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio539337> controller;
    private Audio539337 screen;
    /** Started services other than AudioService, in order. */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The host's part: every data source is a 10 s track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // One service per test, kept across reopen() and recreate(), so modes and playlist changes
        // made in one screen are visible to the next.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Null when a test fails before open(), in which case there is nothing to destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio539337.class);
        // setup() takes the new instance through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(Audio539337.class, launcher).setup();
        screen = controller.get();
        // Routes the services started while opening, so the screen has its bound service before
        // any test acts.
        run();
    }

    /** Hands the screen's started services on: AudioService's to the service, the rest kept. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Pulls started services until none are left, idling after each, because a command can
        // post work that starts another.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        // 1600 pixels tall, so all four rows get view holders.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * tap takes a row position, while click further down takes a view id.
     */
    private void tap(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    private String row(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsRowsAndNoTrack() {
        open();
        assertEquals("Music", screen.getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Morning", row(0, R.id.title));
        // Row 3 is the live stream row, which later tests treat differently from the asset rows.
        assertEquals("The stand-in server's live stream", row(3, R.id.description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Opening starts no service other than AudioService.
        assertTrue(started.isEmpty());
    }

    @Test
    public void tapARowPlaysIt() {
        open();
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        // The seek bar counts milliseconds of the 10 s track.
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", row(1, R.id.now_playing));
        assertEquals(View.GONE, list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.now_playing).getVisibility());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int id) {
        menu().performIdentifierAction(id, 0);
        run();
    }

    @Test
    public void controlsPausePlayMoveSeekAndStop() {
        open();
        // Row 0 is Morning; next moves to Evening and prev back to Morning.
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", row(0, R.id.now_playing));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("Playing", row(1, R.id.now_playing));
        click(R.id.prev);
        assertEquals("Morning", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with progress 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run();
        // A 100 ms tolerance allows for the player's clock moving after the seek.
        assertEquals(4000, service.getCurrentPosition(), 100);
        assertEquals("0:04", text(R.id.time_current));

        choose(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        // Stopping also returns the seek bar to zero.
        assertEquals(0, seekBar.getProgress());
    }

    /** Whether a mode indicator has the active tint, the one the play button has. */
    private boolean active(int indicator) {
        // Active means the same color filter as the play button, as the shuffle and repeat tests
        // expect.
        return ((ImageView) screen.findViewById(indicator)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    private int repeatIcon() {
        // The resource the drawable was built from, which tells the repeat-one icon from the
        // repeat-all icon.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private boolean checked(int id) {
        // Rebuilds the support toolbar menu, and run() lets the screen set the checked states
        // before the item is read.
        screen.supportInvalidateOptionsMenu();
        run();
        return menu().findItem(id).isChecked();
    }

    private void recreate() {
        // Keeps saved instance state, while reopen() below starts from nothing but the stored
        // preferences.
        controller.recreate();
        screen = controller.get();
        run();
    }

    private void reopen() {
        controller.pause().stop().destroy();
        open();
    }

    @Test
    public void shuffleAndRepeatCycleAreStoredAndComeBack() {
        open();
        assertFalse(active(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertTrue(active(R.id.indicator_repeat));

        reopen();
        assertTrue(active(R.id.indicator_shuffle));
        assertTrue(active(R.id.indicator_repeat));
        // The reopened screen applies the stored repeat mode to the same service instance on its
        // own.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", getTextOfLatestToast());
        assertFalse(active(R.id.indicator_repeat));

        // Menu choices change the same stored modes the indicators do.
        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_single);
        assertFalse(active(R.id.indicator_shuffle));
        assertTrue(checked(R.id.repeat_mode_single));
        reopen();
        assertFalse(active(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        // The reopened screen sends the one-track mode to the service.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndHasNoRefresh() {
        open();
        // This screen's menu has no refresh item at all.
        assertNull(menu().findItem(R.id.refresh));
        choose(R.id.share);
        assertEquals("Listening to A Whole New World", shared());
        tap(2);
        choose(R.id.share);
        // Row 2 is a linked file, so the link is part of the share.
        assertEquals("Listening to Episode 1 http://127.0.0.1:18080/files/episode-1.ogg", shared());
        click(R.id.prev);
        choose(R.id.stop);
        choose(R.id.share);
        // After moving back to Evening and stopping, the share names only the title.
        assertEquals("Listening to Evening", shared());
        choose(R.id.goto_current_track);
        assertEquals("There is no current track", getTextOfLatestToast());
    }

    /** Long-presses a row: the entries of the context menu it shows, which a choice closes. */
    private List<MenuItem> contextMenu(int position) {
        // The long press is followed by run() rather than a bare idle, so any service it starts is
        // routed too.
        assertTrue(list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
        run();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            items.add((MenuItem) entries.getAdapter().getItem(i));
        }
        // Closed before returning, so the next dialog lookup finds what the choice opens.
        ShadowDialog.getLatestDialog().dismiss();
        return items;
    }

    /** Picks the context menu's entry with this title. */
    private void pick(int position, String title) {
        for (MenuItem item : contextMenu(position)) {
            if (item.getTitle().toString().equals(title)) {
                // The return value is not checked here; run() routes any service the choice
                // started.
                screen.onContextItemSelected(item);
                run();
                return;
            }
        }
        // The message says only that the title was missing, not which titles were offered.
        throw new AssertionError(title + " not offered");
    }

    /** Runs the main looper until the track-info dialog shows, and returns it. */
    private Dialog infoDialog() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, until the latest dialog is a support
        // AlertDialog that is showing. Calling run() on each pass also routes any service started
        // in the meantime.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            run();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null for a hidden field, so hidden and empty are told apart.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The playlist names fixed loopback ports, which another run on this machine may hold for a while. */
    private static <T> T bound(Callable<T> server) throws Exception {
        // Retries only BindException, every 100 ms. The 301st failure is rethrown, after about 30
        // s, and any other exception passes straight out.
        for (int i = 0; ; i++) {
            try {
                return server.call();
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void contextMenuOffersItsEntriesAndSharesTheRow() {
        open();
        List<String> titles = new ArrayList<>();
        for (MenuItem item : contextMenu(0)) {
            titles.add(item.getTitle().toString());
        }
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles);
        pick(2, "Share");
        assertEquals("Listening to Episode 1 http://127.0.0.1:18080/files/episode-1.ogg", shared());
        // Without telephony no ringtone is offered.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(4, contextMenu(0).size());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsCountsAndAnAssetsDetails() throws Exception {
        StandInServer server = bound(() -> new StandInServer(new File("stubs/media"), "episode-2.ogg",
                StandInServer.PODCAST_PORT, StandInServer.STREAM_PORT));
        server.start();
        // Holds one connection to the stream open, reading a byte so the stream is underway; this
        // is the single listener the stats report.
        try (InputStream listener = new URL("http://127.0.0.1:18000/;").openStream()) {
            listener.read();
            open();
            pick(3, "Track info");
            // The loading dialog shows first, while the fetch runs in the background.
            assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            Dialog dialog = infoDialog();
            assertEquals("Live radio\n\nEpisode 2", field(dialog, R.id.title_text));
            // The bitrate may be any number; the field's text is the message shown on failure.
            assertTrue(field(dialog, R.id.shoutcast_text), field(dialog, R.id.shoutcast_text).matches(
                    "Stream online\nListeners: 1 \\(1 unique\\)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: \\d+ kbps"));
            assertEquals("The stand-in server's live stream", field(dialog, R.id.description_text));
            assertNull(field(dialog, R.id.artist_text));
        } finally {
            // The server stops even when an assertion fails, so the ports are freed for later
            // runs.
            server.stop();
        }
        dialogOk();
        // The host's part: the retriever reads what morning.ogg's tags hold.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform turns an asset file descriptor into the key "asset@" plus its offset, so
        // metadata added under morning.ogg's real offset is what the retriever reads for that row.
        long offset = app.getAssets().openFd(FOLDER + "/morning.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Whole New World");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        pick(0, "Track info");
        Dialog dialog = infoDialog();
        assertEquals("Morning", field(dialog, R.id.title_text));
        assertEquals("A Whole New World", field(dialog, R.id.artist_text));
        assertEquals("Tones", field(dialog, R.id.album_text));
        assertEquals("2024", field(dialog, R.id.year_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        // The description comes from the playlist item and sits beside the tags the retriever
        // read.
        assertEquals("A rising tone", field(dialog, R.id.description_text));
    }

    private void dialogOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    @Test
    public void failedStreamIsNotAskedAgainAndLostOrMissingItemsStillAnswer() throws Exception {
        // Counts the requests that reach the stream port; it is read from the test thread while
        // the server handles requests on its own threads.
        AtomicInteger fetches = new AtomicInteger();
        // Answers every path with 404 and no body (length -1), so every stream stats fetch fails.
        HttpServer server = bound(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", StandInServer.STREAM_PORT), 0));
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            open();
            for (int i = 0; i < 2; i++) {
                pick(3, "Track info");
                Dialog dialog = infoDialog();
                assertEquals("Live radio", field(dialog, R.id.title_text));
                assertNull(field(dialog, R.id.shoutcast_text));
                // Still one after the second pass, so the failed stream is not fetched again.
                assertEquals(1, fetches.get());
                dialogOk();
            }
        } finally {
            // The failure is already remembered, so later steps do not need the server.
            server.stop(0);
        }
        // Turned at once after a third try: the new screen's loading dialog has no item left to fetch.
        screen.onContextItemSelected(contextMenu(3).get(0));
        recreate();
        // The recreated screen reports the failure as a toast instead of showing a dialog.
        assertEquals("Unable to get track info", getTextOfLatestToast());

        // A saved playlist may name an asset that this build no longer ships.
        service.getPlaylist().setItem(0, new AudioItem("gone.ogg", "Gone", "An asset that is not there", AudioItem.TrackType.ASSET));
        pick(0, "Track info");
        Dialog dialog = infoDialog();
        assertEquals("Gone", field(dialog, R.id.title_text));
        assertEquals("An asset that is not there", field(dialog, R.id.description_text));
        // With no file to read, the artist field stays hidden, while the title and description
        // still come from the item.
        assertNull(field(dialog, R.id.artist_text));
    }

    private Intent nextStarted() {
        // Routes pending starts first, then takes the oldest queued intent; it throws
        // IndexOutOfBoundsException if nothing was started.
        run();
        return started.remove(0);
    }

    private void allowWriteSettings(int mode) {
        // Sets the write settings app op for this app's uid and package, which decides whether the
        // screen has to send the user to settings first.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void soundsGoThroughBothPermissionStepsToSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_IGNORED);
        open();
        pick(0, "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to modify system settings.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The user allows it in the system's settings screen, then the storage permission.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The request code and permissions are read from the shadow's record, so they are handed
        // back exactly as the screen asked.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent intent = nextStarted();
        // Runs SetRingtoneService's work directly on the test thread, and afterwards the default
        // ringtone points somewhere.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both allowed now: straight to the service.
        pick(1, "Set as notification sound");
        intent = nextStarted();
        // Row 1 is Evening, and the extras carry its item and the notification type.
        assertEquals("Evening", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        pick(2, "Set as alarm sound");
        assertEquals(RingtoneManager.TYPE_ALARM, nextStarted().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

        // The live stream row is refused before any permission or service step.
        pick(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", getTextOfLatestToast());
        // Items are gathered while telephony is still present, so index 1 is the ringtone entry;
        // its refusal comes from the check done at selection.
        List<MenuItem> items = contextMenu(0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(items.get(1));
        assertEquals("This device has no telephony: no ringtone can be set", getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, "Set as notification sound");
        // Removing storage makes even a fully permitted choice refuse with a toast.
        assertEquals("Without external storage the notification sound cannot be set", getTextOfLatestToast());
        run();
        // None of the refused choices queued a service.
        assertTrue(started.isEmpty());
    }

    private int firstRow() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void recreationKeepsTitleModesListPositionAndInfoDialog() throws Exception {
        open();
        tap(1);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        pick(0, "Track info");
        infoDialog();
        // Back to the screen's own size, scrolled down by the user.
        RecyclerView list = screen.findViewById(R.id.recycler);
        // requestLayout lets the list lay out again in the screen's own size rather than the frame
        // list() forced, so the scroll below is real.
        list.requestLayout();
        list.scrollToPosition(3);
        run();
        int first = firstRow();
        // The list scrolled away from the first row, so keeping this position proves the restore.
        assertTrue(first > 0);

        recreate();
        assertEquals("Evening", text(R.id.track_title));
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        // The recreated list comes back to the same first fully visible row.
        assertEquals(first, firstRow());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The restored dialog belongs to the new instance, which is where DeviceDialogs' framework
        // path rebuilt it.
        assertEquals(screen, dialog.getOwnerActivity());
        assertEquals("Morning", field(dialog, R.id.title_text));
        assertEquals("A rising tone", field(dialog, R.id.description_text));
    }
}
