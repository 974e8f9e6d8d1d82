/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through LocalBroadcastManager. LOAD reads a file and
 * stores the result in the static currentPlaylist. EXPAND and SAVE then read that same static
 * playlist, so one of them only works after a load or after setCurrentPlaylist. Every status
 * change is written both to a volatile field and to SharedPreferences, so the static
 * isExpanding-style checks can answer without a service instance. CANCEL is handled on the main
 * thread in onStartCommand. There it marks the live loader and expander as cancelled while the
 * worker is still busy with them.
 */
package com.mivorio.dev641680.app776916;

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

/*
 	Loads, expands and saves playlists in the background and reports the results
 	through local broadcasts.
 */
public class Radio225762_PlaylistManager extends IntentService {
    
	/**
	 * Request actions that callers put on intents sent to this service.
	 */
	public final static String ACTION_LOAD = "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.action.SAVE";    
    public final static String ACTION_CANCEL = "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.action.CANCEL";    
    
    /**
     * Broadcast actions sent back. Every failure goes out as ACTION_ERROR, except a failed load
     * that was not cancelled, which goes out as ACTION_PLAYLIST_NOT_LOADED.
     */
    public final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String ACTION_ERROR = "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.ERROR";
    
    /**
     * The four resource extras are ids of string arrays used by EXPAND. They default to 0 when
     * absent, and 0 is not a valid resource id, so EXPAND callers must supply all four.
     */
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app776916.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app776916.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app776916.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app776916.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_FILENAME = "com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app776916.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app776916.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev641680.app776916.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.mivorio.dev641680.app776916.PlaylistManager.extra.STATUS";
    
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader during a load and the writer during a save, so the cancel paths can reach
     * whichever one is active.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager localBroadcastManager;
    
 	/**
 	 * Static so the playlist outlives individual service instances and can be shared with the rest
 	 * of the package.
 	 */
 	private static Playlist currentPlaylist;
 	
 	static void setCurrentPlaylist(Playlist playlist) {
 		currentPlaylist = playlist;
 	}
 	
 	static Playlist getCurrentPlaylist() {
 		return currentPlaylist;
 	}
    
    public Radio225762_PlaylistManager() {
        super("Radio225762_PlaylistManager");

    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// During a save the loader field holds the writer, so it is left alone and a running write
    	// is not marked cancelled.
    	if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
    	}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel
        // reaches work already in progress instead of waiting behind it. The intent is still
        // passed to super, so it is also queued and later ignored by onHandleIntent.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	this.cancelled = true;
        	if (this.loader != null) {
        		this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        	}
        	if (this.expander != null) {
        		this.expander.cancel();
        	}
        	
        	// Stopping the service leads to onDestroy, which quits the IntentService looper, so
        	// intents still queued behind the current one are dropped.
        	stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	this.setStatus(PlaylistStatus.LOADING);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // The max age defaults to one day when the extra is missing. createLoadIntent
	                // passes 0 instead, and a zero age disables the staleness check in
	                // loadPlaylist.
	                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
	                Playlist result = null;
	                	
