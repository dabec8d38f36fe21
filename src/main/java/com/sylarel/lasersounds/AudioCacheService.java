package com.sylarel.lasersounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.sylarel.lasersounds.CacheItem.CacheStatus;
import com.sylarel.lasersounds.DeleteFileTask.DeleteFileCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * @summary: A Service to provide access to a cache of downloaded files.<br>
 * <br>
 * The cache is saved with AudioCacheSaver and loaded with AudioCacheLoader.<br>
 * When AudioCacheLoader broadcasts success, this Service takes ownership of the loaded cache.<br>
 * Files are downloaded into the cache by FileDownloader.<br>
 */
public class AudioCacheService extends Service implements AudioCache 
{
	private final Handler handler = new Handler();
	
	/** name of the file the cache was last loaded from; the cache is saved to it in onDestroy() */
	String loadedFileName = "";
	
	/** name of a cache file to load once the current save has finished.<br>
	 * Set to "" after issuing a load, or after saving the cache.
	 */
	String pendingLoadFileName = "";
	
	/** The cache object managed by this Service */
	AudioCache cache = new AudioCacheMap();
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private CacheListener listener;
	/** true when a saver is started and does not complete
	 * Set to false when receiving broadcast of saved, or cancelled, or error. */
	private boolean isSaving;
	/** true when a loader is started and does not complete
	 * Set to false after receiving broadcast of loaded, or cancelled, or error.  */
	private boolean isLoading;
	private String savingFileName;
	private String loadingFileName;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning true makes later binds call onRebind().
		return true;
	}
	
	@Override
	public void onCreate() 
	{
		// cache = null, or cache referencing AudioCacheMap.EMPTY
		if ( cache == null || cache == AudioCacheMap.EMPTY ) 
		{
			cache = new AudioCacheMap();
		}
		// Every status change of the cache is broadcast and also passed to the listener set
		// through setListener(), if any.
		cache.setListener(new CacheListener() {	
			@Override
			public void onStatusChanged(String filePath, CacheStatus cacheStatus) 
			{
				broadcastStatusChange(filePath, cacheStatus);
				if ( listener != null ) listener.onStatusChanged(filePath, cacheStatus);
			}
		});
		
		// register file downloader, saver and loader receivers
		
		// file downloader receiver
		if ( downloaderReceiver == null ) 
		{
			IntentFilter filter = new IntentFilter("com.sylarel.lasersounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sylarel.lasersounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sylarel.lasersounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sylarel.lasersounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) registerAppReceiver(downloaderReceiver, filter);
		}
		if ( saverReceiver == null ) 
		{
			// saver receiver
			IntentFilter filter = new IntentFilter("com.sylarel.lasersounds.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sylarel.lasersounds.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sylarel.lasersounds.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) 
			{
				registerAppReceiver(saverReceiver, filter);
				// Saving and loading state start cleared only when the receivers are first
				// registered.
				isSaving = false;
				savingFileName = "";
			}
		}
		if ( loaderReceiver == null ) 
		{
			// loader receiver
			IntentFilter filter = new IntentFilter("com.sylarel.lasersounds.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sylarel.lasersounds.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sylarel.lasersounds.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) 
			{
				registerAppReceiver(loaderReceiver, filter);
				isLoading = false;
				loadingFileName = "";
			}
		}
	}
	
	/** register a receiver for broadcasts sent by this application */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) 
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) 
		{
			// From API 33 the receiver is registered as not exported, so only this app's
			// broadcasts reach it. Older versions take no export flag.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else 
		{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String action = intent.getAction();
		String fileName;
		// Unknown actions, and SET_ITEM, are ignored.
		if ( action.equals("com.sylarel.lasersounds.AudioCache.action.START") ) 
		{
			// starting the service is all this action does
		}
		else if ( action.equals("com.sylarel.lasersounds.AudioCache.action.SAVE_CACHE") ) 
		{
			fileName = intent.getStringExtra("com.sylarel.lasersounds.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name.
			if ( fileName == null || fileName.length() == 0 ) fileName = "com.sylarel.lasersounds_cache.dat";
			saveCache( fileName );
		}
		else if ( action.equals("com.sylarel.lasersounds.AudioCache.action.LOAD_CACHE") ) 
		{
			fileName = intent.getStringExtra("com.sylarel.lasersounds.extra.FILENAME");
			if ( fileName == null || fileName.length() == 0 ) fileName = "com.sylarel.lasersounds_cache.dat";
			loadCache( fileName );
		}
		else if ( action.equals("com.sylarel.lasersounds.AudioCache.action.SET_ITEM") ) 
		{
			// not handled
		}
		else if ( action.equals("com.sylarel.lasersounds.AudioCache.action.DOWNLOAD") ) 
		{
			String fileUrl = intent.getStringExtra("com.sylarel.lasersounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.sylarel.lasersounds.extra.OVERWRITE", false); // default false
			boolean autoplay = intent.getBooleanExtra("com.sylarel.lasersounds.extra.AUTOPLAY", false);
			startDownload(fileUrl, overwrite, autoplay);
		}
		else if ( action.equals("com.sylarel.lasersounds.AudioCache.action.DELETE") ) 
		{
			String fileUrl = intent.getStringExtra("com.sylarel.lasersounds.extra.FROM_URI");
			deleteItem(fileUrl);
		}
		
		// The service is not restarted after being killed.
		return Service.START_NOT_STICKY;
	}
	
	/** save the cache using AudioCacheSaver */
	final void saveCache(final String fileName) 
	{
		// A second save to the file already being saved is dropped. The cache must be an
		// AudioCacheMap, or the cast below throws.
		if ( fileName != null && fileName.length() > 0 && cache != null && (!fileName.equals(savingFileName)) ) 
		{
			final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			intent.putExtra("com.sylarel.lasersounds.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.sylarel.lasersounds.extra.FILENAME", fileName);
			isSaving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}
	
	/** load a cache using AudioCacheLoader */
	final void loadCache(String fileName) 
	{
		// do not load a file that is already loading or a file without name
		if ( fileName != null && fileName.length() > 0 && cache != null && (!fileName.equals(loadingFileName)) ) 
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.sylarel.lasersounds.extra.FILENAME", fileName);
			
			isLoading = true;
			loadingFileName = fileName;
			startService(intent);
			
			// if load intent is regarding pending load filename, set it to ""
			if ( fileName.equals(pendingLoadFileName) ) pendingLoadFileName = "";
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// unregister file download receiver
		if ( downloaderReceiver != null ) 
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) 
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			savingFileName = "";
		}
		if ( loaderReceiver != null ) 
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFileName = "";
		}
		
		// save cache using AudioCacheSaver
		saveCache(loadedFileName);
		
		// unregister from listening to cache
		if ( cache != null ) cache.setListener(null);
		// From here on, every AudioCache method below returns its default, such as false, "", NONE
		// or an empty item, instead of touching a cache.
		cache = null;
	}
	
	final void broadcastStatusChange(String filePath, CacheStatus cacheStatus) 
	{
		final Intent intent = new Intent();
		intent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, for example "READY".
		intent.putExtra("com.sylarel.lasersounds.extra.STATUS", cacheStatus.name());
		intent.putExtra("com.sylarel.lasersounds.extra.FILE", filePath);
		sendBroadcast(intent);
	}
	
	final void broadcastError() 
	{
		final Intent intent = new Intent();
		intent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error names no file, so FILE is "".
		intent.putExtra("com.sylarel.lasersounds.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) 
	{
		final Intent intent = new Intent();
		intent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sylarel.lasersounds.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * implementation of interface AudioCache
	 */
	@Override
	public final void setListener(CacheListener listener) 
	{
		this.listener = listener;
	}
	@Override
	public final boolean containsItem(String fileUrl) 
	{
		// cache is null after onDestroy(), hence the guard in each of these methods.
		return (cache != null) ? cache.containsItem(fileUrl) : false;
	}
	@Override
	public final boolean hasFile(String fileUrl) 
	{
		return (cache != null) ? cache.hasFile(fileUrl) : false;
	}
	@Override
	public final CacheStatus getStatus(String fileUrl) 
	{
		return (cache != null) ? cache.getStatus(fileUrl) : CacheStatus.NONE;
	}
	@Override
	public final String getFilePath(String fileUrl) 
	{
		return (cache != null) ? cache.getFilePath(fileUrl) : "";
	}
	@Override
	public final CacheItem getItem(String fileUrl) 
	{
		return (cache != null) ? cache.getItem(fileUrl) : CacheItem.empty();
	}
	@Override
	public final String getDisplayName(String fileUrl) 
	{
		return (cache != null) ? cache.getDisplayName(fileUrl) : "";
	}
	@Override
	public final void setProgress(String fileUrl, int progress) 
	{
		if ( cache != null ) cache.setProgress(fileUrl, progress);
	}
	@Override
	public final void setProgressAndStatus(String fileUrl, int progress, CacheStatus status) 
	{
		if ( cache != null ) cache.setProgressAndStatus(fileUrl, progress, status);
	}
	@Override
	public final void setStatus(String fileUrl, CacheStatus status) 
	{
		if ( cache != null ) cache.setStatus(fileUrl, status);
	}
	@Override
	public final void setPath(String fileUrl, String filePath) 
	{
		if ( cache != null ) cache.setPath(fileUrl, filePath);
	}
	@Override
	public final void setDownloaded(String fileUrl, boolean isDownloaded) 
	{
		if ( cache != null ) cache.setDownloaded(fileUrl, isDownloaded);
	}
	@Override
	public final String generatePath(String fromUri) 
	{
		return (cache != null) ? cache.generatePath(fromUri) : "";
	}
	@Override
	public final String getCacheDirectory() 
	{
		return (cache != null) ? cache.getCacheDirectory() : "";
	}
	
	/** download a file into the cache, or report it as already in the cache */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay) 
	{
		if ( cache != null && fromUri != null && fromUri.length() > 0 ) 
		{
			// An existing entry is reused only if its file is still on disk. If the file is gone,
			// this falls through and downloads it again.
			if ( !overwrite && cache.hasFile(fromUri) ) 
			{
				// the file is already in the cache:
				// send a broadcast instead, for the caller to decide what to do with the file.
				// fileUrl, filePath and autoplay are important to open the file
				final String filePath = cache.getFilePath(fromUri);
				final File file = new File(filePath);
				if ( file.exists() ) 
				{
					// since the file exists, set status to ready
					cache.setStatus(fromUri, CacheStatus.READY);
					final Intent intent = new Intent();
					intent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.sylarel.lasersounds.extra.FROM_URI", fromUri);
					intent.putExtra("com.sylarel.lasersounds.extra.TO_PATH", filePath);
					intent.putExtra("com.sylarel.lasersounds.extra.AUTOPLAY", autoplay);
	    			sendBroadcast(intent);
	    			// Returns true without downloading. The ALREADY_IN_CACHE broadcast carries the
	    			// URI, path and autoplay flag so a receiver can open the file.
	    			return true;
				}
			}
			// With no network, nothing changes and false is returned.
			if ( NetworkUtils.isAvailable() ) 
			{
				// set CacheStatus QUEUED. Start FileDownloader
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				
				final File cacheDir = new File( cache.getCacheDirectory() );
				cacheDir.mkdirs();
				
				// generate the path for the incoming file from the Uri
				final String filePath = cache.generatePath(fromUri);
				// The path is stored first because the TO_PATH extra below reads it back from the
				// cache.
				cache.setPath(fromUri, filePath);
				// Start FileDownloader
				final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				// arguments: URL, file path, accepted and unacceptable types
				intent.putExtra("com.sylarel.lasersounds.extra.FROM_URI", fromUri);
				intent.putExtra("com.sylarel.lasersounds.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.sylarel.lasersounds.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.sylarel.lasersounds.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite. The overwrite argument only
				// controls the already-in-cache check above.
				intent.putExtra("com.sylarel.lasersounds.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableMimetypes = new ArrayList<String>();
				unacceptableMimetypes.add("text/html");
			
				intent.putStringArrayListExtra("com.sylarel.lasersounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
				
				startService(intent);
				return true;
			}
		}
		return false;
	}
	
	/** delete a file from the cache
	 * @param fromUri an Uri */
	public final boolean deleteItem(final String fromUri) 
	{
		// Unless the cache has the file, nothing happens and false is returned.
		if ( cache != null && fromUri != null && fromUri.length() > 0 && cache.hasFile(fromUri) ) 
		{
			final String filePath = cache.getFilePath(fromUri);
			if ( filePath != null && filePath.length() > 0 ) 
			{
				final File file = new File(filePath);
				if ( file.exists() ) 
				{
					// delete in a background thread
					final DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileCallback() 
					{
						@Override
						public void onDeleteFinished(boolean fileDeleted) 
						{
							if ( fileDeleted ) 
							{
								// The entry stays in the cache, marked not downloaded, with status
								// READY. The service's own methods skip the cache once onDestroy
								// has dropped it.
								setDownloaded(fromUri, false);
								setStatus(fromUri, CacheStatus.READY);
								
								final Intent intent = new Intent();
								intent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.sylarel.lasersounds.extra.FROM_URI", fromUri);
								intent.putExtra("com.sylarel.lasersounds.extra.TO_PATH", filePath);
					    		sendBroadcast(intent);
							}
							else 
							{
								final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
								
								// send an ERROR intent
					    		final Intent intent = new Intent();
					    		intent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.ERROR");
					    		intent.addCategory(Intent.CATEGORY_DEFAULT);
					    		intent.putExtra("com.sylarel.lasersounds.extra.ERROR_MESSAGE", errorMessage);
					    		// For this error, FILE carries the URI and ERROR_MESSAGE carries
					    		// the text.
					    		intent.putExtra("com.sylarel.lasersounds.extra.FILE", fromUri);
					    		sendBroadcast(intent);
							}
						}					
					});
					deleteTask.execute(filePath);
				}
				else 
				{	// file is no more there
					// The file is already missing, so only the entry is updated, and no DELETED
					// broadcast is sent.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheStatus.READY);
				}
			}
			// True means the request was taken, not that the file is gone. The deletion itself
			// finishes later in the callback.
			return true;
		}
		return false;
	}
	
	/** A receiver to get FileDownloader's broadcast and update the cache. */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if ( "com.sylarel.lasersounds.FileDownloader.broadcast.DOWNLOADING".equals(action) ) 
			{
				final String fromUri = intent.getStringExtra("com.sylarel.lasersounds.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 ) 
				{
					// Only URIs already in the cache are updated and forwarded. Downloader
					// broadcasts for unknown URIs are dropped.
					if ( cache.containsItem(fromUri) ) 
	        		{
						final String filePath = intent.getStringExtra("com.sylarel.lasersounds.extra.TO_PATH");
						// update cache status
						cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
						// pass this message on to listening clients
						final Intent clientIntent = new Intent();
						clientIntent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.DOWNLOADING");
						clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
						clientIntent.putExtra("com.sylarel.lasersounds.extra.FROM_URI", fromUri);
						clientIntent.putExtra("com.sylarel.lasersounds.extra.TO_PATH", filePath);
						sendBroadcast(clientIntent);
	        		}
				}
			}
			if ( "com.sylarel.lasersounds.FileDownloader.broadcast.DOWNLOADED".equals(action) ) 
			{
				final String fromUri = intent.getStringExtra("com.sylarel.lasersounds.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri) )
				{
					final String filePath = intent.getStringExtra("com.sylarel.lasersounds.extra.TO_PATH");
					// update cache status
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.sylarel.lasersounds.extra.AUTOPLAY", false);
					// pass the message to listening client
					final Intent clientIntent = new Intent();
					clientIntent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.DOWNLOADED");
					clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
					clientIntent.putExtra("com.sylarel.lasersounds.extra.FROM_URI", fromUri);
					clientIntent.putExtra("com.sylarel.lasersounds.extra.TO_PATH", filePath);
					clientIntent.putExtra("com.sylarel.lasersounds.extra.AUTOPLAY", autoplay);
					sendBroadcast(clientIntent);
				}
			}
			else if ( "com.sylarel.lasersounds.FileDownloader.broadcast.CANCELLED".equals(action) ) 
			{
				final String fromUri = intent.getStringExtra("com.sylarel.lasersounds.extra.FROM_URI");
				// A cancel only updates the status. Nothing is forwarded to clients.
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri) ) {
					// update cache status
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			}
			else if ( "com.sylarel.lasersounds.FileDownloader.broadcast.ERROR".equals(action) ) 
			{
				final String fromUri = intent.getStringExtra("com.sylarel.lasersounds.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri) ) {
					// update cache status
					cache.setStatus(fromUri, CacheStatus.ERROR);
					// receive the message from FileDownloader
					final String errorMessage = intent.getStringExtra("com.sylarel.lasersounds.extra.ERROR_MESSAGE");
					// Here the error text travels in the FILE extra. Without a text, a generic
					// error with an empty FILE is sent.
					if ( errorMessage != null && errorMessage.length() > 0 ) {
						// pass the message on to listening clients
						final Intent clientIntent = new Intent();
						clientIntent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.ERROR");
						clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
						clientIntent.putExtra("com.sylarel.lasersounds.extra.FILE", errorMessage);
						sendBroadcast(clientIntent);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/** A receiver to get AudioCacheSaver's broadcast and take appropriate actions. */
	public class AudioCacheSaverReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			String fileName;
			if ( "com.sylarel.lasersounds.AudioCacheSaver.broadcast.SAVED".equals(action) ) 
			{
				fileName = intent.getStringExtra("com.sylarel.lasersounds.extra.FILENAME");
				// Replies for a file other than the one being saved are ignored and leave isSaving
				// unchanged.
				if ( fileName != null && fileName.equals(savingFileName) ) 
				{
					// other receivers may display this message
					final Intent clientIntent = new Intent();
					clientIntent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.SAVED");
					clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
					clientIntent.putExtra("com.sylarel.lasersounds.extra.FILENAME", fileName);
					sendBroadcast(clientIntent);
					
					isSaving = false;
					savingFileName = "";
					
					// load cache file if there is a pending load
					if ( (pendingLoadFileName != null) && pendingLoadFileName.length() > 0 ) 
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ( "com.sylarel.lasersounds.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) 
			{
				fileName = intent.getStringExtra("com.sylarel.lasersounds.extra.FILENAME");
				if ( fileName != null && fileName.equals(savingFileName) ) 
				{
					broadcastCancelled(fileName);
					
					isSaving = false;
					savingFileName = "";
					
					// load cache file if there is a pending load
					if ( (pendingLoadFileName != null) && pendingLoadFileName.length() > 0 ) 
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ( "com.sylarel.lasersounds.AudioCacheSaver.broadcast.ERROR".equals(action) ) 
			{
				fileName = intent.getStringExtra("com.sylarel.lasersounds.extra.FILENAME");
				if ( fileName != null && fileName.equals(savingFileName) ) 
				{
					broadcastError();
					
					isSaving = false;
					savingFileName = "";
					
					// load cache file if there is a pending load
					if ( (pendingLoadFileName != null) && pendingLoadFileName.length() > 0 ) 
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/** A receiver to get AudioCacheLoader's broadcast and take appropriate actions. */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			String fileName;
			if ( "com.sylarel.lasersounds.AudioCacheLoader.broadcast.LOADED".equals(action) ) 
			{
				fileName = intent.getStringExtra("com.sylarel.lasersounds.extra.FILENAME");
				// Only the reply for the load now in progress is taken. Replies naming any other
				// file are ignored.
				if ( fileName != null && fileName.equals(loadingFileName) ) 
				{
					// replace the old cache with this loaded object
					loadedFileName = fileName;
					// The loaded object replaces the current cache. It arrives without a listener,
					// so one is set below, the same as in onCreate(), to keep status broadcasts
					// and the bound listener working.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.sylarel.lasersounds.extra.AUDIO_CACHE");
					
					if ( fileName.equals(pendingLoadFileName) ) pendingLoadFileName = "";
					
					// listen to changes
					cache.setListener(new CacheListener() {	
						@Override
						public void onStatusChanged(String filePath, CacheStatus cacheStatus) 
						{
							broadcastStatusChange(filePath, cacheStatus);
							if ( listener != null ) listener.onStatusChanged(filePath, cacheStatus);
						}
					});
					
					final Intent clientIntent = new Intent();
					clientIntent.setAction("com.sylarel.lasersounds.AudioCache.broadcast.LOADED");
					clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
					clientIntent.putExtra("com.sylarel.lasersounds.extra.FILENAME", fileName);
					sendBroadcast(clientIntent);
					
					isLoading = false;
					loadingFileName = "";
				}
			}
			else if ( "com.sylarel.lasersounds.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) 
			{
				fileName = intent.getStringExtra("com.sylarel.lasersounds.extra.FILENAME");
				if ( fileName != null && fileName.equals(loadingFileName) ) 
				{
					broadcastCancelled(fileName);
					
					isLoading = false;
					loadingFileName = "";
				}
			}
			else if ( "com.sylarel.lasersounds.AudioCacheLoader.broadcast.ERROR".equals(action) ) 
			{
				fileName = intent.getStringExtra("com.sylarel.lasersounds.extra.FILENAME");
				if ( fileName != null && fileName.equals(loadingFileName) ) 
				{
					broadcastError();
					
					isLoading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
