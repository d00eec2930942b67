package com.lannetra.AWholeNewWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio539337 opened from its launcher entry; AudioService bound and run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio539337Test {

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
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    private void open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio539337.class);
        controller = Robolectric.buildActivity(Audio539337.class, launcher).setup();
        screen = controller.get();
        run();
    }

    /** Hands the screen's started services on: AudioService's to the service, the rest kept. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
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
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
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
        assertEquals("The stand-in server's live stream", row(3, R.id.description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(started.isEmpty());
    }

    @Test
    public void tapARowPlaysIt() {
        open();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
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
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        run();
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
        assertEquals("Morning", service.getNowPlayingText());
        assertEquals("Morning", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run();
        assertEquals(4000, service.getCurrentPosition(), 100);
        assertEquals("0:04", text(R.id.time_current));

        choose(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    /** Whether a mode indicator has the active tint, the one the play button has. */
    private boolean active(int indicator) {
        return ((ImageView) screen.findViewById(indicator)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private boolean checked(int id) {
        screen.supportInvalidateOptionsMenu();
        run();
        return menu().findItem(id).isChecked();
    }

    private void reopen() {
        controller.pause().stop().destroy();
        open();
    }

    @Test
    public void shuffleAndRepeatCycleAreStoredAndComeBack() {
        open();
        assertFalse(active(R.id.indicator_shuffle));
        assertFalse(active(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertTrue(active(R.id.indicator_repeat));

        reopen();
        assertTrue(active(R.id.indicator_shuffle));
        assertTrue(active(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertFalse(active(R.id.indicator_repeat));

        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_single);
        assertFalse(active(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_single));
        reopen();
        assertFalse(active(R.id.indicator_shuffle));
        assertTrue(active(R.id.indicator_repeat));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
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
        assertNull(menu().findItem(R.id.refresh));
        choose(R.id.share);
        assertEquals("Listening to A Whole New World", shared());
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        run();
        choose(R.id.share);
        assertEquals("Listening to Episode 1 http://127.0.0.1:18080/files/episode-1.ogg", shared());
        click(R.id.prev);
        choose(R.id.stop);
        choose(R.id.share);
        assertEquals("Listening to Evening", shared());
        choose(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