                	if (filename != null && !"".equals(filename)) { 
                		result = this.loadPlaylist(filename, maxAge);
                		
		                // Cancellation is tested before the result, so a load that was cancelled
		                // reports CANCELLED_LOADING even if it produced a playlist.
		                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	        				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		                	broadcastError(filename, null);
		                } else {
			                if (result != null) {
				                if (result != null) {
					                final Intent broadcastIntent = new Intent();
					                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					                // currentPlaylist is replaced before the broadcast is sent, so
					                // a receiver that calls getCurrentPlaylist sees the new
					                // playlist.
					                currentPlaylist = result;
					                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					                localBroadcastManager.sendBroadcast(broadcastIntent);
				                }
			                } else {
				                // This branch carries the status left by loadPlaylist, such as
				                // STALE or NOT_FOUND, so receivers can tell why nothing was
				                // loaded.
				                final Intent broadcastIntent = new Intent();
				                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				                localBroadcastManager.sendBroadcast(broadcastIntent);
			                }
		                }
                	} else {
        				this.setStatus(PlaylistStatus.ERROR_LOADING);
        				this.broadcastError(filename, null);
                	}
            } else if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist newPlaylist = null;
                // EXPAND builds on the playlist left by an earlier load. Without one, it
                // broadcasts an error with neither a filename nor an id.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
    				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                final String playlistToExpandId = playlistToExpand.id;
                final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set the save
                // still runs. savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
    				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistToExpand.id);
                	return;
                } else {
                	Resources resources = getResources();
                	if (resources != null) {
                		// The builder keeps the old id and title. The lines below copy the
                		// playback state across (index, repeat, shuffle, position, auto mode), so
                		// the expanded playlist continues from the same point.
                		this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                		if (this.expander != null) {
		                    final String[] files = resources.getStringArray(resFilesId);
		                    final String[] titles = resources.getStringArray(resTitlesId);
		                    final String[] descriptions = resources.getStringArray(resDescriptionsId);
		                    final String[] trackTypes = resources.getStringArray(resTrackTypesId);	
		                    this.expander.currentIndex = playlistToExpand.currentIndex;
		                    this.expander.repeatMode = playlistToExpand.repeatMode;
		                    this.expander.shuffleMode = playlistToExpand.shuffleMode;
		                    this.expander.position = playlistToExpand.position;
		                    this.expander.autoMode = playlistToExpand.autoMode;
		                    
                            newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                		}
                	}
                }
	                
                
                // A cancel that reached the expander overrides any playlist the builder returned.
                if (this.expander != null && this.expander.isCancelled()) {
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistToExpandId);
                } else if (newPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, and it is
					// called before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlistToExpand);
					
	                if (newPlaylist != null) {
		                final Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                currentPlaylist = newPlaylist;
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		                localBroadcastManager.sendBroadcast(broadcastIntent);
		                // The save runs on the same worker thread after the broadcast. It moves
		                // the status to SAVING and then to SAVED or ERROR_SAVING, so the persisted
		                // status ends as the save outcome rather than EXPANDED.
		                if (saveAfterExpanding) {
		                	this.savePlaylist(newPlaylist, filename);
		                }
	                }
                } else {
    				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistToExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever playlist is current. If there is none, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);    

                this.savePlaylist(playlistToSave, filename);

        		
            } else if (ACTION_CANCEL.equals(action)) {
            	// Also handled in onStartCommand()
            }
        }
    }
    
    /**
     * Reads the file into a new loader and rejects it when its timestamp is too far from the start
     * time. Example: with maxAge at one day (86400000 ms) and a file stamped two days earlier,
     * millis is 172800000, which is larger than maxAge, so the status is STALE and the method
     * returns null. A timestamp after the start time gives a negative millis, which is also
     * treated as stale. Only a fresh file produces a playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist result = null;
    	// The loader is stored in the field before read() begins, so onStartCommand and onDestroy
    	// can mark it cancelled while the read is running.
    	this.loader = new Playlist.PlaylistFile();
    	if (this.loader != null) {
	    	try {
	    		long start = System.currentTimeMillis();
	    		
		    	this.loader.read(this, filename);
		    	// A cancelled read that has no error leaves the status at LOADING and returns
		    	// null. The caller's cancellation check then reports CANCELLED_LOADING.
		    	if (!this.loader.isCancelled() && !this.loader.hasError()) {
			    	long millis = start - this.loader.timestamp;
			    	if (maxAge > 0 && (millis < 0 || millis > maxAge)) {                    		
	    				this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.createPlaylist(this);
	    				this.setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(result);
	    				
					}
		    	} else if (this.loader.hasError()) {
		    		this.setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
			 } catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result;
    }
    
    /**
     * On success the method returns early after broadcasting PLAYLIST_SAVED. A null playlist, a
     * null or empty filename and a failed write all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		this.setStatus(PlaylistStatus.SAVING);
	    	// The writer replaces the loader field, and because the status is SAVING at this
	    	// point, onDestroy leaves it running.
	    	this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader != null) {
				try {
			    	this.loader.write(this, filename);
			    	this.setStatus(PlaylistStatus.SAVED);
		    		this.broadcastSaved(filename);
		    		return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	} 
	    this.setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(filename, null);
    }
    
    /**
     * The status is mirrored to preferences so that the static checks below, which have no service
     * instance, read the same value as the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        
    	// This preferences name and the STATUS key must match the ones used by readStatus.
    	SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) { 
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so the new status can be
				// read back as soon as setStatus returns.
				editor.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the enum name
     * written by saveStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }
	    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
	
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * A max age of 0 turns off the staleness check, so a saved file of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio225762_PlaylistManager.ACTION_LOAD, null, context, Radio225762_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio225762_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The current status name is always attached. The filename and playlist id are attached only
	 * when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio225762_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * This prefix matches all the action and broadcast strings above, but not the extras, which
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.";
	}
}
