/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action.
 * Loading reads a file through Playlist.FileIo and rejects it when it is too old. Expanding builds
 * a new playlist from four resource string arrays through Playlist.Expander. Saving writes the
 * current playlist. The loaded or expanded playlist is kept in a static field that callers share,
 * and every status change is persisted so other components can poll it through the static status
 * checks.
 */
package com.lannetra.AWholeNewWorld;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("JavaDoc")
public class Audio539337_PlaylistManager extends IntentService
{ 
	/**
	 * Static, so it outlives this service instance. It is replaced only when a load or expansion
	 * succeeds, and it is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist; 

	static void setCurrentPlaylist(Playlist pl){currentPlaylist = pl;}
	static Playlist getCurrentPlaylist(){return currentPlaylist;}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Holds the reader or writer of the latest load or save, so a cancel request can flag it while
	 * it runs.
	 */
	private volatile Playlist.FileIo playlistIo;
	private volatile Playlist.Expander expander;
	/**
	 * Set by a CANCEL request and checked by the load and expand paths before they report a
	 * result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcaster;

	public Audio539337_PlaylistManager()
	{
		super("Audio539337_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() 
	{
		// A write in progress is left alone when the status is SAVING. Only reads, and writes
		// started outside a SAVING status, are flagged as cancelled.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isReading() || playlistIo.isWriting())) 
			playlistIo.state = Playlist.FileIo.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override 
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect on the running job instead of waiting behind it.
			if ("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistIo != null) 
					playlistIo.state = Playlist.FileIo.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		// Passing the intent on queues it, so CANCEL also reaches onHandleIntent later, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);		
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)  
		{
			final String action = intent.getAction();  			
			if ("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.action.LOAD".equals(action))  
			{  
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the allowed age defaults to one day. createLoadIntent
				// passes 0, which turns the age check off.
				final long acceptableMaxAgeMillisecs = intent.getLongExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					final Playlist pl = loadPlaylist(fileName, acceptableMaxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and CANCELLED_LOADING is reported.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							Intent i = new Intent();
							i.setAction("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(pl);
							i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME", fileName);
							i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							localBroadcaster.sendBroadcast(i);
						}
					}
					else
					{
						final Intent i = new Intent();
						i.setAction("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, for example STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist came
						// back.
						i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME", fileName);
						localBroadcaster.sendBroadcast(i);
					}
				}
			}
			else if ("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.action.EXPAND".equals(action))  
			{  
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				Playlist expandedPl = null;
				String playlistId = null;				
				if (playlist != null)
				{
					playlistId = playlist.id;
					final int fileResId = intent.getIntExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.TITLES_RES_ID", 0);				
					final int descResId = intent.getIntExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
					final String fileName = intent.getStringExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off. A null name still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							// A new Expander is created for each request and stored in the field
							// so that CANCEL and onDestroy can reach it. The current playlist's
							// metadata is copied onto it.
							expander = new Playlist.Expander(playlist.id, playlist.assetFolder);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(fileResId);
								final String[] titles = resources.getStringArray(titleResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] tracktypes = resources.getStringArray(trackTypeResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expandedPl = expander
											   .addTracks(files, titles, descriptions, tracktypes)
											   .expand();							
							}
						}				
					}
					// A cancelled expander takes precedence over any playlist it returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Marked tracks are removed from the expanded playlist, and only after
						// expansion succeeds.
						AudioService.removeTracksMarkedForDeletion(expandedPl);
						if (expandedPl != null)
						{
							Intent i = new Intent();
							i.setAction("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the expanded one.
							setCurrentPlaylist(expandedPl);
							i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
							localBroadcaster.sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(expandedPl, fileName);

					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}			
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
			}
			else if ("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.action.SAVE".equals(action))  
			{				
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					getCurrentPlaylist(), 
					intent.getStringExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME")
				);				
			}
			else if ("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.action.CANCEL".equals(action))
			{
				//handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long acceptableMaxAgeMillisecs)
	{		
		Playlist pl = null;		
		playlistIo = new Playlist.FileIo();
		if (playlistIo != null)
		{
			try 
			{
				// The clock is read before the file, so the age is measured from the start of the
				// request.
				long time = System.currentTimeMillis();
				playlistIo.read(this, filename);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed())
				{
					long ageMillisecs = time - playlistIo.timestampMillis;
					// For example, with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// old, the age exceeds the limit and the file is STALE. A timestamp in the
					// future gives a negative age, which also counts as stale. A max age of 0 or
					// less accepts any age.
					if (acceptableMaxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > acceptableMaxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{	
						// FRESH is set only after the conversion, and missing track fields are
						// filled in before the playlist is returned to the broadcast code.
						pl = playlistIo.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.fillMissingTrackFields(pl);
					}
				}
				else if (playlistIo.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// A new writer wraps the playlist and replaces the field, so a CANCEL that arrives
			// during the write flags this writer.
			playlistIo = new Playlist.FileIo(pl);
			if (playlistIo == null)
			{
				return;
			}
			else
			{
				try 
				{
					playlistIo.write(this, filename);
					// SAVED is set only once write returns. Failures here arrive as exceptions and
					// lead to ERROR_SAVING plus an error broadcast.
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(i);
				}
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);				
					broadcastError(filename, null);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first, for broadcastError, which reads it. commit writes synchronously, so
	 * another component polling getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works from any component without a service instance. It
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;		
	} 

	static boolean isExpanding(ContextWrapper context) {return getStatus(context) == PlaylistStatus.EXPANDING;}	
	/**
	 * All three checks read the same persisted value, so a status that was never reset keeps
	 * answering the same way.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){PlaylistStatus status = getStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;}	
	static boolean isSavingOrExpanding(ContextWrapper context){PlaylistStatus status = getStatus(context); return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent i = new Intent("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.action.LOAD", null, context, Audio539337_PlaylistManager.class);
		i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //a max age of 0 skips the staleness check
		return i;
	}

	/**
	 * The STATUS extra carries the current status field, so callers set the status before calling
	 * this. The file name and playlist ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			i.putExtra("com.exampledev.AWholeNewWorld.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcaster.sendBroadcast(i);
	}

	/**
	 * Returns the prefix shared by every action and broadcast string in this class, so receivers
	 * can build the full names.
	 */
	public static String getActionPrefix()
	{
		return "com.exampledev.AWholeNewWorld.Audio539337.PlaylistManager.";
	}
}
