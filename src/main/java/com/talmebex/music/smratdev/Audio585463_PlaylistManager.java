/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is… helpers. The static currentPlaylist carries a playlist between requests:
 * load and expand set it, and save and expand read it, so a SAVE or EXPAND needs a playlist
 * already set. Cancellation arrives through onStartCommand on the main thread, which flags the
 * active loader or expander for the worker to notice.
 */
package com.talmebex.music.smratdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.talmebex.music.smratdev.Playlist.PlaylistExpander;
import com.talmebex.music.smratdev.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585463_PlaylistManager extends IntentService
{
	private static final String DOT = ".";
	private static final String PACKAGE_NAME = "com.talmebex.music.smratdev";
	/**
	 * Actions and broadcast actions share this prefix, which getActionPrefix exposes; extras use
	 * their own prefix.
	 */
	private static final String ACTION_PREFIX =
			PACKAGE_NAME + DOT +
			"Audio585463" + DOT +
			"PlaylistManager" + DOT;

	// extras are keyed without the activity name
	private static final String EXTRA_PREFIX =
			PACKAGE_NAME + DOT +
			"PlaylistManager" + DOT +
			"extra" + DOT;

	public static final String ACTION_SAVE = ACTION_PREFIX + "action" + DOT + "SAVE";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action" + DOT + "LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action" + DOT + "CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action" + DOT + "EXPAND";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ACTION_PREFIX =
			ACTION_PREFIX + "broadcast" + DOT;

	public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ACTION_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String CATEGORY = Intent.CATEGORY_DEFAULT;

	/**
	 * Preferences file that holds only the last status, under STATUS_PREF_KEY.
	 */
	private static final String STATE_PREFS_FILENAME =
			PACKAGE_NAME + DOT +
			"Audio585463" + DOT +
			"PlaylistManager";

	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance between requests and is shared with callers in
	 * the same process through the getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default used
	 * when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent retval = new Intent(ACTION_LOAD, null, context, Audio585463_PlaylistManager.class);
		retval.putExtra(Audio585463_PlaylistManager.EXTRA_FILENAME, filename);
		retval.putExtra(Audio585463_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return retval;
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not an enum constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(STATE_PREFS_FILENAME,
								Audio585463_PlaylistManager.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, status.name()));
		}
		return status;
	}
	
	/**
	 * These checks read the persisted status rather than the instance field, so they work without
	 * a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING);
	}
	
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
	
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager =
        	LocalBroadcastManager.getInstance(this);
    }
    
	public Audio585463_PlaylistManager() {

		super("Audio585463_PlaylistManager");

	}

	/**
	 * Returns null when the file is missing, stale, failed, cancelled or unreadable. On cancel the
	 * status is left unchanged; FAILED reports ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
    	Playlist retval = null;
    	// Stored in the field before loading starts so that a CANCEL handled on the main thread
    	// can mark it cancelled mid-load.
    	loader = new PlaylistLoader();
    	if (loader != null) {
	    	try {
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() &&
				     loader.state != PlaylistLoader.LoadState.FAILED) {
					// Age of the file at the start of this load. Example: maxAge 86400000 and a
					// file saved two hours earlier give 7200000, so it is FRESH; a saved time
					// later than now makes elapsed negative and the file STALE.
					long elapsed = startTime - loader.savedTime;
					if (maxAge <= 0L ||
							elapsed >= 0L &&
							elapsed <= maxAge) {
						retval = new Playlist(loader,this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retval);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.state == PlaylistLoader.LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return retval;
    }

	/**
	 * Writes p to a private app file; a null playlist or a null or empty name ends as ERROR_SAVING
	 * with an error broadcast and nothing written.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p == null
		||  fileName == null
		||  "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new PlaylistLoader(p);
        	if (loader != null) {
        		try {
					loader.state = PlaylistLoader.LoadState.SAVING;
    		    	DataOutputStream dos = null;
    				try {
    					dos = new DataOutputStream(
    							new BufferedOutputStream(
    							openFileOutput(fileName,MODE_PRIVATE)));
    					loader.write(dos);
    					loader.state = PlaylistLoader.LoadState.COMPLETED;
    				} catch (IOException e) {
    					loader.state = PlaylistLoader.LoadState.FAILED;
						throw e;
    				}
    				finally {
    					// An IOException from flush or close replaces any earlier one. Either way
    					// it reaches the outer catch and ends as ERROR_SAVING. A failed flush still
    					// closes the file.
    					if (dos != null) {
    						try {
    							dos.flush();
    						} catch (IOException ie) {
    							throw ie;
    						} finally {
								dos.close();
    						}
    					}
    				}
    				// Reached only when writing, flushing and closing all succeeded; any
    				// IOException jumps to the outer catch, so SAVED and the saved broadcast never
    				// follow a failed write.
    				setStatus(PlaylistStatus.SAVED);
    				Intent savedIntent = new Intent();
    				savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    				savedIntent.addCategory(CATEGORY);
    				savedIntent.putExtra(EXTRA_FILENAME, fileName);
    				broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
            }
		}
	}
	
	/**
	 * Updates the field first, then persists with commit, which writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
		final SharedPreferences prefs =
				   getSharedPreferences(STATE_PREFS_FILENAME, MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(STATUS_PREF_KEY, status.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status the field holds, so callers set the error status before calling this;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(CATEGORY);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time, so LOAD, SAVE and
	 * EXPAND never overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the file name is checked, so even a rejected request
				// briefly reports loading.
				setStatus(PlaylistStatus.LOADING);

				String fileName =
					intent.getStringExtra(EXTRA_FILENAME);

				// defaults to one day
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				if (fileName == null
				|| "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				String playlistId = null;

				Playlist p = loadPlaylist(fileName, maxAge);
				// A cancel flag from onStartCommand, or a cancelled loader or expander, turns the
				// outcome into CANCELLED_LOADING even if a playlist was read.
				if (!cancelRequested
				&&  (loader == null
				||   !loader.isCancelled())
				&&  (expander == null
				||   !expander.isCancelled())) {
					if (p != null) {
						playlistId = p.id;
					}
					else {
						// A null result without cancellation means missing, stale or failed; the
						// status loadPlaylist set goes out with this broadcast.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(CATEGORY);
						notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					if (p != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(CATEGORY);
						// The loaded playlist becomes current before receivers are told, so a SAVE
						// or EXPAND they send next finds it.
						setCurrentPlaylist(p);
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist p = getCurrentPlaylist();

				savePlaylist(p, fileName);

			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getCurrentPlaylist();

				if (playlist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
					return;
				}
				
				String oldPlaylistId = playlist.id;
				// Each extra names a string-array resource; the arrays reach the expander as
				// files, titles, descriptions and track types.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean shouldSavePlaylist = false;
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

				// A missing file name is null, which does not equal the empty string, so the save
				// flag is still read; savePlaylist then rejects the null name with ERROR_SAVING.
				if (!"".equals(fileName)) {
					shouldSavePlaylist =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				String playlistId = null;

				Resources res = null;
				
				Playlist p = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null
				     &&  (res = getResources()) != null) {
					// Stored in the field so onStartCommand and onDestroy can cancel it while
					// expand runs.
					expander = new PlaylistExpander(playlist.id,playlist.name);
					if (expander != null) {
						String[] titles = res.getStringArray(titlesResId);
						String[] files = res.getStringArray(filesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Title, cover art, description and sort order are copied from the current
						// playlist so the expanded one keeps them.
						expander.title = playlist.title;
						expander.coverArt = playlist.coverArt;
						expander.description = playlist.description;
						expander.sortOrder = playlist.sortOrder;
						p = expander.expand(files, titles, descriptions, trackTypes).build();
						
					}
				}
				// A cancel during expansion wins over any result built before it.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					playlistId = p.id;
					if (p != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(CATEGORY);
						// The expanded playlist replaces the current one before the broadcast, and
						// it is the one saved below.
						setCurrentPlaylist(p);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcastManager.sendBroadcast(expandedIntent);
					}
				}
				else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (shouldSavePlaylist) {
					savePlaylist(p, fileName);
				}
				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before IntentService queues the intent, so a
	 * CANCEL reaches the running work at once instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
		&&  ACTION_CANCEL.equals(intent.getAction())) {
	        cancelRequested = true;
	        if (loader != null) {
	        	loader.state = PlaylistLoader.LoadState.CANCELLED;
	        }
			if (expander != null) {
				expander.cancel();
			}
	        stopSelf();
	    }
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// In-progress loader and expander work is marked cancelled when the service is destroyed,
		// except for the loader while the status field says SAVING.
		if (status != PlaylistStatus.SAVING
		&& loader != null) {
			if (loader.state == PlaylistLoader.LoadState.LOADING
			||  loader.state == PlaylistLoader.LoadState.SAVING) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.state == PlaylistExpander.ExpandState.READY
			||  expander.state == PlaylistExpander.ExpandState.RUNNING) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

}
