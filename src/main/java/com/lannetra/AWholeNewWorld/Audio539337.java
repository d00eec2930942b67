/*
 * Shows an audio playlist in a RecyclerView above a music control panel, and drives playback
 * through a bound AudioService. onCreate builds the playlist from resource arrays in one of two
 * ways: directly, or, when the arrays are expandable, by asking the Audio539337_PlaylistManager
 * service to load or expand it. The manager answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new shared `playlist` field. onStart binds the service and
 * registers the receivers, and onStop saves, unregisters and unbinds, so the service callbacks and
 * broadcasts only reach the activity between those two calls. Shuffle and repeat modes live in
 * SharedPreferences and are mirrored onto both the activity's and the service's playlist. Row
 * context menus lead to track-info dialogs filled by background tasks, to sharing, and to a
 * two-step permission flow that ends in SetRingtoneService.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons, and as the adapter's row-click and
 * row-context-menu listener; refreshAdapter passes `this` for all three roles.
 */
public class Audio539337 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Override methods

	@Override
	protected boolean isParentReachable() {
		// Delegates to the single static ParentReachability shared by every instance, with the
		// fixed key "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activity class names come from a string-array resource rather than
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio539337_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	////////////////////////////////////////
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Constants

	private static final String PACKAGE_NAME = "com.exampledev.AWholeNewWorld";

	// Activity + playlist
	private static final String EXTRA_TRACK_INDEX =
			PACKAGE_NAME  + ".extra.TRACK_INDEX";

	// Activity + PlayerService
	private static final String EXTRA_PLAYER_TYPE =
			PACKAGE_NAME + ".extra.PLAYER_TYPE";

	/**
	 * This and the three keys below are only put on the PLAY intent built for the
	 * download-then-play context action (group 11).
	 */
	private static final String EXTRA_TITLE =
			PACKAGE_NAME + ".extra.TITLE";

	private static final String EXTRA_PLAYLIST_ID =
			PACKAGE_NAME + ".extra.PLAYLIST_ID";

	private static final String EXTRA_PLAYLIST_LOAD_INTENT =
			PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT";

	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
			PACKAGE_NAME + ".extra.PLAYLIST_MANAGER_PREFIX";

	// The string resource of the app's name, as share texts give it
	int nameIndex = -1;
	/**
	 * Both colors are starting values; applyColors, called at the end of onCreate and again from
	 * onToolbarSwatchReady, replaces them whenever the toolbar theme attribute resolves.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Holds the last swatch color that was not -1, as painted behind the music controls.
	 */
	private int swatchColor;


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order below matters: the broadcast manager must exist before onStart registers
		// receivers, and the views must be found before the playlist is built and handed to the
		// adapter.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio539337_activity_title);

		boolean needToGetTrackInfo = false;

		// The controls layout is inflated in place of the stub. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout rather than taking the stub's.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because setPlayPauseVisible toggles them on every
		// state change; the other buttons only need their listener set once.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// recyclerView is dereferenced without a null check in several handlers below, so the
		// layout must provide R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app's name as not yet read.
		if (nameIndex == -1)
			nameIndex = AppInfo.getNameIndex(this);

		// The keys read here must match the ones written in onSaveInstanceState. A saved
		// pendingItem means a track-info fetch was in progress when the activity was torn down.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				needToGetTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the restored title, which also caches the title view through
			// setTrackTitle.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track to start automatically. refreshAdapter or onServiceConnected
			// consumes the value, whichever first sees both a playlist and a bound service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistLoadPending = false;

		// Load up the playlist here (utilizing Audio539337_PlaylistManager)
		if (Audio539337_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio539337_track_types,
					R.array.Audio539337_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 is passed while a track-info dialog is showing or being fetched;
				// otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, goes to the manager
				// as MAX_AGE_MILLISECS.
				loadPlaylist(showingTrackInfo || needToGetTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// Non-expandable playlists are built synchronously from the four parallel resource
				// arrays, with shuffle and repeat modes taken from preferences and the activity's
				// fully qualified class name as the playlist id.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.assetFolder = "Audio539337/playlist_980404_799988_539337";
				builder = builder.fromResources(this,
						R.array.Audio539337_track_files,
						R.array.Audio539337_track_titles,
						R.array.Audio539337_track_descriptions,
						R.array.Audio539337_track_types);
				builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// A fresh create computes expandability and keeps the refresh menu item when the
			// playlist is expandable; a recreated activity relies on the values restored from the
			// bundle above.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio539337_track_types,
						R.array.Audio539337_track_files);

			// If the menu is not created yet, showRefreshProgress only latches
			// startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
			if (Audio539337_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 is the sentinel that tells applyColors to take the color from the toolbar theme.
		applyColors(-1);
	}



	/**
	 * With -1, the active color becomes the toolbar theme's text color, and it keeps its current
	 * value if the theme attribute is missing. The inactive color is derived from the active one
	 * through ThemeUtils. Play, pause, prev, next, the title and both time fields get the active
	 * color; the shuffle and repeat indicators start inactive until their update methods retint
	 * them. An int of -1 is also opaque white, so a caller passing that color gets the theme color
	 * instead.
	 */
	private void applyColors(int color) {

		if (color != -1)
			activeColor = color;
		else {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}

		// Without a toolbar theme the inactive color falls back to the active one, so the
		// indicators look the same in every mode.
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);

		ImageView buttonView = findViewById(R.id.play);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		buttonView = findViewById(R.id.pause);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(activeColor);

		buttonView = findViewById(R.id.prev);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		buttonView = findViewById(R.id.next);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		buttonView = findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		buttonView = findViewById(R.id.indicator_repeat);
		if (buttonView != null)
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		timeView = findViewById(R.id.time_total);
		if (timeView != null)
			timeView.setTextColor(activeColor);
	}

	/**
	 * A swatch of -1 leaves the background unchanged; textColor is passed to applyColors, where -1
	 * again means use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		if (swatchColor != -1) {
			// Kept in a field so the swatch color is at hand after the callback returns.
			this.swatchColor = swatchColor;

			LinearLayout musicControlsLayoutView = findViewById(R.id.music_controls);
			if (musicControlsLayoutView != null)
				musicControlsLayoutView.setBackgroundColor(this.swatchColor); // fill the background
		}

		applyColors(textColor);
	}



	/////////////////////////////////////////////////////////////////////////////////////////////
	// Broadcast receivers

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Service broadcasts are ignored unless the activity's playlist is the one the service is
		 * playing, so a service busy with another screen's playlist cannot disturb these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioService.State state;
			String nowPlayingText;
			String errorMessage;

			if (isPlayingPlaylist() == false)
				return; // nothing that concerns us at the moment

			// The state extra must hold the exact name of an AudioService.State constant, since
			// Enum.valueOf throws on any other string and on null.
			if ((PACKAGE_NAME + ".broadcast.STATE_CHANGED").equals(action)) {
				String stateName = intent.getStringExtra(PACKAGE_NAME + ".extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				state = AudioService.State.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and rewinds the seek bar and time to 0:00
					// before the new track reports progress.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// seekBar may have been nulled in onStop, so it is looked up again. The title
					// is blanked unless it already reads the no-track text.
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						setPlayPauseVisible(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// refreshPlayerUi reloads duration, position and title, and schedules
					// progressUpdater while the service reports it is playing.
					case Playing:
						isPlayerRefreshEnabled();
						refreshPlayerUi();
						setPlayPauseVisible(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the blinker, which flashes the
					// current time until stopBlinking runs.
					case Paused:
						setPlayPauseVisible(false);
						if (blinker != null)
							blinker.start();
						break;
				}
				// Rows are refreshed after every state change so that the adapter can redraw the
				// playing row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ((PACKAGE_NAME + ".broadcast.POSITION_CHANGED").equals(action)) {
				// The position extra uses the seek bar's units, because refreshPlayerUi set its
				// max from AudioService.getDuration.
				if (seekBar != null) {
					int pos = intent.getIntExtra(PACKAGE_NAME + ".extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
					isProgressRefreshEnabled();
			}
			else if ((PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				isTitleRefreshEnabled();
				nowPlayingText = intent.getStringExtra(PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string. If the service is stopped
				// and the title shows something other than that string, a blank title is shown
				// instead: stopped, title "T1", incoming "T2" gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			}
			else if ((PACKAGE_NAME + ".broadcast.TRACK_CHANGED").equals(action)) {
			}
			else if ((PACKAGE_NAME + ".broadcast.ERROR").equals(action))
			{
				// A non-null error message replaces the track title until the next title update.
				errorMessage = intent.getStringExtra(PACKAGE_NAME + ".extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	/**
	 * Null means unregistered: onStart creates and registers the receiver only when this is null,
	 * and onStop unregisters it and clears the field. The other two receiver fields follow the
	 * same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheRefreshEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET").equals(action)) {
			}
			else if ((PACKAGE_NAME + ".SetRingtoneService.ERROR").equals(action)) {
			}
		}
	}
	/**
	 * Registered in onStart for the two SetRingtoneService result actions and released in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;


	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED adopt the playlist the manager holds statically, NOT_LOADED falls
		 * back to a full expand, and ERROR only acts on expand failures by hiding the refresh
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				Playlist playlist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// Computed before the activity's playlist is replaced, so it compares the
				// service's list with the old activity list. It is true when the service has no
				// list or is playing this one, and then the new list is pushed to the service
				// below.
				boolean resetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio539337.this.playlist));

				// keep the current repeat and shuffle modes
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				playlist = Audio539337_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio539337.this.playlist = playlist;
					Audio539337.this.playlist.repeatMode = repeatMode;
					Audio539337.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track position over to the
					// new list.
					syncServicePlaylist(Audio539337.this.playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list back through the manager; the EXPANDED branch skips
					// this because the expand request already set SAVE_AFTER_EXPANDING.
					savePlaylist();

					// resetPlaylist can only be true when audioService was non-null, so the calls
					// below are safe from a null service.
					if (resetPlaylist) {
						audioService.setPlaylist(Audio539337.this.playlist);
						audioService.retryCount = 0;
					}

					isPlayerRefreshEnabled();
					refreshPlayerUi();
					isProgressRefreshEnabled();
					// A paused service restarts the blinking time display.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
					isCacheRefreshEnabled();
				}
			}
			else if ((PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist could be loaded, so a full expand from the resource arrays is
				// started; its result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ((PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist playlist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean resetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio539337.this.playlist));

				// keep the current repeat and shuffle modes
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				playlist = Audio539337_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio539337.this.playlist = playlist;
					Audio539337.this.playlist.repeatMode = repeatMode;
					Audio539337.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio539337.this.playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (resetPlaylist) {
						audioService.setPlaylist(Audio539337.this.playlist);
						audioService.retryCount = 0;
					}

					isCacheRefreshEnabled();
				}

				// Runs even when the manager has no playlist, so the spinner stops after every
				// expand result.
				hideRefreshProgress();
			}
			else if ((PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
			}
			else if ((PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.ERROR").equals(action)) {

				// The status extra uses a key without the Audio539337 segment. It must name a
				// PlaylistStatus constant exactly, or valueOf throws.
				String status = intent.getStringExtra(PACKAGE_NAME + ".PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Hands the given playlist to the audio service, keeping the position of the track it is playing
	private void syncServicePlaylist(Playlist playlist) {
		// Does nothing unless both the service and the playlist exist. When the service already
		// holds a playlist other than the activity's, it must be the same logical playlist or the
		// method returns without handing anything over. The old list's current index is reused
		// when its item is the one the service is playing. Otherwise the new list is searched
		// first by item and then by uri. Example: old index 2 holds the playing item, so the new
		// list is set to 2; on a mismatch, if the playing item sits at 4 in the new list, 4 is
		// used. Only an index the new list accepts as valid is applied.
		if (audioService != null && playlist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				if (oldPlaylist.isEqualTo(this.playlist) == false) {
					if (oldPlaylist.isSamePlaylist(playlist) == false)
						return;

					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || AudioItem.isSameItem(oldPlaylist.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = playlist.indexOfItem(item);
							if (index == -1)
								index = playlist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}

				// The player state is copied so that savePlaybackState and the adapter see what
				// the service is doing.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}


	/**
	 * When connected, keeps the cache service and sets cacheBound. selectFile is called with the
	 * shared cache name before loadAndMerge is called with the activity-specific one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Set the cache file name(s)
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio539337_cache.dat");
			isCacheRefreshEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag and the status handle; cacheService itself keeps its last
			// reference.
			cacheBound = false;
			cacheHandle = null;
			isCacheRefreshEnabled();
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private StatusSource cacheHandle;


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Audio Player Service

	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Each connection refreshes the controls first, then reconciles the activity's playlist
		// with the one the service holds, and finally consumes any pending auto-play request.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();
			isProgressRefreshEnabled();
			// A service that was already paused restarts the blinking time display.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty list that is the same logical playlist, the
				// activity adopts the service's instance and the adapter switches to it. From then
				// on, index and mode changes made through either side act on one object. A
				// different non-empty list in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(isCacheRefreshEnabled());
						isCacheRefreshEnabled();
						// Notify the adapter that attached playlist has changed
						PlaylistAdapter adapter;
						if ((adapter = (PlaylistAdapter)recyclerView.getAdapter()) != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// nothing from previous service playlist, just load the new one
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(isCacheRefreshEnabled());
				}
				isCacheRefreshEnabled();

				// The auto-play index is cleared after use, so a later rebind does not restart the
				// track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistLoadPending = false;
				}
				else if (playlistLoadPending) {
					playTrack(0);
					playlistLoadPending = false;
				}
			}

			// The indicators are redrawn from the saved preferences, since the adopted list may
			// carry other modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes; audioService keeps its reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	/**
	 * bindPending is set as soon as bindService is called and before the connection callback
	 * arrives, so onStop unbinds even a connection that has not completed yet.
	 */
	private boolean serviceBound = false, bindPending = false;
	private boolean playlistLoadPending;



	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on every start, so a preference change made elsewhere applies when the user
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to AudioService
		if (serviceBound == false && bindPending == false) {
			bindPending = true;
			Intent startIntent = new Intent(PACKAGE_NAME + ".audio.action.START", null, this, AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}



		// Each receiver is built and registered only when its field is null, which pairs with
		// onStop clearing it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(PACKAGE_NAME + ".broadcast.STATE_CHANGED");
			filter.addAction(PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(PACKAGE_NAME + ".broadcast.POSITION_CHANGED");
			filter.addAction(PACKAGE_NAME + ".broadcast.TRACK_CHANGED");
			filter.addAction(PACKAGE_NAME + ".broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);

		}

		// Set up our broadcast filter for SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET");
			filter.addAction(PACKAGE_NAME + ".SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Set up our broadcast filter for Audio539337_PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(PACKAGE_NAME + ".Audio539337.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Redraws the controls after the receivers are registered, since broadcasts sent while
		// stopped never reached this activity.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react here: an EXPANDED status triggers a fresh expand, a
		// SAVED status a load with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus playlistStatus = Audio539337_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and playback state on every pause. retainingConfig is set
		// by onRetainCustomNonConfigurationInstance during a configuration change and cleared
		// here.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skips the save while the manager is already saving or expanding, so two writes of the
		// playlist file do not run at once.
		if (playlistExpandable && Audio539337_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylist();

		// cancel(true) also interrupts the background thread if the task is running.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}


		// Unbinds when connected or still connecting, then resets both flags so the next onStart
		// binds again.
		if (serviceBound || bindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and refreshPlayerUi look them up again
		// after a restart.
		titleView = null;
		seekBar = null;


		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {

		// Cancels any running track-info fetch and drops the item and the service reference before
		// the superclass tears the activity down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	private boolean retainingConfig;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only when a fetch is pending, so getParcelable in onCreate returns null
		// otherwise.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live only while the dialog is up; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Playlist management

	private void expandPlaylist() {
		// A builder without the resource arrays, holding only the asset folder, modes and id, is
		// stored with the manager first. The intent then passes the four array resource ids and
		// the JSON file name, and asks for a save once expanding is done. The result comes back as
		// a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent(PACKAGE_NAME + ".Audio539337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539337_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.assetFolder = "Audio539337/playlist_980404_799988_539337";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio539337_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio539337_track_files);
		intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539337_track_titles);
		intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539337_track_descriptions);
		intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539337_track_types);
		intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", "Audio539337_playlist.json");
		intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays up until hideRefreshProgress runs for an expand result, an expand
		// error or onStop.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
	 * the list scroll position saved by savePlaybackState under "listIndex".
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539337));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore our scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}


		// Auto-play only starts when the service is stopped, or paused on a different playlist, so
		// a track that is already playing is not interrupted. The request is consumed either way:
		// with autoPlayTrack 2 and the service playing, nothing starts and the value still resets
		// to -1.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playlistIsNew = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
					if (audioService.isStopped() || (audioService.isPaused() && playlistIsNew))
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					playlistLoadPending = false;
				}
				else if (playlistLoadPending) {
					boolean playlistIsNew = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
					if (audioService.isStopped() || (audioService.isPaused() && playlistIsNew))
						playTrack(0);

					playlistLoadPending = false;
				}
			}
		}
	}

	@Override
	public final void onPlaylistItemClick(int position) {

		if (position < 0)
			return;

		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Records the position on the playlist first, so the service and a later save see the chosen
	 * track. The track is then started by a PLAY intent that carries the index.
	 */
	private void playTrack(int position) {

		// Remember the current track position
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter is the source of the item, and nothing is sent unless both an item and a
		// service reference exist.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);

			// Dropping the cached title view forces the next setTrackTitle to look it up again.
			titleView = null;
			// After a disconnect the same play intent is used to bind again; otherwise the
			// controls are refreshed at once.
			if (serviceBound == false) {
				bindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlayerUi();
		}
	}


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Playback state

	private SharedPreferences getPrefs() {
		// Mode settings live in this named preferences file, while scroll position and playback
		// state go to the activity's own getPreferences file.
		return getSharedPreferences(PACKAGE_NAME + ".AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the activity's playlist and the indicator, then commits it
	 * synchronously. A null or empty message, as the menu path passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		// Save the new repeat mode to our preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Only SHUFFLE reorders the list; switching to SEQUENTIAL changes the mode field and calls
		// no reordering method here.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled separately only when it is a different object.
				// After onServiceConnected has adopted the service's instance, both names point to
				// one list and it is shuffled once.
				if (playlist == null || serviceList.isSameInstance(playlist) == false)
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Save the new shuffle mode to our preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	/**
	 * The stored name defaults to OFF, and an unknown stored name makes valueOf throw. The
	 * fallback chain through the playlist and the service runs only when getPrefs() yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	/**
	 * Same scheme as getRepeatMode, with key "PLAYLIST_MODE" and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Does nothing without a layout manager. It commits the first fully visible row plus, when a
	 * playlist exists, its player state name and current index. playerState must be non-null at
	 * that point, because name() is called on it.
	 */
	private void savePlaybackState() {
		// Save the current list position and information on our current play status
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible; it is stored as 0 so that scrollToPosition
			// gets a valid index.
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION)
				scrollIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Options menu

	private MenuItem refreshItem;

	/**
	 * The share action is pinned to the toolbar or removed, depending on shareOptionEnabled. The
	 * refresh item is kept only for expandable playlists, and it is stored in refreshItem so
	 * showRefreshProgress can expand it. A spinner requested before the menu existed is started
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Called each time the menu opens, so the checked shuffle and repeat entries always match
		// the saved preferences.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				// OFF is the default checked entry; only ONE_TRACK and ALL_TRACKS choose another
				// one.
				int menuItemSelected = R.id.repeat_mode_off;

				switch (getRepeatMode()) {
					case ONE_TRACK:
						menuItemSelected = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemSelected = R.id.repeat_mode_all;
						break;
				}

				MenuItem subMenuItem = subMenu.findItem(menuItemSelected);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshAdapter can restore it
				// when the new list arrives.
				savePlaybackState();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// The repeat entries count as handled only when a playlist exists; otherwise the item
			// goes on to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// The shuffle cases leave handled false, so the item is also passed to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The message is picked in this order: the service's loaded track (title plus web
			// uri), then the playlist's current item through describeItem, then the app name. With
			// title T and web uri U the text is the listening_to string for T, a space, then U.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
						message = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUri()) {
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					message = describeItem(playlist.getCurrentItem());

				// An empty message falls back to the listening_to string built from the app name.
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, nameIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			handled = true;
			break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}



	/////////////////////////////////////////////////////////////////////////////////////////////
	// Context menu

	private boolean isPlayingPlaylist() {
		// True only when the service, the playlist and a matching service playlist all exist.
		// Receivers, seeking and prev/next use this check to decide whether playback belongs to
		// this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * All five flags start true and are only read in this class; they gate which context and
	 * option menu entries appear.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id carries the action and the item id carries the row position, and
		// onContextItemSelected decodes both. An invalid position adds no entries.
		if (playlist == null || playlist.isValidIndex(position) == false)
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);


		// The ringtone entry needs telephony, because hasPhoneService returns false only for a
		// device reporting PHONE_TYPE_NONE.
		if (ringtoneMenuEnabled && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * getItemId() is the row position and getGroupId() the action. Handled groups return true even
	 * when their inner checks skip the action; unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		AudioItem audioItem;
		String audioInfo;

		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null && (audioItem = playlist.getItem(itemId)) != null) {
				audioItem.trackType.isLiveStream();
				// pendingItem must be set before showDialog, because onPrepareDialog reads it to
				// start the fetch.
				pendingItem = audioItem;
				showDialog(DIALOG_LOADING_TRACK_INFO);
			}
		}
		else if (groupId == 1) {
			// Ringtone, notification and alarm share one flow: first the system write-settings
			// grant, returning through onActivityResult with code 50, then the storage permission,
			// then setRingtone.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings())
					requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, itemId);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
			}
		}
		else if (groupId == 2) {
			if (notificationMenuEnabled) {
				if (canWriteSettings())
					requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
			}

		}
		else if (groupId == 3) {
			if (alarmMenuEnabled) {
				if (canWriteSettings())
					requestRingtonePermission(PERMISSION_REQUEST_ALARM, itemId);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
			}
		}
		else if (groupId == 4) {
			if (shareMenuEnabled) {
				intent = null;

				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioInfo = describeItem(audioItem);
						if (audioInfo.length() == 0)
							audioInfo = getString(R.string.listening_to, AppInfo.getAppName(this, nameIndex));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, audioInfo);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);
			}

		}
		else if (groupId == 11) {
			// Download the track and play it once the download is done
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				// Only remote, non-live items can be downloaded. The PLAY intent carries the
				// index, player type, playlist id, manager prefix, optional title and a nested
				// PendingIntent that reloads the playlist JSON. Each PendingIntent gets a fresh
				// IdGenerator request code so that separate requests are not merged into one
				// PendingIntent.
				if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
					int requestCode = IdGenerator.next();
					String title = audioItem.title;
					Intent playIntent = new Intent(PACKAGE_NAME + ".audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (playlist != null)
						playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio539337_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra(EXTRA_TITLE, title);
					Intent loadIntent = Audio539337_PlaylistManager.createLoadIntent(this, "Audio539337_playlist.json");
					playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// A bound cache service is called directly; otherwise the same download, with
					// auto-play on, is sent as a DOWNLOAD intent to the cache service.
					if (pendingIntent != null) {
						if (cacheService != null)
							cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						else {
							intent = new Intent(PACKAGE_NAME + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", audioItem.uri);
							intent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY", true);
							intent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (groupId == 12) {
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				// Same checks as group 11, but the download runs without auto-play.
				if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
					if (cacheService != null)
						cacheService.download(audioItem.uri);
					else {
						intent = new Intent(PACKAGE_NAME + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", audioItem.uri);
						intent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		}
		else if (groupId == 13) {
			// Cancelling needs a bound cache service; no intent fallback exists for it.
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
		}
		else if (groupId == 14) {
			playTrack(itemId);

			getEventKey();
			getActivityTitleForAnalytics();
		}
		else if (groupId == 15) {
			playTrack(itemId);

			getEventKey();
			getActivityTitleForAnalytics();
		}
		else if (groupId == 16)
		{
			if (audioService != null && playlist != null) {
				// Pause (16) and stop (17) act only when the row is the current track of the
				// playlist the service is playing.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		else if (groupId == 17)
		{
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		else if (groupId == 18)
		{
			if (audioService != null && playlist != null)
			{
				boolean needUpdate = false;
				// For the current track, playback rewinds to 0 and the item's count is reset. For
				// any other row only the count is reset, and only with a bound cache service. The
				// rows are redrawn only if something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setCount(playlist.getItemKey(itemId), 0);
					needUpdate = true;
				}
				else if (cacheService != null)
				{
					cacheService.setCount(playlist.getItemKey(itemId), 0);
					needUpdate = true;
				}

				if (needUpdate == true)
				{
					RecyclerView.Adapter adapter;
					if ((adapter = recyclerView.getAdapter()) != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		else if (groupId == 19) {
			if (playlist != null) {
				// Uses the bound cache service when present, or else a DELETE intent to the cache
				// service.
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null)
						cacheService.deleteCachedFile(audioItem.uri);
					else {
						intent = new Intent(PACKAGE_NAME + ".AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
		}
		else
			return super.onContextItemSelected(item);

		return true;
	}

	/**
	 * These codes serve both as the requestPermissions request code and as the ringtone-type
	 * selector that requestRingtonePermission and onRequestPermissionsResult switch on.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * -1 means no pending request. Both values persist across the rationale dialog, the system
	 * settings screen and the permission prompt, and are reset once the flow ends.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrackIndex = -1;

	/**
	 * The pending values are stored first, so they survive the asynchronous dialog or prompt. With
	 * storage already granted, the RingtoneManager type is applied at once and the pending state
	 * is cleared.
	 */
	private void requestRingtonePermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingPermissionTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field rather than the type parameter, so the
										// request code is whatever is pending when the button is
										// clicked.
										ActivityCompat.requestPermissions(Audio539337.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrackIndex = -1;
							}
						}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		} else {
			switch (type) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrackIndex = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The ringtone type is chosen by request code; the track comes from the pending field set
		// before the prompt.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// reset our pending permission references
		pendingPermissionRequest = -1;
		pendingPermissionTrackIndex = -1;
	}

	/**
	 * Stores the pending request, then asks the user before opening the system write-settings
	 * screen for PACKAGE_NAME with request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingPermissionTrackIndex = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + PACKAGE_NAME));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier versions grant WRITE_SETTINGS at
	 * install, so they return true.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Ids for the managed dialogs opened with showDialog and built in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_LOADING_TRACK_INFO = 3;

	/**
	 * The track-info fields are filled by showTrackInfo, saved and restored across recreation, and
	 * read by onPrepareDialog to fill the dialog.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingItem is the item whose info is being fetched and pendingTask the task fetching it. A
	 * live-stream uri equal to lastBadHtml skips the fetch; the field is volatile so reads on any
	 * thread see the latest write.
	 */
	AudioItem pendingItem;
	LoadTask pendingTask;
	volatile String lastBadHtml;

	/**
	 * The pending references are cleared right away, and the dialog work is posted to the handler
	 * created with the activity, so it runs on the main thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the progress dialog so a later showDialog builds a
					// fresh one.
					removeDialog(DIALOG_LOADING_TRACK_INFO); // close the progress dialog
					String delimiter = System.getProperty("line.separator");

					// Any metadata other than the TrackMetadata.empty() instance counts as real.
					// The title becomes the item title, a blank line, then the song title: "S" and
					// "N" give "S", "", "N" on three lines. The stream block holds five lines:
					// status, current and unique listeners, peak, max and bitrate.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter
								+ getString(R.string.metadata_bitrate, metadata.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for these items.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog starts at the top, and showingTrackInfo lets onPrepareDialog
					// fill it.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	boolean showingTrackInfo;

	/**
	 * False for a null url or one equal to lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return url != null && url.equals(lastBadHtml) == false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

			case DIALOG_LOADING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running fetch and clears its references. The
				// dialog is removed so its next showing is built fresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio539337.this.removeDialog(Audio539337.DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Closing the dialog either way clears showingTrackInfo, so a
								// later recreate does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_LOADING_TRACK_INFO:
				AudioItem mediaItem = pendingItem;
				if (mediaItem != null) {
					// Live streams with a new uri get a MetadataFetchTask. A live uri equal to
					// lastBadHtml gets the dialog at once with empty metadata. Other items go
					// through StreamInfoCallback, using an asset descriptor task for assets and
					// StreamInfoTask for anything else.
					if (mediaItem.trackType.isLiveStream()) {
						if (isNewHtml(mediaItem.uri)) {
							pendingItem = mediaItem;
							// Start an asynchronous fetch of the stream meta data
							MetadataCallback callback = new MetadataCallback(this, mediaItem);
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
							pendingTask = metadataFetchTask;
							metadataFetchTask.execute(mediaItem.uri);
						}
						else
							showTrackInfo(mediaItem, TrackMetadata.empty());
					}
					else {
						pendingItem = mediaItem;
						StreamInfoCallback callback = new StreamInfoCallback(this, mediaItem);
						if (mediaItem.isAsset() == true) {
							AssetFdLoadTask assetFdLoadTask = new AssetFdLoadTask(callback);
							pendingTask = assetFdLoadTask;
							try {
								String fileName = mediaItem.uri;
								// Prefixes the playlist's asset folder when it is non-empty:
								// folder F and uri a give "F/a".
								String assetFolder = playlist.assetFolder;
								if (assetFolder != null && !"".equals(assetFolder))
									fileName = assetFolder + "/" + fileName;
								// AssetManager.openFd throws for assets stored compressed in the
								// package, which lands in the catch below.
								assetFdLoadTask.execute(getAssets().openFd(fileName));
							} catch (IOException iex) {
								iex.printStackTrace();
								// On failure the pending state is cleared before the error
								// runnable is posted, so a cancel no longer finds a task.
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new AssetErrorRunnable(this, mediaItem));
							}
						}
						else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(mediaItem.uri);
						}
					}
				}
				else if (handler != null)
					handler.post(new MissingTrackInfoRunnable(this));
				break;

			case DIALOG_TRACK_INFO:
				// Fills the view only while showingTrackInfo is set. Each section (heading,
				// divider line and text) is shown only when its string is non-empty, and the title
				// falls back to track_has_no_title.
				if (showingTrackInfo == true && trackInfoView != null) {
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title));
					}

					// Set Artist section visibility and field text
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					// Set Album section visibility and field text
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					// Set Year section visibility and field text
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					// Set Shoutcast section visibility and field text
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					// Set Description section visibility and field text
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the saved scroll position once the layout is done
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen. The choice depends on
		// canWriteSettings() rather than resultCode: when granted, the flow goes on to the storage
		// permission step with the saved request.
		switch (requestCode) {
			case 50:
				if (this.canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionTrackIndex != -1)
						requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrackIndex);
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage and a playlist item at the position. Live streams are
	 * rejected, and the ringtone type also needs telephony. Valid requests hand the item, the
	 * playlist's asset folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.trackType.isLiveStream() == true)
						Toast.makeText(Audio539337.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						// Let the background SetRingtoneService do the job
						Intent intent = new Intent(Audio539337.this, SetRingtoneService.class);
						intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else
						Toast.makeText(Audio539337.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Audio539337.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Audio539337.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(Audio539337.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

	}

	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, then appends the uri
	 * for web items. Example: title T, no album, artist A and year Y give "T (A, Y)". Without a
	 * title the uri alone is used, and without either an empty string; the result is always
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {

		String audioInfo = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				audioInfo = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					audioInfo += " (";
					if (hasAlbum) {
						audioInfo += album;
						if (hasArtist)
							audioInfo += ", " + artist;
						if (hasYear)
							audioInfo += ", " + year;
					} else if (hasArtist) {
						audioInfo += artist;
						if (hasYear)
							audioInfo += ", " + year;
					} else if (hasYear)
						audioInfo += year;
					audioInfo += ")";
				}

				if (item.isWebUri()) {
					if (audioInfo.length() > 0)
						audioInfo += " ";
					audioInfo += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0)
				audioInfo = item.uri;
		}

		return getString(R.string.listening_to, audioInfo);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Music control panel

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Decides whether the refresh menu item exists; it is true for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Latches a spinner request made before refreshItem exists; onCreateOptionsMenu starts the
	 * spinner then and showRefreshProgress clears the latch.
	 */
	private boolean startProgressWhenReady;

	private boolean playlistExpandable;

	/**
	 * Rotation of the default display at creation time, or -1 if no display was returned.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Shared with the adapter and possibly with the service as the same object once
	 * onServiceConnected adopts the service's instance.
	 */
	private Playlist playlist;

	/**
	 * STREAM is the starting value; onStart replaces it with the saved player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean defaultEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;


	/**
	 * Static, so every instance of this activity uses one checker.
	 */
	private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();


	/**
	 * Lowercasing "Audio" gives "audio", so the key is "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Play hands the playlist to the service each time and starts from the playlist's current
	 * index, or 0 without a playlist. Prev and next go through the service only while it plays
	 * this playlist; otherwise they move the local index and redraw rows without starting
	 * playback. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		Intent startIntent;
		Playlist.RepeatMode repeatMode;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(startIntent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		}

		else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(startIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = null;
				if ((adapter = recyclerView.getAdapter()) != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}


		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(startIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.MoveReason.MANUAL);
				RecyclerView.Adapter adapter = null;
				if ((adapter = recyclerView.getAdapter()) != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else if (id == R.id.indicator_shuffle) {

			// Shuffle is read from preferences, so the toggle follows the saved mode rather than
			// the playlist's field.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {

			repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * With the menu item present, its action view is expanded at once; otherwise the request is
	 * latched in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	/**
	 * The latch is cleared even when no menu item exists, so a pending request is dropped too.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * seekBar is looked up again on each call because onStop nulls it. With a loaded track of this
	 * playlist, the max comes from the duration and a position or duration of -1 shows "0:00". The
	 * title is refreshed when no title view is cached or it shows the no-track text. While
	 * playing, progressUpdater is posted to run after 1000 ms.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || (statusText != null && statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// A new listener replaces the previous one on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service; the setProgress calls made by the
						// updater and the receiver arrive with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = null;
				if ((adapter = recyclerView.getAdapter()) != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * maxAge is in milliseconds: onCreate passes 0 while track info is involved, and 86,400,000
	 * (one day) otherwise.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(PACKAGE_NAME + ".Audio539337.PlaylistManager.action.LOAD", null, this, Audio539337_PlaylistManager.class);
		intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", "Audio539337_playlist.json");
		intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); // ms
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(PACKAGE_NAME + ".Audio539337.PlaylistManager.action.SAVE", null, this, Audio539337_PlaylistManager.class);
		intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", "Audio539337_playlist.json");
		// The playlist is stored with the manager before the SAVE intent starts, so the manager
		// finds it when it handles the action.
		Audio539337_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}



	private void setPlayPauseVisible(boolean visible) {
		// Pause is shown only when requested and this playlist is the one playing. Exactly one of
		// play and pause is visible whenever both buttons exist.
		boolean showPause = visible && isPlayingPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color. Every other mode
	 * resets the shuffle drawable and uses the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;

		switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat
	 * icon and differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton == null)
			return;

		switch (mode) {
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queuing several toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {

		if (message == null || !(message.length() > 0))
			return;

		// The Toast is created lazily with empty text; showToast fills in the real message before
		// each show.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The time views are cached lazily on first use.
	 */
	private TextView totalTimeView;
	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	private TextView currentTimeView;
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	/**
	 * statusText mirrors the last title set. It is saved in the bundle and compared with the
	 * no-track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	private TextView titleView;
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}
	private SeekBar seekBar;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, as showTrackInfo
	 * does, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time view on each tick
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {

			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag flips after it is applied, so ticks alternate: the first hides the time
				// (flag false) and the second shows it.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Returns early until setCurrentTime has cached the time view. Otherwise it stops the blinker
	 * and leaves the time visible.
	 */
	private void stopBlinking() {
		if (blinker == null || currentTimeView == null)
			return;

		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so a pause or stop
	 * ends the loop after its last tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null) {
				isProgressRefreshEnabled();
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	};
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStateTask refreshTask;

	/**
	 * Needs a bound cache service and a non-empty name; the cache service gives the path and the
	 * file must exist on disk.
	 */
	private boolean isCachedFilePresent(String name) {
		return cacheService != null && name != null && name.length() > 0 && new File(cacheService.getCachedFilePath(name)).exists();
	}

	private static boolean isPlayerRefreshEnabled() {
		return true;
	}

	private static boolean isProgressRefreshEnabled() {
		return false;
	}

	private static boolean isTitleRefreshEnabled() {
		return true;
	}

	private static boolean isCacheRefreshEnabled() {
		return false;
	}



	/////////////////////////////////////////////////////////////////////////////////////////////
	// AsyncTasks

	final class CacheStateTask extends AsyncTask {

		/**
		 * Must be set before execute, because doInBackground dereferences it at once.
		 */
		Audio539337 activity;

		/**
		 * Checks every cache entry in the playlist against network availability and the files on
		 * disk. It returns true when any entry changed, so onPostExecute redraws the rows. The
		 * loops stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean dirty = false;

			if (playlist != null && activity.cacheService != null) {
				boolean hasConnection = NetworkUtils.isNetworkAvailable();
				boolean downloadingEnabled = NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the current
					// item for the matches() checks below.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.getCount();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemFileName = item.uri;
							boolean currentItemMatches = item.matches(currentItem);

							if (activity.cacheService.hasItem(itemFileName)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemFileName);

								// A downloaded flag survives only with a connection and the cached
								// file present. A DOWNLOADED status without the flag is promoted
								// when both hold, or reset to NONE otherwise.
								if (cacheItem.downloaded)
								{
									if (!(hasConnection && activity.isCachedFilePresent(cacheItem.cachedName))) {
										activity.cacheService.setDownloaded(itemFileName, false);
										dirty = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (hasConnection && activity.isCachedFilePresent(cacheItem.cachedName))
										activity.cacheService.setDownloaded(itemFileName, true);
									else
										activity.cacheService.setStatus(itemFileName, CacheItem.Status.NONE);
									dirty = true;
								}

								CacheItem.Status state = cacheItem.status;
								// Queued remote, non-live items start downloading when
								// auto-download is enabled. PLAYING or STREAMING entries that are
								// no longer the current track of this playlist are set to STOPPED.
								if (downloadingEnabled && state == CacheItem.Status.QUEUED)
								{
									if (item.isRemote() && !item.trackType.isLiveStream())
										activity.cacheService.download(item.uri);
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !currentItemMatches)) {
									activity.cacheService.setStatus(itemFileName, CacheItem.Status.STOPPED);
									dirty = true;
								}
							}
							// The current track's entry is set to STREAMING, PLAYING or PAUSED
							// from the service's state on each pass.
							if (playingThisPlaylist && currentItemMatches) {
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(itemFileName, CacheItem.Status.STREAMING);
									else
										activity.cacheService.setStatus(itemFileName, CacheItem.Status.PLAYING);
									dirty = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(itemFileName, CacheItem.Status.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the download flags are checked. A `continue` leaves
					// an entry unchanged and not dirty: flagged, online and file present is
					// skipped.
					int n = activity.playlist.getCount();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemFileName = item.uri;

							if (activity.cacheService.hasItem(itemFileName)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemFileName);
								if (cacheItem.downloaded)
								{
									if (hasConnection && activity.isCachedFilePresent(cacheItem.cachedName))
										continue;
									activity.cacheService.setDownloaded(itemFileName, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
										continue;
									if (hasConnection && activity.isCachedFilePresent(cacheItem.cachedName))
										activity.cacheService.setDownloaded(itemFileName, true);
									else
										activity.cacheService.setStatus(itemFileName, CacheItem.Status.NONE);
								}
								dirty = true;
							}
						}
					}
				}
			}

			// Returned boxed because the raw AsyncTask passes results as Object.
			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean dirty = (Boolean) object;

			if (!isCancelled() && dirty.booleanValue() == true && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}
}
