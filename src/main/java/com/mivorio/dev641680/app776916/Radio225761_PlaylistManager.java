package com.mivorio.dev641680.app776916;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on a worker thread, mirrors each status change to
 * SharedPreferences, and reports results through local broadcasts.
 */
public class Radio225761_PlaylistManager extends IntentService {
    
    /** This is the current playlist. */
    private static Playlist currentPlaylist;
    
    /** Manager for broadcasts. */
    private LocalBroadcastManager broadcastManager;
    
    /** Current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Strategy to load the playlist from an input file. */
    private volatile Playlist.PlaylistFile fileLoader;
    
    /** Strategy to expand the playlist. */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Flag set when the service is cancelled.
     */
    private volatile boolean cancelled;
    
	/**
	 * Static, so one playlist is shared by every instance of the service and by the rest of the
	 * process.
	 */
	static final void setCurrentPlaylist(final Playlist playlist) {
		Radio225761_PlaylistManager.currentPlaylist = playlist;
	}
    
	/**
	 * Gets the current playlist or null if none
	 * @return The current playlist or null if none
	 */
    static final Playlist getCurrentPlaylist() {
    	return Radio225761_PlaylistManager.currentPlaylist;
	}

	public Radio225761_PlaylistManager() {
    	// Names the worker thread the IntentService creates.
    	super("Radio225761_PlaylistManager");
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts are delivered only within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public void onDestroy() {
    	// While saving, fileLoader holds the writer created in savePlaylist, so it is left alone
    	// and an in-progress write is not flagged cancelled.
    	if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	
		super.onDestroy();
	}
        
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL is caught here because onStartCommand runs on the main thread as soon as the
		// intent arrives. onHandleIntent runs intents one at a time on a worker thread, so it
		// would only see CANCEL after the current job had finished. This is why the flags and
		// strategies it touches are volatile.
		if (intent != null && "com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
			// Nothing resets this flag, so every LOAD or EXPAND intent handled later by this
			// instance is reported as cancelled.
			cancelled = true;
			
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stop the service
			stopSelf();
		}
		// The superclass still queues the CANCEL intent, so onHandleIntent receives it later and
		// has to ignore it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Processes incoming commands to load, expand, save or cancel the playlist.
     */
	@Override
    protected void onHandleIntent(Intent intent) {
 
    	// Guards against a null intent, which onHandleIntent may be given.
    	if (intent == null) {
    		return;
    	}
    	
    	String   action = intent.getAction();
    	Playlist playlist, newPlaylist;
    	
        if ("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.action.LOAD".equals(action)) {
          	
        	// LOAD PLAYLIST ACTION
        	
        	setStatus(PlaylistStatus.LOADING);
        	String   filename = intent.getStringExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME");
        	
        	// The default is 24 hours, which is 86,400,000 ms. createLoadIntent passes 0 instead,
        	// which means no age limit.
        	long maxAge = intent.getLongExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	playlist    = loadPlaylist(filename, maxAge);
        	
        	// Stop here if cancelled, even if loading succeeded
        	if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        	} else {
	        	if (playlist != null) {
	        		// This must be assigned before broadcastLoadingSuccess, because that method
	        		// reads currentPlaylist.id.
	        		currentPlaylist = playlist;
	        		broadcastLoadingSuccess(filename);
	        	} else {
	        		broadcastLoadingFailure(filename);
	        	}
        	}
        	
        } else if ("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.action.EXPAND".equals(action)) {
        	
        	// EXPAND PLAYLIST ACTION
        	
        	setStatus(PlaylistStatus.EXPANDING);
        	// newPlaylist stays null unless building completes, which selects the failure branch
        	// below.
        	newPlaylist                   = null;
        	playlist                      = currentPlaylist;
        	if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	// The id is kept so the error broadcasts below can still name the playlist.
        	String id                     = playlist.id;
        	int filesResId                = intent.getIntExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILES_RES_ID", 0);
        	int titlesResId               = intent.getIntExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.TITLES_RES_ID", 0);
        	int descriptionsResId         = intent.getIntExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	int trackTypesResId           = intent.getIntExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	String filename               = intent.getStringExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME");
        	// When FILENAME is absent, filename is null and this can still be true. savePlaylist
        	// then reports ERROR_SAVING.
        	boolean saveAfterExpanding    = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        	
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
        		return;
        	} else if (playlist != null) {
	        	Resources res = getResources();
	        	
	        	if (res != null) {
	        		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	            	if (expander != null) {
		        		// The resource ids default to 0 when the extras are missing, and
		        		// getStringArray throws Resources.NotFoundException for an unknown id.
		        		String[] files          = res.getStringArray(filesResId);
		        		String[] titles         = res.getStringArray(titlesResId);
		        		String[] descriptions   = res.getStringArray(descriptionsResId);
		        		String[] trackTypes     = res.getStringArray(trackTypesResId);
		        		
		        		expander.description = playlist.description;
		        		expander.imageUrl = playlist.imageUrl;
		        		expander.link = playlist.link;
		        		expander.author = playlist.author;
		        		expander.autoMode = playlist.autoMode;
		        		newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            	}
	        	}
        	}
        	
        	// Stop here if cancelled, even if expanding succeeded
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, id);
        	} else if (newPlaylist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		AudioService.onPlaylistExpanded(playlist);
        		
        		if (newPlaylist != null) {
        			broadcastExpandingSuccess(newPlaylist);
        			currentPlaylist = newPlaylist;
        		}
        		if (saveAfterExpanding) {
        			savePlaylist(newPlaylist, filename);
        		}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastExpandingFailure(id);
        	}
        	
        } else if ("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.action.SAVE".equals(action)) {
        	
        	// SAVE PLAYLIST ACTION
        	
        	setStatus(PlaylistStatus.SAVING);
        	playlist            = currentPlaylist;
        	String filename     = intent.getStringExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME");
        	savePlaylist(playlist, filename);
        	
        } else if ("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.action.CANCEL".equals(action)) {
        	
        	// CANCEL ACTION
        	// This action is handled when starting the service, so ignore it here
        	
    	}
    }
    
    /**
     * Loads the given playlist file.
     * @param filename            The name of the file
     * @param maxAge              The maximum age of the file in milliseconds, or 0 for no limit
     * @return                    The loaded playlist or null if it could not be loaded or is stale
     */
    private final Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist             = null;
    	
    	fileLoader = new Playlist.PlaylistFile();
    	if (fileLoader != null) {
	        // Load and parse playlist from input file
	        try {
	        	// The time is taken before reading, so the time spent reading does not add to the
	        	// file's age.
	        	long now = System.currentTimeMillis();
	        	fileLoader.read(this, filename);
	        	
		        if (!fileLoader.isCancelled() && !fileLoader.hasError()) {
		        	long age       = now - fileLoader.timestamp;
		        	// A maxAge of 0 or less turns the age check off. A negative age means the
		        	// file's timestamp is ahead of the clock, and that also counts as stale. With
		        	// the 24h default, a file written 25h ago (90,000,000 ms) is stale.
		        	if (maxAge > 0 && (age < 0 || age > maxAge)) {
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
			        	playlist       = fileLoader.createPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
		        	}
		        } else if (fileLoader.hasError()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
        
        return playlist;
    }
    
    /**
     * Saves the given playlist to a file.
     * @param playlist           The playlist to save
     * @param filename           The name of the file where to save the playlist
     */
    private final void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !("".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		// The writer replaces any loader in fileLoader, so onDestroy and CANCEL act on the
    		// writer from here on.
    		fileLoader = new Playlist.PlaylistFile(playlist);
    		if (fileLoader == null) {
    			return;
    		}
	    	try {
	    		fileLoader.write(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
				broadcastSavingSuccess(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private final void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	// The status is written with commit(), which is synchronous, so the static is* queries see
    	// it right away, even from other components. The stored value outlives the process until
    	// the next setStatus.
    	persistStatus("STATUS", status);
    }
    
    private final void persistStatus(final String key, final PlaylistStatus status) {
    	// Mode 0 is MODE_PRIVATE. This file name must match the one used in readStatus.
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager", 0);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putString(key, status.name());
		    	editor.commit();
	    	}
    	}
    }
    
    private static final PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus   status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name does not match a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * These checks read the persisted status rather than the field, so callers do not need a
     * service instance.
     */
    static final boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static final boolean isLoadingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus   status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static final boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus   status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
	 * Creates a new intent to load a playlist from the given file
	 * @param context The context to use to build the intent
	 * @param filename The name of the file containing the playlist
	 * @return An intent to load a playlist from the given file
	 */
	final static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.action.LOAD", null, context, Radio225761_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Broadcasts the event of saving the playlist successfully.
	 * @param filename The name of the file where the playlist was saved
	 */
    private final void broadcastSavingSuccess(final String filename) {
		Intent   intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Broadcasts the event of having expanded the playlist successfully.
     * @param playlist The new expanded playlist
     */
	private final void broadcastExpandingSuccess(final Playlist playlist) {
		Intent   intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is also assigned here, before receivers are notified of the expanded
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that an error happened while expanding the playlist.
	 * @param playlistId The id of the playlist being expanded when there was an error
	 */
	private final void broadcastExpandingFailure(final String playlistId) {
		broadcastError(null, playlistId);
	}
	
    /**
     * Broadcasts the event of having loaded the playlist successfully.
     * @param filename The name of the file where the playlist is to be loaded from
     */
	private final void broadcastLoadingSuccess(final String filename) {
		Intent   intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that the playlist could not be loaded.
	 * @param filename The name of the file that was being loaded
	 */
	private final void broadcastLoadingFailure(final String filename) {
		Intent   intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error to signal a generic failure.
	 * @param filename The name of the file involved, or null
	 * @param playlistId The id of the playlist involved, or null
	 */
	private final void broadcastError(final String filename, final String playlistId) {
		Intent   intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which stage failed, for example NOT_FOUND or STALE versus
		// ERROR_LOADING.
		intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
    
	/**
	 * Every broadcast action is this prefix plus a suffix such as "broadcast.ERROR". Receivers
	 * must register the full string.
	 */
	static public final String getActionPrefix() {
		return "com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.";
	}
	
}
