package com.dravabex.diamondplatnumzsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the cache of audio files downloaded to local storage.
 * <p></p>
 * A cache is held in an {@link AudioCacheMap}, keyed by the original URI of each file, which is
 * distinct from the path of the local copy.
 * <p></p>
 * The cache currently in use is stored in the file named by {@link AudioCacheService#currentFilename}.
 */
public class AudioCacheService extends Service implements CacheStatusHolder
{	////////////////////////
	// STATIC
	////////////////////////
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * A null or empty filename is ignored, and a null map removes the entry. The concurrent map is
	 * created on first registration.
	 */
	public static void registerCacheMap(final String audioCacheFilename, AudioCacheMap audioCacheMap)
	{	if (audioCacheFilename != null && audioCacheFilename.length() > 0)
		{	if (cacheMaps == null)
			{	cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null)
			{	if (audioCacheMap != null)
				{	cacheMaps.put(audioCacheFilename, audioCacheMap);
				}
				else
				{	cacheMaps.remove(audioCacheFilename);
				}
			}
		}
	}

	/**
	 * audioCacheFilename must not be null. An empty name always gives false without reading
	 * preferences.
	 */
	static boolean isNotFound(Context context, final String audioCacheFilename)
	{	boolean isNotFound = false;
		if (audioCacheFilename.length() > 0)
		{	final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
			{	isNotFound = sp.getBoolean("notfound_" + audioCacheFilename, false);
			}
		}
		return isNotFound;
	}

	/**
	 * Returns null for a null or empty name, before any registration, or for an unregistered name.
	 */
	public static AudioCacheMap getCacheMap(final String currentFilename)
	{	AudioCacheMap cacheMap = null;
		if (currentFilename != null && currentFilename.length() > 0 && cacheMaps != null)
		{	cacheMap = cacheMaps.get(currentFilename);
		}
		return cacheMap;
	}

	/**
	 * Sets "notfound_" plus the filename in the same preferences file that isNotFound reads.
	 * apply() writes to disk asynchronously.
	 */
	static private void markNotFound(Context context, final String audioCacheFilename)
	{	if (audioCacheFilename != null && audioCacheFilename.length() > 0)
		{	final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
			{	final SharedPreferences.Editor ed = sp.edit();
				if (ed != null)
				{	ed.putBoolean("notfound_" + audioCacheFilename, true);
					ed.apply();
				}
			}
		}
	}
	

	////////////////////////
	// INSTANCE FIELDS
	////////////////////////
	/**
	 * The Local Broadcast Manager used to communicate status changes between the AudioCacheService and its clients
	 */
	  LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	private CacheStatusHolder.Listener listener;

	/**
	 * The source URLs of the downloads started by this service that have not finished yet
	 */
	private Set<String> pendingDownloads;

	/**
	 * Raised per accepted download request and lowered when a pending or current-cache download
	 * ends. Reaching zero saves the cache and leaves the foreground.
	 */
	private int foregroundCount;
	
	/**
	 * Both timestamps are in milliseconds and start at 0. Changes are unsaved only while
	 * lastModified is later than lastSaved.
	 */
	private long lastModified;
	private long lastSaved;
	/**
	 * When the save in progress was started. It becomes lastSaved once that save succeeds, so
	 * changes made while it runs stay unsaved.
	 */
	private long saveStarted;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * An empty value means no save is in progress from this service.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * An empty name means no cache file is chosen, and saves or loads of an empty name are
	 * ignored.
	 */
	String currentFilename = "";

	private String pendingLoadFilename = "";

	/**
	 * The {@link AudioCacheMap.Listener} for the {@link AudioCacheMap} currently in use.
	 * Broadcasts the result of the file deletions directed by the {@link AudioCacheMap}.
	 */
	private AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener()
	{
		/**
		 * Handle the completion result of deleting a local copy. Broadcasts either the deletion
		 * or an error message.
		 * @param fromUrlOrig
		 * @param toPath
		 * @param result
		 */
		@Override
		public final void onFileDeleted(final String fromUrlOrig, final String toPath, final boolean result)
		{	if( result )
			{	broadcastDeleted( fromUrlOrig, toPath );}
			else
			{	broadcastErrorFor( fromUrlOrig, getString( R.string.unable_to_delete_file, toPath ) );
			}
		}
	};
	
	/**
	 * The instance of the AudioCacheMap currently in use
	 */
	AudioCacheMap cacheMap = new AudioCacheMap( cacheMapListener );

	/**
	 * Set on the {@link AudioCacheMap} in use: marks the cache as changed, broadcasts the new
	 * status of an item and passes it on to {@link #listener}.
	 */
	private CacheStatusHolder.Listener statusListener = new CacheStatusHolder.Listener()
	{	@Override
		public final void onStatusChanged(final String fromUrlOrig, final CacheItem.CacheState status)
		{	lastModified = System.currentTimeMillis();
			final Intent statusIntent = new Intent();
			statusIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.STATUS", status.name());
			statusIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILE", fromUrlOrig);
			localBroadcastManager.sendBroadcast(statusIntent);
			if (listener != null)
			{	listener.onStatusChanged(fromUrlOrig, status);
			}
		}
	};
	
	public AudioCacheService()
	{	
	}
	
	/**
	 * A map already registered for the file is reused and gets this service's listeners. Otherwise
	 * a fresh empty map is registered at once and the load from disk is only started, so the
	 * service keeps working while the load runs.
	 */
	final void setCurrentFile(final String currentFilename, boolean isPendingDownload)
	{	// if there is already a map, swap it in
		final AudioCacheMap nextCache = getCacheMap(currentFilename);
		if (nextCache == null)
		{	cacheMap = new AudioCacheMap( cacheMapListener );
			cacheMap.statusListener = this.statusListener;
			registerCacheMap(currentFilename, cacheMap);
			loadCache(currentFilename);
		}
		else
		{	nextCache.listener = cacheMapListener;
			nextCache.statusListener = statusListener;

			if (isPendingDownload)
			{	// merge any downloads pending at the time into the downloaded file cache
				// Merging happens only into a different object, which keeps a map from being
				// merged into itself.
				if (cacheMap != null && nextCache != cacheMap)
				{	nextCache.mergeFrom(cacheMap);
				}
			}

			cacheMap = nextCache;
		}
		this.currentFilename = currentFilename;
	}

	public final void setProgress(final String fromUrlOrig, int progress)
	{	if (cacheMap != null)
		{	
			cacheMap.setProgress(fromUrlOrig, progress);
		}
	}

	public final void setStatus(final String fromUrlOrig, CacheItem.CacheState status)
	{	if (cacheMap != null)
		{	cacheMap.setStatus(fromUrlOrig, status);
		}
	}

	public final void setCached(final String fromUrlOrig, boolean isCached)
	{	if (cacheMap != null)
		{	cacheMap.setCached(fromUrlOrig, isCached);
		}
	}
	
	/**
	 * Never returns null. Without a map it returns CacheItem.empty().
	 */
	public final CacheItem getItem(final String fromUrlOrig)
	{	CacheItem item;
		if (cacheMap != null)
		{	item = cacheMap.getItem(fromUrlOrig);
		}
		else
		{	item = CacheItem.empty();
		}
		return item;
	}

	public final boolean isDownloading(final String fromUrlOrig)
	{	boolean isDownloading = false;
		if (cacheMap != null)
		{	isDownloading = cacheMap.isDownloading(fromUrlOrig);
		}
		return isDownloading;
	}

	public final boolean hasEntry(final String fromUrlOrig)
	{	boolean hasEntry = false;
		if (cacheMap != null)
		{	hasEntry = cacheMap.hasEntry(fromUrlOrig);
		}
		return hasEntry;
	}

	/**
	 * Returns "" when there is no map.
	 */
	public final String getPath(final String fromUrlOrig)
	{	String path = "";
		if (cacheMap != null)
		{	path = cacheMap.getPath(fromUrlOrig);
		}
		return path;
	}


	/**
	 * Check whether the current AudioCache has unsaved changes, and if so, save it.
	 */
	private void saveIfChanged()
	{	if (hasUnsavedChanges())
		{	startSaveCache( currentFilename, cacheMap );
		}
	}
	
	/**
	 * Checks if there are updates to the audio cache map that have not been saved to persistent
	 * storage.
	 * @return true if {@link AudioCacheService#lastModified} is more recent
	 * than {@link #lastSaved}
	 */
	private boolean hasUnsavedChanges()
	{	return lastModified > lastSaved;
	}

	/**
	 * Starts the {@link AudioCacheSaver} service to save the audio cache map to disk,
	 * provided that a save of the same file has not yet been started.<p/>
	 * The {@link AudioCacheSaverReceiver} is notified when the saving is completed.
	 * @param saveFilename 
	 * @param saveMap 
	 */
	private void startSaveCache(final String saveFilename, AudioCacheMap saveMap)
	{	// if there is not already a save of this file in progress requested from this service
		// At most one save per filename is in flight. A save of a different file may still start
		// while another is running, and it replaces savingFilename.
		if (saveFilename != null && saveFilename.length() > 0 && saveMap != null && !saveFilename.equals(savingFilename))
		{	// create an intent to save the specific audioCacheMap, for which a Foreground Service is used
			final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
			// Only the filename travels in the intent, so the map is registered under that name
			// first, where getCacheMap can find it.
			registerCacheMap( saveFilename, saveMap );
			saveCacheIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME", saveFilename);
			savingFilename = saveFilename;
			saveStarted = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveCacheIntent);
		}
	}

	final void saveCache(String saveFilename)
	{	startSaveCache(saveFilename, cacheMap);
	}
	
	/**
	 * A BroadcastReceiver to handle the conclusion of an {@link AudioCacheSaver} task
	 * by updating the last saved Timestamp so as to indicate that the audio cache has no
	 * unsaved changes that need to be written out to disk.<p/>
	 * Also clears {@link #savingFilename} to permit saving to be called next time there
	 * are changes to save, and starts any load that was waiting for the save.
	 * 
	 * @see {@link AudioCacheService#onCreate()}
	 * 
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{	
		@Override
	    public void onReceive(Context context, Intent intent) 
	    {	final String action = intent.getAction();
	    	if ("com.dravabex.diamondplatnumzsongs.AudioCacheSaver.broadcast.SAVED".equals(action))
	    	{	// On success: the filename in the intent should match savingFilename and we only need
	    		// to note when the save was started
	    		final String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME");
	    		// A SAVED result for any other filename is ignored and leaves lastSaved unchanged.
	    		if (filename != null && filename.equals(savingFilename))
	    		{	lastSaved = saveStarted;
	    			final Intent savedIntent = new Intent();
	    			savedIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.SAVED");
	    			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			savedIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME", filename);
	    			localBroadcastManager.sendBroadcast(savedIntent);
					// Cleared before a waiting load starts, so the next change can be saved again.
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) 
					{	loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
	    		}
	    	}
	    	else if ("com.dravabex.diamondplatnumzsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	    	{	// for the cancellation of a specific file save, check to see if the filename 
	    		// in this is the filename the service was saving
	    		final String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME");
	    		if (filename != null && filename.equals(savingFilename))
	    		{	// clear the file being written
	    			broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) 
					{	loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
	    		}
	    	}
	    	else if ("com.dravabex.diamondplatnumzsongs.AudioCacheSaver.broadcast.ERROR".equals(action))
	    	{	// on an error the active file is cleared
	    		final String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME");
	    		if (filename != null && filename.equals(savingFilename))
	    		{	// in this case we don't have a message to send, we just have to report that 
	    			// something went wrong
	    			broadcastError();
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) 
					{	loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
	 	       }
	    	}
	    }
	}
	
	public final boolean downloadFile(String fromUrl, boolean restart, boolean autoPlay, PendingIntent autoPlayIntent)
	{	// if there is already a download pending for this url, don't start another one
		// This check comes before startForeground so that a repeated request for a queued URL does
		// not raise foregroundCount a second time.
		if (isPending(fromUrl))
		{	// Might as well return true because the provided url is already queued for download
			return true;
		}

		if (cacheMap != null && fromUrl != null && fromUrl.length() > 0 )
		{	// If the AudioCache already has the file downloaded and restart is false, we broadcast
			// that it is already in the cache
			if (!restart && cacheMap.hasEntry(fromUrl))
			{	final String checkPath = cacheMap.getPath(fromUrl);
				final File downloadedFile = new File(checkPath);
				if (downloadedFile.exists())
				{	cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
					final Intent alreadyDownloadedIntent = new Intent();
					alreadyDownloadedIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyDownloadedIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI", fromUrl);
					alreadyDownloadedIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.TO_PATH", checkPath);
					localBroadcastManager.sendBroadcast(alreadyDownloadedIntent);
	    			return true;
				}
			}
			
			// When offline nothing is queued and false is returned.
			if( ConnectivityUtils.isConnected() )
			{	// Only a request that starts a download raises the count and enters the foreground.
				final Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				foregroundCount++;
				startForeground(R.id.audio_download_notification, notification);

				// Mark the item as queued until the download starts
				cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

				final File cacheDirectory = new File(cacheMap.getDirectory());
				// mkdirs returns false when the directory already exists, so its result is not
				// checked.
				cacheDirectory.mkdirs();

				// The path is stored before the intent is built, and the intent reads it back
				// through getPath.
				final String toPath = cacheMap.createPath(fromUrl);
				cacheMap.setPath(fromUrl, toPath);

				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI", fromUrl);
				downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.TO_PATH", cacheMap.getPath(fromUrl));
				final String acceptMime = "audio/*";
				downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.ACCEPT_HEADER", acceptMime);
				downloadIntent.putExtra( "com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY", autoPlay );
				// Records which cache file the download belongs to, so the receivers can tell
				// whether the current cache has changed since.
				downloadIntent.putExtra( "com.dravabex.diamondplatnumzsongs.extra.AUDIO_CACHE_FILENAME", currentFilename );
				downloadIntent.putExtra( "com.dravabex.diamondplatnumzsongs.extra.TIMESTAMP", System.currentTimeMillis() );

				if (autoPlayIntent != null)
				{	downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.OVERWRITE", false);
				
				// Reject HTML responses
				final ArrayList<String> bannedMimes = new ArrayList<String>();
				bannedMimes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.dravabex.diamondplatnumzsongs.extra.UNACCEPTABLE_MIME_TYPES", bannedMimes);

				startService(downloadIntent);
				// Recorded after the download service is started, so that completions can be
				// matched to this request.
				addPending(fromUrl);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Add the key of a file to download to the set of pending downloads.
	 * @param key
	 */
	private void addPending(String key)
	{	if (pendingDownloads == null)
		{	pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{	@Override
		public void onReceive(Context context, Intent intent) 
		{	final String action = intent.getAction();
			final String receivingCacheFilename = intent.getStringExtra( "com.dravabex.diamondplatnumzsongs.extra.AUDIO_CACHE_FILENAME" );
			boolean isCurrentCache = receivingCacheFilename != null && receivingCacheFilename.equals( currentFilename );

			if ( "com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{	final String fromUrlOrig = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI");
				if (fromUrlOrig != null && fromUrlOrig.length() > 0)
				{	if ( isCurrentCache || cacheMap.isDownloading( fromUrlOrig ) )
					{	final String toPath = intent.getStringExtra( "com.dravabex.diamondplatnumzsongs.extra.TO_PATH" );
						cacheMap.setStatus( fromUrlOrig, CacheItem.CacheState.DOWNLOADING );
						// Adds the URL to the pending set, so its later completion is counted as
						// this service's.
						addPending( fromUrlOrig );
						// broadcast DOWNLOADING
						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction( "com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.DOWNLOADING" );
						downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
						downloadingIntent.putExtra( "com.dravabex.diamondplatnumzsongs.extra.FROM_URI", fromUrlOrig );
						downloadingIntent.putExtra( "com.dravabex.diamondplatnumzsongs.extra.TO_PATH", toPath );
						localBroadcastManager.sendBroadcast( downloadingIntent );
					}
				}
			}
			
			if ("com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{	final String fromUrlOrig = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI");
				if (fromUrlOrig != null && fromUrlOrig.length() > 0)
				{	// only handle the success here if the download belongs to the current cache
					// or the item in the cache is still marked as downloading
					if( isCurrentCache || cacheMap.isDownloading( fromUrlOrig ) )
					{	final String toPath = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.TO_PATH");


						// note that this download has finished
						cacheMap.setCached(fromUrlOrig, true);
						cacheMap.setStatus(fromUrlOrig, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY", false ) )
						{	PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent != null)
							{
								try
								{	autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{	// the autoplay intent is no longer valid; nothing to play
								}
							}
						}

						// whether this download counts towards the foreground notification
						boolean dismissService = false;
						// This must be decided before the URL is removed from pendingDownloads
						// below, because isPending would be false afterwards and the foreground
						// count would never drop for this download.
						if (isCurrentCache || isPending(fromUrlOrig))
						{	dismissService = true;
						}
						if (pendingDownloads != null)
						{	pendingDownloads.remove(fromUrlOrig);
							if (pendingDownloads.isEmpty())
							{	pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUrlOrig, toPath);
						if (dismissService)
						{	foregroundCount--;
							// The count is clamped at zero. The cache is saved before leaving the
							// foreground, while the save can still be started.
							if (foregroundCount <= 0)
							{	foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download requested for another cache file is recorded in that file
					// by the AudioCacheUpdater
					if( !isCurrentCache )
					{	final String toPath = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.TO_PATH");
						if( receivingCacheFilename != null )
						{	if( !receivingCacheFilename.isEmpty() )
							{	if( fromUrlOrig != null )
								{	if( !fromUrlOrig.isEmpty() )
									{	if( toPath != null )
										{	if( !toPath.isEmpty() )
											{	final Intent updateIntent = new Intent( "com.dravabex.diamondplatnumzsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
												if( intent != null )
												{	updateIntent.putExtras( intent.getExtras() );
												}
												updateIntent.putExtra( "com.dravabex.diamondplatnumzsongs.extra.AUDIO_CACHE_FILENAME", receivingCacheFilename );
												updateIntent.putExtra( "com.dravabex.diamondplatnumzsongs.extra.KEY", fromUrlOrig );
												updateIntent.putExtra( "com.dravabex.diamondplatnumzsongs.extra.PATH", toPath );
												ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			if( "com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{	final String fromUrlOrig = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI");
				if (fromUrlOrig != null && fromUrlOrig.length() > 0)
				{	if( isCurrentCache || cacheMap.isDownloading( fromUrlOrig ) )
					{	long bytes = intent.getLongExtra("com.dravabex.diamondplatnumzsongs.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.dravabex.diamondplatnumzsongs.extra.TOTAL_BYTES", 0);
						String message = "";
						final String toPath = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.TO_PATH");
						if (toPath != null)
						{	// show only the file name of the path
							// Keeps only the last path segment, e.g. "/music/a.mp3" gives "a.mp3".
							// Backslash is tried when there is no slash, and a path with no
							// separator is shown whole.
							int start = toPath.lastIndexOf('/');
							if (start < 0)
							{	start = toPath.lastIndexOf('\\');
							}
							if (start >= 0)
							{	message = toPath.substring(start + 1);
							}
							else
							{	message = toPath;
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(message)
								.setProgress((int) totalBytes, (int) bytes, false)
								.build();
						// The same id as the foreground notification, so each progress update
						// replaces that notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.CANCELLED".equals(action))
			{	final String fromUrlOrig = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI");
				if ( fromUrlOrig != null && fromUrlOrig.length() > 0 && ( isCurrentCache || cacheMap.isDownloading( fromUrlOrig ) ) )
				{	cacheMap.setStatus(fromUrlOrig, CacheItem.CacheState.CANCELLED);

					if( ( isCurrentCache || isPending(fromUrlOrig)) )
					{	if (pendingDownloads != null)
						{	pendingDownloads.remove(fromUrlOrig);
							if (pendingDownloads.isEmpty())
							{	pendingDownloads = null;
							}
						}
	
						foregroundCount--;
						if (foregroundCount <= 0)
						{	foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.ERROR".equals(action))
			{	final String fromUrlOrig = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI");
				if (fromUrlOrig != null && fromUrlOrig.length() > 0)
				{	if( ( isCurrentCache || cacheMap.isDownloading( fromUrlOrig ) ) )
					{	cacheMap.setStatus(fromUrlOrig, CacheItem.CacheState.ERROR);

						final String errorString = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.ERROR_MESSAGE");
						// As in broadcastErrorFor, the text goes in ERROR_MESSAGE and the URL in FILE.
						if (errorString != null && errorString.length() > 0)
						{	final Intent errorIntent = new Intent();
							errorIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.ERROR_MESSAGE", errorString);
							errorIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILE", fromUrlOrig);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{	broadcastError();
						}
						
						if( ( isCurrentCache || isPending(fromUrlOrig)) )
						{	if (pendingDownloads != null)
							{	pendingDownloads.remove(fromUrlOrig);
								if (pendingDownloads.isEmpty())
								{	pendingDownloads = null;
								}
							}

							foregroundCount--;
							if (foregroundCount <= 0)
							{	foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false without a map, with an empty URL, when offline or when there is no entry. When
	 * the entry has no path it returns true with nothing changed.
	 */
	public final boolean deleteCache(final String fromUrlOrig)
	{	if (cacheMap != null && fromUrlOrig != null && fromUrlOrig.length() > 0
				&& ConnectivityUtils.isConnected() && cacheMap.hasEntry(fromUrlOrig))
		{	final String fromPath = cacheMap.getPath(fromUrlOrig);
			if (fromPath != null && fromPath.length() > 0)
			{	final File sourceFile = new File(fromPath);
				if (sourceFile.exists())
				{	new FileDeleter(new FileDeleter.Callback()
					{	@Override
						public final void onResult(boolean result) 
						{	if (result)
							{	cacheMap.setCached(fromUrlOrig, false);
								cacheMap.setStatus(fromUrlOrig, CacheItem.CacheState.READY);
								broadcastDeleted(fromUrlOrig, fromPath);
							}
							else
							{	broadcastErrorFor(fromUrlOrig, getString(R.string.unable_to_delete_file, fromPath));
							}
						}
					}).execute(fromPath);
					// true means the deletion has started. The entry is reset only in the
					// callback, after the file is gone.
					return true;
				}
				// the file is not on disk, so only the entry is reset
				cacheMap.setCached(fromUrlOrig, false);
				cacheMap.setStatus(fromUrlOrig, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}
	
	final void broadcastError()
	{	final Intent errorIntent = new Intent();
		errorIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra means the error is not tied to a specific file.
		errorIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorFor(String fromUrlOrig, String errorMessage)
	{	final Intent errorIntent = new Intent();
		errorIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILE", fromUrlOrig);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Whether the specified key corresponds to a file whose download was started by this service
	 * and has not finished yet.
	 * @param key
	 * @return true if the {@link Set} {@link #pendingDownloads} contains the specified key, 
	 * false if not
	 */
	final boolean isPending(String key)
	{	return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	final void broadcastDownloaded(String fromUrlOrig, String filePath)
	{	final Intent downloadIntent = new Intent();
		downloadIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.DOWNLOADED");
		downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI", fromUrlOrig);
		downloadIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(downloadIntent);
	}

	/**
	 * Used for cancelled saves and cancelled loads alike, and carries the cache filename rather
	 * than a URL.
	 */
	final void broadcastCancelled(String filename)
	{	final Intent doneIntent = new Intent();
		doneIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.CANCELLED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(doneIntent);
	}

	final void broadcastDeleted(String fromUrlOrig, String filePath)
	{	final Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI", fromUrlOrig);
		deletedIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(deletedIntent);
	}

	final void broadcastLoaded(String filename)
	{	final Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.dravabex.diamondplatnumzsongs.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(loadedIntent);
	}
	
	/**
	 * Queues without restart or autoplay, so an existing local copy is reused.
	 */
	public final boolean download(String fromUrlOrig)
	{	return downloadFile(fromUrlOrig,  false, false, null);
	}


	/**
	 * A BroadcastReceiver to handle the conclusion of an {@link AudioCacheUpdater} task,
	 * which records a download in a cache file other than the current one.<p/>
	 * 
	 * @see {@link AudioCacheService#onCreate()}
	 * 
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{	
		@Override
	    public void onReceive(Context context, Intent intent) 
	    {	final String action = intent.getAction();
	    	// Autoplay fires and DOWNLOADED is broadcast for any key. Only a key still pending
	    	// here lowers the foreground count.
	    	if ("com.dravabex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
	    	{	final String key =  intent.getStringExtra( "com.dravabex.diamondplatnumzsongs.extra.KEY" );
		    	if( key != null && !key.isEmpty() )
		    	{	final String path =  intent.getStringExtra( "com.dravabex.diamondplatnumzsongs.extra.PATH" );
		    		final boolean handlePlayIntent = intent.getBooleanExtra( "com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY", false );
					if( handlePlayIntent )
					{	PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY_INTENT");
						if( autoPlayIntent != null )
						{	try
							{	autoPlayIntent.send();
							}
							catch( PendingIntent.CanceledException cancelX )
							{	// this is highly unlikely
							}
						}
					}
					// If the download was pending in this service, finish it
					if( isPending( key ) )
					{	if( pendingDownloads != null )
						{	pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() )
							{	pendingDownloads = null;
							}
						}
						broadcastDownloaded( key, path );
						foregroundCount--;
						if( foregroundCount <= 0 )
						{	foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
					else
					{	broadcastDownloaded( key, path );
					}
	    		}
	    	}
	    	else if( "com.dravabex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
	    	{	final String key =  intent.getStringExtra( "com.dravabex.diamondplatnumzsongs.extra.KEY" );
	    		if( key != null && !key.isEmpty() )
	    		{	// If the download was pending in this service, finish it
	    			if( isPending( key ) )
					{	if( pendingDownloads != null )
						{	pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() )
							{	pendingDownloads = null;
							}
						}
	
						foregroundCount--;
						if( foregroundCount <= 0 )
						{	foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
	    		}
	    	}
	    	else if( "com.dravabex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
	    	{	final String key = intent.getStringExtra( "com.dravabex.diamondplatnumzsongs.extra.KEY" );
	    		if( key != null && !key.isEmpty() )
	    		{	// If the download was pending in this service, finish it
	    			if( isPending( key ) )
					{	if( pendingDownloads != null )
						{	pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() )
							{	pendingDownloads = null;
							}
						}

						foregroundCount--;
						if( foregroundCount <= 0 )
						{	foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
	    		}
	    	}
	    }
	}
	
	/**
	 * Begin loading the {@link AudioCacheMap} from disk persistent storage.
	 * The {@link AudioCacheLoader} reports back when the loading is completed via the
	 * broadcast receiver {@link AudioCacheLoaderReceiver}
	 */
	final void loadCache(String filename)
	{	if( filename != null && filename.length() > 0 )
		{	if( !filename.equals( loadingFilename ) )
			{	final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
				loadCacheIntent.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(loadCacheIntent);
				if (filename.equals(pendingLoadFilename))
				{	pendingLoadFilename = "";
				}
			}
		}
	}

	/**
	 * A BroadcastReceiver to handle the conclusion of an {@link AudioCacheLoader} task.
	 * A map loaded for merging is merged with the current map, after which its file is
	 * deleted and marked as not found.<p/>
	 * 
	 * @see {@link AudioCacheService#onCreate()}
	 * 
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{	
		@Override
	    public void onReceive(Context context, Intent intent) 
	    {	final String action = intent.getAction();
	    	if ("com.dravabex.diamondplatnumzsongs.AudioCacheLoader.broadcast.LOADED".equals(action))
	    	{	final String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME");
	    		
	    		if (filename != null && filename.length() > 0)
	    		{	final boolean mergeAndDelete = intent.getBooleanExtra("com.dravabex.diamondplatnumzsongs.extra.MERGE_AND_DELETE", false);
	    			// The map loaded under filename absorbs the current map and becomes current.
	    			// It is re-registered under currentFilename, and then the imported file is
	    			// deleted, marked not found and dropped from the registry.
	    			if (mergeAndDelete)
	    			{	// merge the loaded map with the current one, then delete its file and
	    				// mark it as not found
						boolean dirty = false;
						// A merge request for the current file itself is ignored, so a cache file
						// is never merged into itself or deleted.
						if( filename != null && filename.length() > 0 && !filename.equals( currentFilename ) )
						{	AudioCacheMap map = AudioCacheService.getCacheMap( filename );
	
							// replace the current cache with this one
							if( map != null )
							{	map.listener = cacheMapListener;
								map.statusListener = statusListener;

								if( map != cacheMap )
								{	if( cacheMap != null )
									{	map.mergeFrom( cacheMap );
									}
								}

								cacheMap = map;
								
								// Re-registered under the current name so that later lookups and
								// saves of currentFilename use the merged map.
								registerCacheMap( currentFilename, cacheMap );

				    			// The imported cache file lives in the app's private files
				    			// directory. Its deletion result is ignored.
				    			File importFile = getFileStreamPath(filename);
				    			String stringPath = importFile.getAbsolutePath();
				    			if( importFile.exists() )
				    			{	new FileDeleter(new FileDeleter.Callback()
				    				{	@Override
				    					public final void onResult(boolean result) 
				    					{
				    					}
				    				}).execute(stringPath);
			    				}
				    			
				    			markNotFound(AudioCacheService.this, filename);
	
								// remove this filename from the base list
								if( filename != null && filename.length() > 0 )
								{	if( cacheMaps != null )
									{	cacheMaps.remove( filename );
									}
								}
								
								dirty = true;
							}
	                    }
	    				
	    				
		    			if (dirty)
		    			{	lastModified = System.currentTimeMillis();
			    			broadcastLoaded(filename);
		    			}
	    			}
	    			else if (filename.equals(currentFilename))
	    			{	setCurrentFile(filename, true);
		    			
	    				if (filename.equals(pendingLoadFilename))        				
	    				{	pendingLoadFilename = "";
	    				}
	    					
		    			lastModified = System.currentTimeMillis();
		    			broadcastLoaded(filename);
			    		// loadingFilename is cleared only here, on cancellation, on a missing file
			    		// and on error. A LOADED without MERGE_AND_DELETE for a file other than
			    		// currentFilename changes nothing.
			    		loadingFilename = "";
	    			}
	    		}
	    	}
	    	else if ("com.dravabex.diamondplatnumzsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	    	{	// for the cancellation of a specific file load, check to see if the filename
	    		// in this is the filename the service was loading
	    		final String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME");
	    		if (filename != null && filename.equals(loadingFilename))
	    		{	broadcastCancelled(filename);
					loadingFilename = "";
	    		}
	    	}
	    	else if ("com.dravabex.diamondplatnumzsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
	    	{	// A cache file to merge that is not found is marked as "not found" via its
	    		// SharedPreferences key
	    		final String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME");
	    		boolean mergeAndDelete = intent.getBooleanExtra("com.dravabex.diamondplatnumzsongs.extra.MERGE_AND_DELETE", false);
	    		// A missing merge source is only marked not found. It never raises an error or
	    		// clears loadingFilename.
	    		if (mergeAndDelete)
	    		{	markNotFound(AudioCacheService.this, filename); 
	    		}
	    		else if (filename != null && filename.equals(loadingFilename))
	    		{	// otherwise, if the file not found is currently being loaded, we can broadcastError()
    				broadcastError();
					loadingFilename = "";
	    		}
	    	}
	    	else if ("com.dravabex.diamondplatnumzsongs.AudioCacheLoader.broadcast.ERROR".equals(action))
	    	{	// on an error the active file is cleared
	    		final String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME");
	    		boolean mergeAndDelete = intent.getBooleanExtra("com.dravabex.diamondplatnumzsongs.extra.MERGE_AND_DELETE", false);
	    		// Errors while loading a merge source are ignored. Only the file being loaded as
	    		// the current cache reports an error.
	    		if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
	    		{	broadcastError();
					loadingFilename = "";
	 	        }
	    	}
	    }
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{	return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{	super.onCreate();
		
		// use the v4 LocalBroadcast manager for intra-app communication
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// get the notification manager
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// create the notification channel
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{	String channelId = "audio_cache";
			// The channel id above must match the one given to NotificationCompat.Builder in
			// getNotificationBuilder, or the notification has no channel on Android O and later.
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			// Low importance and secret lockscreen visibility keep the download notification
			// silent and hidden on the lock screen.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The shared EMPTY map is replaced with a map of this service's own, so that status
		// changes can be routed to this service.
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
		{	cacheMap = new AudioCacheMap( cacheMapListener );
		}
		cacheMap.statusListener = this.statusListener;

		// Each receiver is created and registered only once, which guards against registering it
		// twice.
		if (downloaderReceiver == null)
		{	IntentFilter downloadFilter = new IntentFilter("com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.PROGRESS");
	    	downloadFilter.addAction("com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.CANCELLED");
	    	downloadFilter.addAction("com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{	localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (saverReceiver == null)
		{	IntentFilter saveFilter = new IntentFilter("com.dravabex.diamondplatnumzsongs.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.dravabex.diamondplatnumzsongs.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.dravabex.diamondplatnumzsongs.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{	localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
				// no file is being saved yet
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null)
		{	IntentFilter loadFilter = new IntentFilter("com.dravabex.diamondplatnumzsongs.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.dravabex.diamondplatnumzsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.dravabex.diamondplatnumzsongs.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.dravabex.diamondplatnumzsongs.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{	localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{	IntentFilter updaterFilter = new IntentFilter("com.dravabex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.dravabex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.dravabex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{	localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{	if (downloaderReceiver != null)
		{	localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{	localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{	localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{	localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The save runs after the receivers are unregistered, so its completion broadcast is not
		// handled here and lastSaved stays unchanged.
		saveIfChanged();
		
		// The map can outlive the service in the static registry, so its listeners are detached to
		// stop callbacks into a destroyed service.
		if (cacheMap != null)
		{	cacheMap.listener = null;
			cacheMap.statusListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{	super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{	return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	final String action = intent.getAction();
		// START only needs the service to be running
		if( action.equals( "com.dravabex.diamondplatnumzsongs.AudioCache.action.START" ) )
		{
		}

		else if( action.equals( "com.dravabex.diamondplatnumzsongs.AudioCache.action.SAVE_CACHE" ) )
		{	String filenameToSave = intent.getStringExtra( "com.dravabex.diamondplatnumzsongs.extra.FILENAME" );
			// An empty or missing FILENAME falls back to currentFilename. If both are empty, the
			// save is ignored.
			if( ( filenameToSave == null || filenameToSave.length() == 0 ) && currentFilename != null && currentFilename.length() > 0)
			{	filenameToSave = currentFilename;
			}
			
			// With ONLY_IF_CHANGED set, the save starts only when there are unsaved changes.
			boolean onlyIfChanged = intent.getBooleanExtra("com.dravabex.diamondplatnumzsongs.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{	saveCache(filenameToSave);
			}
		}

		else if( action.equals( "com.dravabex.diamondplatnumzsongs.AudioCache.action.LOAD_CACHE" ) )
		{	String filenameToLoad = intent.getStringExtra( "com.dravabex.diamondplatnumzsongs.extra.FILENAME" );
			// An empty or missing FILENAME falls back to currentFilename. If both are empty,
			// loadCache ignores it.
			if( ( filenameToLoad == null || filenameToLoad.length() == 0 ) && currentFilename != null && currentFilename.length() > 0)
			{	filenameToLoad = currentFilename;
			}
			
			loadCache(filenameToLoad);
		}

		else if( action.equals( "com.dravabex.diamondplatnumzsongs.AudioCache.action.SET_ITEM" ) )
		{	
		}

		else if (action.equals("com.dravabex.diamondplatnumzsongs.AudioCache.action.DOWNLOAD"))
		{	// download the file specified in the intent's FROM_URI extra
			String fromUriOrig = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI");
			// OVERWRITE becomes the restart flag, so it forces a new download even when the file
			// is already cached.
			boolean overwrite = intent.getBooleanExtra("com.dravabex.diamondplatnumzsongs.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra( "com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY", false );

			// This will pass along the PendingIntent (if one is added via the caller's Intent)
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dravabex.diamondplatnumzsongs.extra.AUTOPLAY_INTENT");
			downloadFile(fromUriOrig, overwrite, autoPlay, autoPlayIntent);
		}
		else if( action.equals( "com.dravabex.diamondplatnumzsongs.AudioCache.action.DELETE" ) )
		{	// delete the local copy of the file specified in the intent's FROM_URI extra
			String fromUriOrig = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FROM_URI");
			deleteCache( fromUriOrig );
		}

		// The service is not restarted by the system after being killed, so the foreground count
		// and pending set are lost with it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{	super.onTaskRemoved(rootIntent);
	}

	/**
	 * Lazily creates the builder of the download progress notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{	if (notificationBuilder == null)
		{	notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		// The builder is shared, so a value set for one build, such as the progress bar, persists
		// into later builds unless overwritten.
		return notificationBuilder;
	}

}
