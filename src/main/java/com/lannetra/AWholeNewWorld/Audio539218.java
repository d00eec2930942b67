/*
 * Runs one audio playlist screen: a RecyclerView of tracks above a control bar, with playback
 * handed to a bound AudioService. The playlist is either built at once from resource arrays or,
 * when expandable, loaded, expanded and saved by a playlist manager service, whose broadcasts come
 * back through PlaylistManagerReceiver and replace the local playlist. Service broadcasts drive
 * the seek bar, time labels, title and play/pause buttons through AudioServiceReceiver and
 * refreshPlayerUi. Shuffle and repeat modes are stored in shared preferences and pushed to both
 * the local and the service playlist. The service binding and the three local receivers are set up
 * in onStart and released in onStop.
 */
package com.lannetra.AWholeNewWorld;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, so taps on both the bar and the list arrive at methods in this class.
 */
public class Audio539218 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static private boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity asks the same helper whether its parent screen
     * can be reached.
     */
    static private AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();
    /**
     * -1 means not resolved yet. onCreate fills it once, and the share paths pass it to
     * AppInfo.getAppName when they need the fallback text.
     */
    int nameIndex = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material"; the answer depends only on
        // the helper and this activity.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Audio539218_activity_title);}
    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}

    @Override
    protected boolean isToolbarEnabled() {return true;}
    @Override
    protected boolean isDetailActivity() {return false;}
    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    /**
     * Holds the last swatch colour that was not -1. onToolbarSwatchReady paints the control bar
     * background with it.
     */
    private int swatchColor;

    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}

    /**
     * The list shown on screen. It stays null until onCreate builds it or a manager broadcast
     * supplies it, and it can be swapped for the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;

    /**
     * Overridden without calling super, so the base class never sees this hint.
     */
    @Override
    protected void onUserLeaveHint () {
        // intentionally does nothing
    }

    /**
     * These three receivers are non-null only between onStart and onStop. The null checks in
     * onStart keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A local broadcast manager, so the receivers only get intents sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set to null when the cache service disconnects.
     */
    private StatusSource cacheCallback;
    /**
     * Cancelled and cleared in onStop, so a finished sync never reaches a stopped screen.
     */
    private CacheSyncTask refreshTask;

    /**
     * The inflated body of the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from the moment onTrackInfoLoaded shows the info dialog until OK or cancel closes it.
     * It is saved in the bundle so the dialog contents can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields are the text and scroll position of the info dialog. They are kept in
     * fields, not only in views, so onSaveInstanceState can store them and onCreate can restore
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * These ids tie showDialog, onCreateDialog and onPrepareDialog together. One dialog shows the
     * finished info; the other is the spinner shown while it loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, and its presence on
     * restore marks a mid-load recreation in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info loader. The loading dialog's cancel handler and onDestroy cancel it;
     * onTrackInfoLoaded clears it.
     */
    LoadTask pendingTask;
    /**
     * The last stream URL whose metadata fetch came back unhandled. isNewHtml compares against it
     * so the same URL is not fetched again. Being volatile, a write from another thread is seen by
     * the next reader.
     */
    volatile String lastBadHtml;

    /**
     * Set true when the framework asks for a retained instance, and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Chooses between the manager path (load, expand, save, refresh action) and the direct build
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready. It is
     * cleared after use, and after an auto-play track is used instead.
     */
    private boolean playFirstPending;
    /**
     * The refresh menu item. It is null before the menu exists and when the refresh action is
     * removed; startRefreshAnimation then falls back to a flag.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records that the refresh animation was asked for before refreshItem existed.
     * onCreateOptionsMenu starts the animation when the flag is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast is reused so that a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast statusToast = null;

    /**
     * Placeholder colours until applyToolbarColor works them out from the toolbar theme or from a
     * swatch title colour.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound follows the connection callbacks. bindingInProgress is set whenever bindService
     * is called and is cleared only in onStop, so onStart never binds a second time while a bind
     * is pending or live.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Obtained from the binder on connect. It is not cleared on disconnect, only in onDestroy, so
     * every caller still checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Follows cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * option. All start true, and onContextItemSelected checks them again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * The phase of the time-label blink. Each blinker tick applies it and then flips it.
     */
    private boolean timeVisible = false;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private String statusText;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. Dialog
     * changes from the info loaders are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation seen in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, or -1 for none. It is used at most once: on service
     * connect or in refreshAdapter, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the chosen track. Both survive
     * the rationale dialog, the system permission prompt and the write-settings screen, and are -1
     * when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the running service, and this screen talks to the
            // service directly through it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist is reconciled, so the seek bar and title
            // first show what the service is already doing.
            refreshPlayerUi();
            // When the service is paused on this same playlist, the time label starts blinking to
            // mark the pause.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service has no tracks it takes this playlist, with auto-play off, so
                // connecting never starts sound by itself.
                if (serviceList == null || serviceList.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false); // don't automatically play when service connects
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false); // don't automatically play when service connects
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A track asked for by the intent wins over play-first. Both are cleared, so a
                // later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Shuffle and repeat buttons are redrawn from the stored modes after any reconciling.
            updateAllControls();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Once connected, the cache service selects its shared cache file and merges this
            // screen's own cache file into it, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio539218_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The callback is dropped together with the connection.
            cacheCallback = null;
        }
    };

    /**
     * Each tick toggles the current-time label. With timeVisible false the label is hidden and the
     * flag becomes true, so the next tick shows it again, giving a blink every other tick.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Builds the controls and list, restores saved dialog and refresh state, then either
        // builds the playlist from resources or asks the manager to load it. The toolbar colours
        // are applied last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539218_activity_title);

        // The control bar sits behind a ViewStub. NO_ID keeps the id that the inflated layout
        // declares, and the stub is hidden if inflation yields nothing.
        final ViewStub controlsStub = findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View controls = controlsStub.inflate();
            if (controls == null) {controlsStub.setVisibility(View.GONE);}
        }

        // Buttons are looked up only when not cached, and each listener is set only when the
        // layout has that button.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a saved bundle still holds a track being looked up. Together with
        // showingTrackInfo it forces the playlist reload below to use a max age of 0.
        boolean orientationChanged = false;

        // nameIndex is resolved once; it later selects the app name used in share texts.
        if (nameIndex == -1) {nameIndex = AppInfo.getNameIndex(this);}
        // Everything read here was written by onSaveInstanceState, and the keys must match
        // exactly.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                orientationChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is put back on screen through setTrackTitle, which also keeps
            // statusText in step.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent can name a track to auto-play. It is kept in autoPlayTrack until the service
        // or the adapter is ready.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is neither loading nor expanding, a fresh decision is made. Otherwise
        // the manager is already working, and its broadcast will deliver the playlist.
        if (!Audio539218_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539218_track_types, R.array.Audio539218_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 after a mid-dialog recreation, otherwise 24*60*60*1000 =
                // 86,400,000 ms, so a saved playlist up to one day old is reused.
                loadPlaylist((showingTrackInfo || orientationChanged) ? 0 : 24 * 60 * 60 * 1000); // reload playlist if it's older than 1 day
            } else {
                // A non-expandable playlist is built directly from four parallel resource arrays,
                // with automatic advance, the stored modes and the class name as its id;
                // expandPlaylist sets the same id.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetFolder = "Audio539218/playlist_980404_799988_539218";
                final Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio539218_track_files, R.array.Audio539218_track_titles, R.array.Audio539218_track_descriptions, R.array.Audio539218_track_types);
                tracksBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is worked out again;
            // after recreation it came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio539218_track_types, R.array.Audio539218_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation resumes, or is deferred until the
            // menu exists.
            if (Audio539218_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the theme instead of from a swatch.
        applyToolbarColor(-1);
    }

    /**
     * With -1, the theme colour is the text colour of the toolbar_theme attribute's themed
     * context; otherwise it is the given colour. The accent starts equal to it and becomes the
     * theme's inactive shade when the attribute resolves. Playback buttons, title and times get
     * themeColor; shuffle and repeat get accentColor.
     */
    private void applyToolbarColor (final int toolbarColor) {
        final int defaultColor;

        if (toolbarColor == -1) {
            defaultColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (defaultColor != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultColor));
            }
        } else {
            themeColor = toolbarColor;
        }
        accentColor = themeColor;

        final int colorPrimary = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (colorPrimary != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorPrimary), themeColor);
        }

        final ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        final TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        final ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady (final int swatchRgb, final int titleColor) {
        // -1 means no swatch was found, so only the text colours change and the bar keeps its
        // background.
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;

            final LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    private static String getEventName() {
        // Lower-cases "Audio" and adds a suffix, so it returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart(){
        super.onStart();

        // The player type is read again on every start, so a preference change takes effect when
        // the screen returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START intent both names the service and asks it to start. BIND_AUTO_CREATE creates
        // the service if it is not running; the connection then arrives in playerConnection.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            final Intent startIntent = new Intent("com.exampledev.AWholeNewWorld.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.exampledev.AWholeNewWorld.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One receiver gets the service's state, text, position, track and error broadcasts.
            // It acts only while the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.exampledev.AWholeNewWorld.broadcast.STATE_CHANGED");
            filter.addAction("com.exampledev.AWholeNewWorld.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.exampledev.AWholeNewWorld.broadcast.POSITION_CHANGED");
            filter.addAction("com.exampledev.AWholeNewWorld.broadcast.TRACK_CHANGED");
            filter.addAction("com.exampledev.AWholeNewWorld.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.AWholeNewWorld.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.exampledev.AWholeNewWorld.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The manager's loaded, not-loaded, saved, expanded and error broadcasts are routed to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called even before the service connects, so an unbound screen starts in the disabled "no
        // track" state.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // On return to a stopped screen, an expandable playlist is brought up to date. A finished
        // expansion is redone, and a saved copy is reloaded if it is older than a day.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio539218_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours in milliseconds
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list scroll position and player state are written every time the screen is paused.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, so two
        // writes to the same file are not started.
        if (playlistExpandable && !Audio539218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinds a completed connection, and a bind whose connection has not arrived yet or was
        // lost.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and refreshPlayerUi look them up again
        // after the next start.
        titleView = null;
        seekBar = null;

        // The refresh item is collapsed and the deferred flag cleared, so a stopped screen does
        // not resume the animation on its own.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The info loader is cancelled before the base teardown, and the service reference is
        // dropped so callbacks that arrive late find nothing.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is written only when present; its presence on restore is what onCreate
        // uses to detect a mid-load recreation.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is measured only while it is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and to save the result
     * to the JSON file. The current playlist handed over has the folder, modes and id but no
     * tracks from resources. The result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539218_PlaylistManager.class);

        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetFolder = "Audio539218/playlist_980404_799988_539218";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio539218_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539218_track_files);
        serviceIntent.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539218_track_titles);
        serviceIntent.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539218_track_descriptions);
        serviceIntent.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539218_track_types);

        serviceIntent.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME", "Audio539218_playlist.json");
        serviceIntent.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new playlist, then scrolls
     * to the row saved under "listIndex". A pending auto-play or play-first is then honoured only
     * if the service is stopped, or paused on a different playlist. A service that is already
     * playing is left alone, but the request is still used up.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {return;}

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539218));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" lives in this activity's own preferences, written by savePlaybackState,
            // and is separate from the mode preferences in getPrefs.
            final int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(final int position) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local selection, then asks the service to play that index with auto-play off.
     * titleView is cleared so the next title update looks up the view again. Without a service
     * reference only the local index changes; when not bound, the same intent is used to bind
     * again.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track comes from the adapter, so an index the adapter cannot resolve ends the call
        // after the local index has already been set.
        final AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                final Intent loadIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                loadIntent.putExtra("com.exampledev.AWholeNewWorld.extra.TRACK_INDEX", index);
                startService(loadIntent);

                titleView = null;

                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(loadIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * A named preference file holds the shuffle and repeat modes, apart from the activity-private
     * file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.exampledev.AWholeNewWorld.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the button, then stores it.
     * commit writes synchronously, so getRepeatMode reads the new value right away.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle turns on. The service's playlist is reshuffled
     * only when it is a different object, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.isSameInstance(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString ("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // The stored name is read with OFF as default. With preferences present the fallbacks
        // below are not reached; they apply only when getPrefs gives null.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode playlistMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved so refreshAdapter can scroll back to it.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as with an empty list, so the first row is
            // stored instead.
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        // The player state name and current index are stored only when a playlist
                        // exists; the scroll index is stored either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Keeping it also starts a
        // deferred animation that was requested before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and the menu on to the base class's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The radio item for the stored shuffle mode is checked: SEQUENTIAL maps to off, any other
        // mode to on.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleOptionItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOptionItem != null) {shuffleOptionItem.setChecked(true);}
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatOptionId = R.id.repeat_mode_off;
                // Maps each repeat mode to its submenu item; OFF and any other value keep the off
                // item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatOptionItem = repeatSubMenu.findItem(repeatOptionId);
                if (repeatOptionItem != null) {repeatOptionItem.setChecked(true);}
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position first, since expansion replaces the adapter's playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Without a service reference the item is still consumed and nothing happens.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text prefers the service's now-playing text, skipping the "no track"
            // placeholder, and appends the current item's URI when it is a web address. Otherwise
            // it describes the local current item. If both give nothing, it falls back to the app
            // name.
            case R.id.share: {
                String currentText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, trackText);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebUri()) {
                            if (currentText.length() > 0) {currentText += " ";}
                            currentText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = getListeningToText(playlist.getCurrentItem());
                }
                if (currentText.length() == 0) {
                    currentText = getString(R.string.listening_to, AppInfo.getAppName(this, nameIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices leave handled false, so the base class also sees them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices are applied only while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when there is a service reference, a local playlist, and the service's
        // playlist counts as the same playlist as the local one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the track index. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry is offered only on devices that report a phone type.
                    if (isPhoneCapable()) {
                        contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index, so -1 means the entry did not come from this playlist
        // menu and goes to the base class.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1:
                // Sound assignments first need the system write-settings grant, then storage
                // access. Each path keeps the group id as the request code that is later mapped to
                // a ringtone type.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4: {
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Shares the row's "listening to" text, or the app name text when it comes
                        // out empty. Missing item or playlist shows an error toast instead.
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String currentText = getListeningToText(audioItem);
                            if (currentText.length() == 0) {
                                currentText = getString(R.string.listening_to, AppInfo.getAppName(this, nameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Showing the loading dialog is what starts the fetch: onPrepareDialog
                        // reads pendingItem and picks a loader.
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            }
            // Downloads a remote, non-live track and plays it when done. Two PendingIntents are
            // built: one to play the track with the playlist id and manager prefix, and one to
            // reload the saved playlist. Distinct request codes from IdGenerator keep them from
            // matching earlier PendingIntents. The bound cache service is used if present;
            // otherwise a DOWNLOAD intent carries the same data.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        int nextId = IdGenerator.next();
                        final String metadataTitle = audioItem.title;
                        final Intent autoPlayIntent = new Intent("com.exampledev.AWholeNewWorld.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.exampledev.AWholeNewWorld.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.exampledev.AWholeNewWorld.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {autoPlayIntent.putExtra("com.exampledev.AWholeNewWorld.extra.PLAYLIST_ID", playlist.id);}
                        autoPlayIntent.putExtra("com.exampledev.AWholeNewWorld.extra.PLAYLIST_MANAGER_PREFIX", Audio539218_PlaylistManager.getActionPrefix());
                        if (metadataTitle != null && !metadataTitle.isEmpty()) {autoPlayIntent.putExtra("com.exampledev.AWholeNewWorld.extra.TITLE", metadataTitle);}
                        final Intent loadIntent = Audio539218_PlaylistManager.createLoadIntent(this, "Audio539218_playlist.json");
                        autoPlayIntent.putExtra("com.exampledev.AWholeNewWorld.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoPlayPendingIntent = PendingIntent.getService (this, nextId, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                final Intent serviceIntent = new Intent("com.exampledev.AWholeNewWorld.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.exampledev.AWholeNewWorld.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.exampledev.AWholeNewWorld.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.exampledev.AWholeNewWorld.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, for remote non-live tracks; the AUTOPLAY extra is false on the intent
            // path.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent("com.exampledev.AWholeNewWorld.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.exampledev.AWholeNewWorld.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.exampledev.AWholeNewWorld.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets a track's progress. The current track is also sought to 0; any track with a
            // bound cache service gets its stored count zeroed. The list redraws only when
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)  {
                            cacheService.setCount(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setCount(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached copy, through the bound service or else a DELETE intent.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent("com.exampledev.AWholeNewWorld.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.exampledev.AWholeNewWorld.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above is consumed here.
        return true;
    }

    /**
     * Remembers the request, then asks for storage access. If the user already refused once, a
     * rationale dialog comes first. With access granted, the sound is set at once and the pending
     * state is cleared.
     */
    private void checkStoragePermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio539218.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                        );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onOk, final DialogInterface.OnCancelListener onCancel) {
        // Both buttons go to the same click listener, which tells them apart by its which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The stored track index is used, not anything from the result. The pending state
                // is cleared after every result, granted or not.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package.
     * The outcome comes back in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.exampledev.AWholeNewWorld"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the pending state at once, then posts the dialog work to the handler. A live stream
     * with real metadata gets its song title and server counts; every other case shows the plain
     * title.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    // Only a live stream's metadata holds the server's counts.
                    if (metadata == null || metadata == TrackMetadata.empty() || !item.trackType.isLiveStream()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title, the text is the item title, two line separators, then
                        // the song title.
                        final String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline (streamStatus not 0 means online), current
                        // and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(final String url) {
        // False for a null URL or for the URL whose last fetch was marked unhandled.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog (final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown, and the scroll offset is read from it on save.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_LOADING_TRACK_INFO: {
                // Cancelling the spinner also cancels the running loader and clears the pending
                // item, so a late result does not open the info dialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog (final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section shows only when its text is non-empty. The title alone always shows,
        // falling back to a "no title" string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
                    if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE);}
                } else {
                    if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
                    if (artistLine != null) {artistLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
                    if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE);}
                } else {
                    if (albumHeading != null) {albumHeading.setVisibility(View.GONE);}
                    if (albumLine != null) {albumLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
                    if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE);}
                } else {
                    if (yearHeading != null) {yearHeading.setVisibility(View.GONE);}
                    if (yearLine != null) {yearLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);}
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE);}
                } else {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);}
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // Picks a loader. A live stream uses MetadataFetchTask, or gives empty metadata at
            // once when its URL was marked unhandled. A non-live asset reads the file descriptor;
            // any other non-live item uses StreamInfoTask. Each result reaches onTrackInfoLoaded.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final LoadTask.Listener listener = new LoadTask.Listener() {
                            @Override
                            public final void onLoaded(final String url, final TrackMetadata metadata, final boolean handled) {
                                // An unhandled reply marks the URL, so the next info request for
                                // it skips the fetch.
                                if (!handled) {
                                    lastBadHtml = url;
                                }
                                onTrackInfoLoaded(item, metadata);
                            }
                        };
                        final MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    final LoadTask.Listener listener = new LoadTask.Listener() {
                        @Override
                        public final void onLoaded(final String url, final TrackMetadata metadata, final boolean handled) {
                            onTrackInfoLoaded(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        final AssetFdLoadTask task = new AssetFdLoadTask(listener);
                        pendingTask = task;
                        try {
                            final String filename = item.uri;
                            final String dir = playlist.assetFolder;
                            // Joins folder and file name: folder "music" with file "a.mp3" gives
                            // "music/a.mp3"; a null or empty folder leaves "a.mp3".
                            final String audioUri = (dir == null || "".equals(dir)) ? filename : dir + "/" + filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioUri)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        onTrackInfoLoaded(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item the spinner is simply removed.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // On return from the write-settings screen, a pending request moves on to the storage
        // check if writing is now allowed; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as phone-capable; only an explicit PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and so is the
     * ringtone type on a non-phone device. Otherwise SetRingtoneService gets the item, the asset
     * folder and the type. Each refusal shows a toast naming the sound type.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {

                    final boolean live = selectedItem.trackType.isLiveStream();

                    if (live) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.exampledev.AWholeNewWorld.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.exampledev.AWholeNewWorld.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        ringtoneIntent.putExtra("com.exampledev.AWholeNewWorld.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int type) {
        // Only the three RingtoneManager types have names; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts and appends the URI for web
     * items, then wraps it in the "listening to" string. For example, title "T" with album "A" and
     * year "Y" gives "T (A, Y)". Without a title the URI alone is used.
     */
    private String getListeningToText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String album = item.album;
                final String artists = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtists = artists != null && artists.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtists || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtists) {trackTitle += ", " + artists;}
                        if (hasYear) {trackTitle += ", " + year;}
                    } else if (hasArtists) {
                        trackTitle += artists;
                        if (hasYear) {trackTitle += ", " + year;}
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if(item.isWebUri()) {
                    if (trackTitle.length() > 0) {trackTitle += " ";}
                    trackTitle += item.uri;
                }
                text = trackTitle;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();

        // Play gives the service this playlist and asks it to play the local current index, or 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.exampledev.AWholeNewWorld.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.exampledev.AWholeNewWorld.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the local selection moves and the rows redraw.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.MoveReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast with the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            switch (repeatMode) {
            case OFF: setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
            case ONE_TRACK: setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
            case ALL_TRACKS: setRepeatMode (Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            default: break;
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track
     * selected when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(final Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // Work is needed only when the service's playlist differs from the local one. A
                // service playing some unrelated playlist is left untouched.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // The service's index is kept if it still names the service's current item.
                    // Otherwise the item is searched in the loaded list, by item and then by URI,
                    // and -1 means not found.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedList.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedList.isValidIndex(trackIndex)) {
                        loadedList.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes over the service's player state before it replaces the
                // service's playlist.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so the test compares the service with
                // the previous local playlist. A service with no playlist counts as the same.
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through static state. Its modes are
                // overwritten with the stored ones, so a saved file cannot change the user's
                // choice.
                final Playlist loadedPlaylist = Audio539218_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateAllControls();
                    // A load is followed by a save, which rewrites the file with the current
                    // modes.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is built again by expansion.
                expandPlaylist();
            } else if("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but without the save, since the expand request already
                // asked the manager to save afterwards.
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio539218_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateAllControls();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if(!"com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error ends the refresh animation; save and load errors change
                // nothing here.
                final String statusString = intent.getStringExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.exampledev.AWholeNewWorld.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.exampledev.AWholeNewWorld.extra.STATE");
                intent.getIntExtra("com.exampledev.AWholeNewWorld.extra.PLAYER_TYPE", 0);
                final AudioService.State audioState = AudioService.State.valueOf(stateString);
                switch (audioState) {
                    // Stopped resets the bar, time and buttons and stops blinking. It also blanks
                    // the title, unless the title already shows the "no track" text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startBlinkingTime();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button before any position
                    // arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinkingTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinkingTime();
                        break;
                    }
                    // Pause starts the time-label blink; the other states stop it through
                    // startBlinkingTime.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows redraw after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.exampledev.AWholeNewWorld.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates reach the bar only while a seek bar is cached.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.exampledev.AWholeNewWorld.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.exampledev.AWholeNewWorld.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.exampledev.AWholeNewWorld.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped and the title shows
                // something else, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.exampledev.AWholeNewWorld.broadcast.TRACK_CHANGED".equals(action)
                    && "com.exampledev.AWholeNewWorld.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                final String message = intent.getStringExtra("com.exampledev.AWholeNewWorld.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Gets the ringtone service's result broadcasts, which are registered in onStart.
            final String action = intent.getAction();
            if (!"com.exampledev.AWholeNewWorld.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.exampledev.AWholeNewWorld.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * With the menu ready, the refresh item's action view is expanded. Otherwise the request waits
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call, since onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The enabled state needs the service to be playing this playlist. With a loaded
            // track, the bar range, position and total time come from the service; -1 from the
            // service shows as "0:00". While playing, progressUpdater is scheduled one second
            // later.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no cached title
                    // view, no stored title, or just the "no track" text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentMillis = audioService.getCurrentPosition();
                    if (currentMillis != -1) {
                        seekBar.setProgress(currentMillis);
                        setCurrentTimeText(TimeFormatter.format(currentMillis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalMillis = audioService.getDuration();
                    if (totalMillis != -1) {
                        setTotalTimeText(TimeFormatter.format(totalMillis));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek the service, and only on this playlist; the time
                        // label follows the drag either way.
                        if(fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without playback of this playlist, the bar is disabled, everything resets to
                // zero and "no track", and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinkingTime();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager loads the saved JSON file if it is younger than maxAgeMillis, and replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent serviceIntent = new Intent("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.action.LOAD", null, this, Audio539218_PlaylistManager.class);
        serviceIntent.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME", "Audio539218_playlist.json");
        serviceIntent.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.exampledev.AWholeNewWorld.Audio539218.PlaylistManager.action.SAVE", null, this, Audio539218_PlaylistManager.class);
        serviceIntent.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME", "Audio539218_playlist.json");
        // The playlist is handed to the manager before the SAVE request is sent.
        Audio539218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing this playlist; exactly one of the two buttons is visible.
        final boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButtonView = findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
            switch (shuffleMode) {
            // Shuffle on keeps the current icon in the theme colour. Off, and any other mode,
            // resets the icon in the dimmer accent colour.
            case SEQUENTIAL: shuffleButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); shuffleButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); break;
            case SHUFFLE: shuffleButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); break;
            default: shuffleButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); shuffleButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); break;
            }
        }
    }

    private void updateRepeatButton(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButtonView = findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
            switch (repeatMode) {
            case OFF: repeatButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); break;
            // Repeat-one uses its own icon. Repeat-all uses the normal icon, and both active modes
            // end up in the theme colour; off uses the accent.
            case ONE_TRACK: repeatButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); repeatButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); break;
            case ALL_TRACKS: repeatButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatButtonView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary)); repeatButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); break;
            default: repeatButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); break;
            }
        }
    }

    private void showToast(final String text) {
        // Empty or null text shows nothing; otherwise the single toast is updated and shown.
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Updates the bar and time label, and reposts itself every 1000 ms while the service is
     * playing. It stops on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentMillis = audioService.getCurrentPosition();
                    if (currentMillis != -1) {
                        seekBar.setProgress(currentMillis);
                        setCurrentTimeText(TimeFormatter.format(currentMillis));
                    } else {
                        // -1 is passed to the bar as is; the bar keeps progress within its range,
                        // so it shows the start.
                        seekBar.setProgress(currentMillis);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(final String timeText) {
        // The view is looked up only once; the cache survives onStop, unlike the title and seek
        // bar.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startBlinkingTime() {
        // Needs currentTimeView, which setCurrentTimeText looks up; the time is forced visible
        // after the stop.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateAllControls() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    private boolean isCachedFilePresent(final String fileName) {
        // True only with a bound cache service, a non-empty name and a file that exists at the
        // cache service's path for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the current playback.
     * It reads the activity through owner and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask <Object, Object, Boolean> {
        Audio539218 owner;

        @Override
        protected final void onPostExecute (final Boolean updated) {
            // The list redraws only when the task was not cancelled, something changed, and the
            // list still exists.
            if (isCancelled() || !updated || owner.recyclerView == null) {
                return;
            }
            final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean updated = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Read once per run, so the whole pass uses one snapshot of connectivity and the
                // auto-download setting.
                final boolean hasConnection = NetworkUtils.isNetworkAvailable();
                final boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    final boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // On another playlist, an empty item stands in for the current one, so no row
                    // counts as current.
                    final AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = owner.playlist.getCount();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean same = item.matches(currentItem);
                            if (owner.cacheService.hasItem(url)) {
                                final CacheItem state = owner.cacheService.getItem(url);
                                // A record marked downloaded keeps that mark only with a network
                                // connection and its file present; otherwise it is unmarked.
                                if (state.downloaded) {
                                    if (!(hasConnection && owner.isCachedFilePresent(state.cachedName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (state.status == CacheItem.Status.DOWNLOADED) {
                                    if (hasConnection && owner.isCachedFilePresent(state.cachedName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.Status status = state.status;
                                // With auto-download on, queued remote non-live tracks start
                                // downloading; this does not set updated.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !same)) {
                                    owner.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service skips it without setting updated.
                            if (samePlaylist && same) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no service reference, only the download flags are reconciled, using the
                    // same file and connection rules.
                    final int itemCount = owner.playlist.getCount();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                final CacheItem state = owner.cacheService.getItem(url);
                                if (state.downloaded) {
                                    if (hasConnection && owner.isCachedFilePresent(state.cachedName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(url, false);
                                } else {
                                    if (state.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasConnection && owner.isCachedFilePresent(state.cachedName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxes the flag that onPostExecute reads.
            return new Boolean(updated);
        }
    }
}
