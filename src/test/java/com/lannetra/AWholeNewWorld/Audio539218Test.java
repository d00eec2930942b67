/*
 * Drives Audio539218 through Robolectric as if it were opened from the launcher, with one
 * StandInServer on fixed loopback ports serving every test in the class. Each test builds a real
 * AudioService and registers its binder, so the screen's bindService reaches that same instance,
 * and then opens the screen. After every user action, run() drains the main looper and passes on
 * each started service: the playlist manager is run to completion, AudioService commands go to the
 * shared instance, and any other intent is queued in started for assertions. The RecyclerView is
 * measured and laid out by hand before rows are read, because view holders exist only after
 * layout.
 */
package com.lannetra.AWholeNewWorld;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio539218 opened from its launcher entry, with the stand-in server as the podcast host. The
 * test plays the host's part: services the screen starts are run, and MediaPlayer gets a 10 s
 * track for each data source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio539337Test.DeviceDialogs.class)
public class Audio539218Test {

    private static StandInServer server;
    private Application app;
    /**
     * One instance per test; binding and run() both lead to it, so assertions on it see exactly
     * what the screen asked of the service.
     */
    private AudioService service;
    /**
     * Replaced whenever the screen is reopened, so tearDown always destroys the latest instance.
     */
    private ActivityController<Audio539218> controller;
    private Audio539218 screen;
    /** Started intents for services other than the playlist manager and the audio service. */
    private final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The playlist names the fixed loopback ports; another test run may hold them for a while.
        for (int tries = 0; server == null; tries++) {
            try (ServerSocket a = new ServerSocket(StandInServer.PODCAST_PORT, 1, InetAddress.getLoopbackAddress());
                 ServerSocket b = new ServerSocket(StandInServer.STREAM_PORT, 1, InetAddress.getLoopbackAddress())) {
                a.setReuseAddress(true);
            } catch (BindException e) {
                // Gives up after 601 failed probes at 500 ms each, about five minutes, by
                // rethrowing the last BindException.
                if (tries > 600) throw e;
                Thread.sleep(500);
                continue;
            }
            // Built only on a pass where neither probe threw, so the continue above always skips
            // this line.
            server = new StandInServer(new File("stubs/media"), "episode-2.ogg", StandInServer.PODCAST_PORT, StandInServer.STREAM_PORT);
        }
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests, so connections the tests left on the server end here.
        server.stop();
    }

    @Before
    public void setUp() {
        // Every data source reports 10000 ms with no preparation delay, which the tests read back
        // as "0:10" total time and a seek bar maximum of 10000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for this component is answered with the binder of the service built
        // above, so no second AudioService is ever created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        screen = open();
    }

    @After
    public void tearDown() {
        // Resets the playlist manager's static current playlist so the next test's screen does not
        // start from this one.
        Audio539218_PlaylistManager.setCurrentPlaylist(null);
        controller.pause().stop().destroy();
    }

    private Audio539218 open() {
        // Uses the same action and category the launcher sends, so the screen takes its launcher
        // path.
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio539218.class.getName());
        controller = Robolectric.buildActivity(Audio539218.class, launch);
        // setup() drives create, start, postCreate, resume and visible in order, as the system
        // does.
        controller.setup();
        // The screen starts services while it opens; they must run before any test reads the list
        // or the controls.
        run();
        return controller.get();
    }

    /** Runs what the screen started, as the system would, until nothing is left. */
    private void run() {
        // Idles first so posted work, such as the service connection callback, runs before the
        // started services are read.
        shadowOf(getMainLooper()).idle();
        // After each intent the main looper is idled again, because handling one can post work
        // that starts further services; the loop stops only when none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(Audio539218_PlaylistManager.class.getName())) {
                final IntentServiceController<Audio539218_PlaylistManager> manager =
                        Robolectric.buildIntentService(Audio539218_PlaylistManager.class, intent).create().startCommand(0, 1);
                // Idling every looper runs the worker's onHandleIntent and also whatever it posts
                // back to the main thread.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
                // Its work done, the IntentService stops itself.
                manager.destroy();
            } else if (name.equals(AudioService.class.getName())) {
                // Delivered straight to the shared instance with start id 1, so it never reaches
                // Robolectric's service queue twice.
                service.onStartCommand(intent, 0, 1);
            } else {
                // Kept for assertions and never executed, so services such as SetRingtoneService
                // have no side effects here.
                started.add(intent);
            }
        }
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView rows() {
        final RecyclerView list = (RecyclerView) view(R.id.recycler);
        // A fixed 480 by 800 pixel frame. Layout makes the list bind view holders for the rows
        // that fit; without it, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String row(int position, int id) {
        // Throws NullPointerException if the position was not laid out in the frame that rows()
        // gives.
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheFeedsEpisodesAndNoTrack() {
        assertEquals("Podcast", screen.getTitle().toString());
        // The rows come from the playlist manager's run during open(), so the count confirms that
        // run() finished it.
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Welcome", row(0, R.id.title));
        assertEquals("Episode 1", row(1, R.id.title));
        assertEquals("Episode 2", row(2, R.id.title));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // With no track loaded the seek bar stays disabled and both times show zero.
        assertFalse(view(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
    }

    private void tapRow(int position) {
        // Clicks the row's item view as a tap would, then runs the service commands the tap
        // started.
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    /** The toolbar's menu, as the screen made it. */
    private Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // Flags 0 dispatch the item as a tap on the toolbar menu would, and run() then executes
        // whatever the choice started.
        menu().performIdentifierAction(id, 0);
        run();
    }

    private void tap(int id) {
        view(id).performClick();
        run();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        // The service state is already final here because tapRow's run() delivered the play
        // command.
        assertTrue(service.isPlaying());
        assertEquals("Episode 1", service.getNowPlayingText());
        assertEquals("Episode 1", text(R.id.track_title));
        // 10000 ms from the media info provider, shown as minutes and seconds.
        assertEquals("0:10", text(R.id.time_total));
        final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar counts milliseconds, so its maximum equals the track's length.
        assertEquals(10000, seekBar.getMax());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Playing", row(1, R.id.now_playing));
        assertEquals(View.VISIBLE, rows().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.now_playing).getVisibility());
        assertEquals(View.GONE, rows().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.now_playing).getVisibility());
    }

    @Test
    public void musicControlsDriveTheService() {
        tapRow(0);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("Paused", row(0, R.id.now_playing));
        tap(R.id.play);
        assertTrue(service.isPlaying());
        // Starting from row 0, next moves to Episode 1, next again to Episode 2, and prev back to
        // Episode 1.
        tap(R.id.next);
        assertEquals("Episode 1", text(R.id.track_title));
        tap(R.id.next);
        assertEquals("Episode 2", service.getNowPlayingText());
        tap(R.id.prev);
        assertEquals("Episode 1", text(R.id.track_title));
        // Advancing the main looper's clock by 3 s lets the screen's periodic position update run,
        // and the shadow player reports 3000 ms, shown as "0:03".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));
        // Calls the listener directly with fromUser true, as a drag would, so the screen seeks the
        // service to 7000 ms.
        shadowOf((SeekBar) view(R.id.seekbar)).getOnSeekBarChangeListener().onProgressChanged((SeekBar) view(R.id.seekbar), 7000, true);
        run();
        // Integer division accepts any position from 7000 to 7999 ms, allowing for clock movement
        // after the seek.
        assertEquals(7, service.getCurrentPosition() / 1000);
        assertEquals("0:07", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping resets the shown position to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    private ColorFilter tint(int id) {
        return ((ImageView) view(id)).getColorFilter();
    }

    private String prefs(String key) {
        // The preferences file the screen stores its modes in, read back as strings.
        return app.getSharedPreferences("com.exampledev.AWholeNewWorld.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAreStoredAndComeBack() {
        // Both indicators start inactive, so they share this tint, which is kept as the "off"
        // reference.
        final ColorFilter off = tint(R.id.indicator_shuffle);
        assertEquals(off, tint(R.id.indicator_repeat));
        // Shuffle toggles on and off, while repeat cycles through off, one track, all tracks and
        // back to off, each step announced by a toast.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        final ColorFilter on = tint(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(on, tint(R.id.indicator_repeat));
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));

        // A fresh instance has no saved state, so the modes shown next can come only from the
        // stored preferences.
        controller.pause().stop().destroy();
        screen = open();
        assertEquals(on, tint(R.id.indicator_shuffle));
        assertEquals(on, tint(R.id.indicator_repeat));
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        tapRow(1);
        // The stored modes reach the service only once a row is played.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(off, tint(R.id.indicator_repeat));
    }

    /** Chooses a shuffle and a repeat item of the options menu; the stored modes follow. */
    private void chooseModes(int shuffleItem, int repeatItem, String shuffle, String repeat) {
        // Each choice runs through run(), so the stored value is already written when it is read.
        menu(shuffleItem);
        menu(repeatItem);
        assertEquals(shuffle, prefs("PLAYLIST_MODE"));
        assertEquals(repeat, prefs("REPEAT_MODE"));
    }

    @Test
    public void menuShuffleAndRepeatItemsSetTheModes() {
        chooseModes(R.id.shuffle_mode_on, R.id.repeat_mode_single, "SHUFFLE", "ONE_TRACK");
        // The active tint is the one the play button carries, so both indicators match it once the
        // modes are on.
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        // Rebuilding the options menu makes the screen set the checked states again; run() lets
        // that happen before they are read.
        screen.invalidateOptionsMenu();
        run();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        chooseModes(R.id.shuffle_mode_off, R.id.repeat_mode_off, "SEQUENTIAL", "OFF");
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        // With both modes off, the two indicators share the inactive tint again.
        assertEquals(tint(R.id.indicator_repeat), tint(R.id.indicator_shuffle));
    }

    private String shared() {
        // Takes the oldest activity started by the screen, so each share must be read in the same
        // order it was made.
        final Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void optionsMenuSharesGoesToTheTrackAndRefreshes() {
        // With no track the shared text names only the app.
        menu(R.id.share);
        assertEquals("Listening to A Whole New World", shared());
        tapRow(2);
        menu(R.id.share);
        assertEquals("Listening to Episode 2 http://127.0.0.1:18080/files/episode-2.ogg", shared());
        menu(R.id.stop);
        menu(R.id.share);
        // Once playback stops, the text adds the app name in parentheses before the link.
        assertEquals("Listening to Episode 2 (A Whole New World) http://127.0.0.1:18080/files/episode-2.ogg", shared());
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        final MenuItem refresh = menu().findItem(R.id.refresh);
        // The refresh item shows an expanded action view only while a refresh is running.
        assertFalse(refresh.isActionViewExpanded());
        menu().performIdentifierAction(R.id.refresh, 0);
        // Expanded straight after the choice, because run() has not yet executed the playlist
        // manager.
        assertTrue(refresh.isActionViewExpanded());
        run();
        // The playlist manager's run collapses it again, and the list keeps its three rows.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    /** Long-presses a row and returns its context menu's items. */
    private List<MenuItem> longPress(int position) {
        // performLongClick returns true only when the long press was handled; the context menu
        // appears once the looper is idled.
        assertTrue(rows().findViewHolderForAdapterPosition(position).itemView.performLongClick());
        shadowOf(getMainLooper()).idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric shows the context menu as a framework AlertDialog whose list adapter holds
        // the MenuItems themselves.
        final ListAdapter adapter = ((android.app.AlertDialog) dialog).getListView().getAdapter();
        final List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((MenuItem) adapter.getItem(i));
        }
        // Closed so that the next latest-dialog lookup finds whatever the choice opens.
        dialog.dismiss();
        return items;
    }

    private String titles(List<MenuItem> items) {
        final StringBuilder titles = new StringBuilder();
        for (MenuItem item : items) {
            // Joins titles with ", ", which is the form the expected strings use.
            titles.append(titles.length() > 0 ? ", " : "").append(item.getTitle());
        }
        return titles.toString();
    }

    /** Chooses a context-menu item as the system hands it to the screen. */
    private void choose(List<MenuItem> items, String title) {
        for (MenuItem item : items) {
            if (item.getTitle().toString().equals(title)) {
                // Hands the item straight to the screen, which must report it handled; callers
                // run() afterwards where services are involved.
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(items));
    }

    private String info(int id) {
        final View text = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden field, so a field the screen hid is told apart from one that
        // shows empty text.
        return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null;
    }

    /** Runs the main looper while the track-info task works in the background, until its dialog shows. */
    private void awaitInfo() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s. The real sleep lets the background task
        // finish, and each idle lets its result be posted; the loop stops once the latest dialog
        // is the support AlertDialog rather than the loading ProgressDialog.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoShowsLoadingThenTheTracksDetails() throws InterruptedException {
        // For the second row only the start of the description is compared.
        final String[][] expected = {{"Welcome", "A short spoken welcome"}, {"Episode 1", "Episode 1, "}};
        for (int row = 0; row < 2; row++) {
            choose(longPress(row), "Track info");
            final Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof ProgressDialog);
            assertTrue(loading.isShowing());
            awaitInfo();
            // Showing the result closed the loading dialog.
            assertFalse(loading.isShowing());
            assertEquals(expected[row][0], info(R.id.title_text));
            assertTrue(info(R.id.description_text).startsWith(expected[row][1]));
            assertNull(info(R.id.shoutcast_text));
            assertNull(info(R.id.artist_text));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void soundsGoThroughBothPermissionStepsToTheRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With write settings ignored, the screen first has to ask for the system settings
        // permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        choose(longPress(0), "Set as notification sound");
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to modify system settings.", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The screen's settings request is recorded as an activity started for a result, with data
        // naming the app's package.
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.exampledev.AWholeNewWorld", settings.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK after permission is allowed lets the screen go on to the storage
        // permission step.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage request shows up as the system's permission activity being started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Hands back the grant the way the permission dialog would, under the request code this
        // screen uses.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        // run() queued the SetRingtoneService intent in started without running it; the extras
        // carry the row's item, its asset folder and the sound type.
        final Intent set = started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Welcome", ((AudioItem) set.getParcelableExtra("com.exampledev.AWholeNewWorld.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio539218/playlist_980404_799988_539218", set.getStringExtra("com.exampledev.AWholeNewWorld.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.exampledev.AWholeNewWorld.SetRingtoneService.RINGTONE_TYPE", 0));

        // Now granted: the alarm goes straight to the service.
        choose(longPress(1), "Set as alarm sound");
        // Nothing is asked this time, and the service intent is queued at once.
        run();
        assertEquals(RingtoneManager.TYPE_ALARM, started.remove(0).getIntExtra("com.exampledev.AWholeNewWorld.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void contextMenuOffersTheRowsActionsAndRefusesSoundsWithoutStorageOrTelephony() {
        // Storage permission is granted up front, so only the storage state and telephony checks
        // decide the outcome.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(longPress(0), "Set as alarm sound");
        // With storage removed, the choice is refused with a toast and starts nothing.
        assertEquals("Without external storage the alarm sound cannot be set", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<MenuItem> items = longPress(0);
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share", titles(items));
        // The items listed earlier still hold the ringtone entry, so choosing it after telephony
        // is switched off shows the refusal.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(items, "Set as ringtone");
        assertEquals("This device has no telephony: no ringtone can be set", ShadowToast.getTextOfLatestToast());
        // A fresh long press leaves the ringtone entry out entirely.
        assertEquals("Track info, Set as notification sound, Set as alarm sound, Share", titles(longPress(0)));
        run();
        // Every choice above was refused, so nothing was queued.
        assertTrue(started.isEmpty());
    }

    @Test
    public void contextShareSendsTheRowsText() {
        choose(longPress(1), "Share");
        // A file row shares the title, the app name and the file's link.
        assertEquals("Listening to Episode 1 (A Whole New World) http://127.0.0.1:18080/files/episode-1.ogg", shared());
        choose(longPress(0), "Share");
        // Row 0 shares only its title.
        assertEquals("Listening to Welcome", shared());
    }

    private int firstRowShown() {
        // The first row that is fully visible, read from the screen's own layout rather than the
        // frame rows() forces.
        return ((LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void recreatingKeepsTitleModesListPositionAndTheInfoDialog() throws InterruptedException {
        // The info dialog is left open so that recreation has to restore it.
        choose(longPress(0), "Track info");
        awaitInfo();
        tapRow(1);
        tap(R.id.indicator_repeat);
        final ColorFilter on = tint(R.id.indicator_repeat);
        // A short window: one row at a time.
        ((RecyclerView) view(R.id.recycler)).scrollToPosition(2);
        shadowOf(getMainLooper()).idle();
        // With the short height only row 2 fits, so it is the first fully visible row.
        assertEquals(2, firstRowShown());

        // recreate() saves instance state, destroys this instance and builds a new one from that
        // state.
        controller.recreate();
        screen = controller.get();
        run();
        assertEquals("Podcast", screen.getTitle().toString());
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals(on, tint(R.id.indicator_repeat));
        assertEquals(2, firstRowShown());
        // DeviceDialogs makes the framework save and re-show the managed info dialog, with its
        // fields filled again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Welcome", info(R.id.title_text));
        assertEquals("A short spoken welcome", info(R.id.description_text));
        // Dismissed here because the dialog belongs to the recreated instance, which tearDown then
        // destroys.
        ShadowDialog.getLatestDialog().dismiss();
    }
}
