/*
 * Android service that owns an audio download cache and hands the slow work to separate
 * downloader, saver, loader and delete workers, turning their results back into cache updates and
 * its own broadcasts. Work arrives either as start intents, which onStartCommand routes, or as
 * direct calls on the bound instance. The bound instance also forwards the cache accessor methods
 * to the current cache. Results come back as broadcasts caught by three receivers, which onCreate
 * registers and onDestroy removes. Saves and loads are tracked by their pending file names, and
 * switching files saves the current file first, then loads the queued name once that save ends.
 */
package com.mivorio.dev245803.app307233;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app307233.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore itself, so a bound client sees the same get and set methods as the
 * cache. Most of these forward to the current cache field and return a neutral value ("", false,
 * NONE or an empty item) when that field is null.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();

    /**
     * Replaced wholesale when a load completes and set to null in onDestroy, which is why the
     * proxy methods check it for null first.
     */
    private AudioCacheStore cache;
    /**
     * Name of the file the current cache came from. It stays empty until a LOADED result arrives,
     * and requestLoad and onDestroy use it as the file to save back to.
     */
    private String loadedName = "";
    private boolean saving;
    /**
     * File name of the save in progress, or empty when idle. saveCache refuses a second request
     * for the same name, and the saver receiver ignores results for any other name.
     */
    private String pendingSaveName;
    private boolean loading;
    /**
     * File name of the load in progress, or empty when idle. It plays the same role for loadCache
     * and the loader receiver as pendingSaveName does for saving.
     */
    private String pendingLoadName;
    /**
     * File to load once the save of the current file ends. A later requestLoad overwrites it, so
     * only the newest request is kept.
     */
    private String queuedLoad = "";
    private StatusListener listener; // optional listener of status changes
    /**
     * Each receiver is null while unregistered. onCreate registers only those still null and
     * onDestroy nulls them again, so each is registered at most once per lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The cache is built here so the proxy methods already work before onCreate. onCreate still
     * replaces it if it is null or the shared EMPTY instance.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(); // create an empty cache
    }

    /**
     * First attaches a forwarding listener to the cache: it broadcasts each status change, then
     * passes it on to the optional outside listener. Then each receiver is registered if needed.
     * The saver and loader bookkeeping is reset only when its receiver is newly registered.
     */
    @Override
    public void onCreate() {
        NetworkState.init(this); // download() and deleteDownload() ask it
        if (cache == null || cache == AudioCacheMap.EMPTY) { // don't use the shared AudioCacheMap.EMPTY instance
            cache = new AudioCacheMap();
        }
        cache.setListener(new StatusListener() { // setup a listener in our cache, to broadcast status changes
            @Override
            public void setStatus(String uri, CacheState status) {
                broadcastStatusChange(uri, status);
                if (listener != null) {
                    listener.setStatus(uri, status);
                }
            }
        });
        // Monitor FileDownloader broadcasts
        if (downloaderReceiver == null) {
            // CATEGORY_DEFAULT is added because a filter must list every category an incoming
            // intent carries for that intent to match.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev245803.app307233.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app307233.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app307233.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app307233.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        // Monitor AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev245803.app307233.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev245803.app307233.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app307233.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                pendingSaveName = "";
            }
        }
        // Monitor AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev245803.app307233.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app307233.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app307233.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * On API 33 and newer the receivers are registered as not exported, so only this app or the
     * system can deliver to them. Older releases take no such flag, so the plain overload is used.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Routes each start intent by its action, which must be present because it is compared with
     * equals directly. SET_ITEM and unknown actions do nothing. START_NOT_STICKY tells the system
     * not to recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {  // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Save and load both fall back to the same default file name, so unnamed save and load
            // requests address the same data.
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev245803.app307233_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev245803.app307233_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The OVERWRITE extra becomes reCache, and missing boolean extras default to false.
            // The boolean result is not used here.
            download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false)
            );
        } else if (action.equals(ACTION_DELETE)) {
            deleteDownload(
                    intent.getStringExtra(EXTRA_FROM_URI)
            );
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Passes the cache to AudioCacheSaver as an extra, which needs the cast to AudioCacheMap. Any
     * other store type throws ClassCastException here. A name equal to the pending save is
     * skipped. Example: calling saveCache("a") twice before SAVED arrives starts one saver; once
     * SAVED clears pendingSaveName, another call starts a new one.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveName)) {
            Intent service = new Intent(this, AudioCacheSaver.class);
            service.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            service.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            pendingSaveName = filename;
            startService(service);
        }
    }

    /**
     * Starts AudioCacheLoader for the name and records it as pending; the loaded map arrives later
     * through AudioCacheLoaderReceiver. A repeat of the pending name is ignored. Clearing a
     * matching queuedLoad stops the saver receiver from starting the same load a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingLoadName)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            pendingLoadName = filename;
            startService(service);
            if (filename.equals(queuedLoad)) { // clear the queue, so long as we match this file name
                queuedLoad = "";
            }
        }
    }

    /**
     * Switches the active cache file without losing the current one. Example: with loadedName "a",
     * requestLoad("b") sets queuedLoad to "b" and saves "a"; when the saver reports SAVED,
     * CANCELLED or ERROR for "a", loadCache("b") runs. If a save of "a" is already pending, no new
     * save starts, but "b" still loads when that save ends.
     */
    public final void requestLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (loadedName == null || loadedName.length() == 0) { // Not loaded already, so just load it now
                loadCache(filename);
            } else if (!filename.equals(loadedName)) { // another file is the active cache
                queuedLoad = filename; // queue our request, replacing any older queued request
                saveCache(loadedName); // save our current cache before acting on our request
            } else { // clear our request, since it already matches the loaded file
                queuedLoad = "";
            }
        }
    }

    /**
     * Initiate a queued download of the requested URI
     * Will not download if one of these is true:
     * The specified URI is zero length or null
     * The AudioCache service has no cache
     * reCache is false and we already have a downloaded file for this item
     * (an ALREADY_IN_CACHE broadcast is sent instead)
     * @param uri URI to download
     * @param reCache Set true to force downloading a new copy of the file, and to replace the current for this item
     * @param autoPlay Set true to tell the download service to broadcast that the downloaded item should play when complete
     * @return true if the item was already cached or the download was started
     */
    public final boolean download(String uri, boolean reCache, boolean autoPlay) {
        if (cache != null && uri != null && uri.length() > 0) {
            // Without reCache, an item that already has a file is reused only if that file still
            // exists on disk.
            if (!reCache && cache.hasFile(uri)) {
                String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    // READY plus the ALREADY_IN_CACHE broadcast, which carries the stored path and
                    // the autoplay flag, replace a download in this case.
                    cache.setStatus(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_CACHED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
                // If the file isn't found, allow it to be re-downloaded
            }
            // With no network, nothing is queued and false is returned, with the cache left as it
            // was.
            if (NetworkState.isAvailable()) {
                // Add the requested item
                cache.setStatus(uri, CacheState.QUEUED);
                // Ensure the directory exists
                new File(cache.getDirectory()).mkdirs();
                // A new path is generated and stored before the downloader starts, and the intent
                // reads it back from the cache, so the downloader writes where the cache records
                // the file.
                String path = cache.generatePath(uri);
                cache.setPath(uri, path);
                // Start the download
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                intent.putExtra("com.mivorio.dev245803.app307233.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // reCache has already been used above to decide whether to reuse the old file. The
                // downloader always gets OVERWRITE false together with a newly generated path.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> badMimes = new ArrayList<>();
                badMimes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev245803.app307233.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                startService(intent);

                return true;
            }
        }
        return false;
    }

    /**
     * Cancel a download. Only items that are currently downloading are cancelled.
     * @param uri URI to cancel
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState state = cache.getStatus(uri);
            if (state == CacheState.QUEUED) {
                // queued items are left as they are
            } else if (state == CacheState.DOWNLOADING) {
                // Cancelling is a start request to FileDownloader with its CANCEL action and the
                // URI. The CANCELLED broadcast that comes back is what sets the cache status.
                Intent cancel = new Intent("com.mivorio.dev245803.app307233.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra(EXTRA_FROM_URI, uri);
                startService(cancel);
            }
        }
    }

    /**
     * Delete a downloaded file. If the requested file name is zero length or null, the request will
     * be ignored (returns false).<br/>
     * If the provided file name does not exist, we mark its file as not saved and set its cache status
     * to READY as if we just deleted it (does not send a "DELETED" broadcast).<br/>
     * If the provided file name does exist, we start a delete task (nothing deleted yet).
     * If the task reports that a deletion happened, we mark its file as not saved, set its cache status
     * to READY, then broadcast DELETED; otherwise an ERROR is broadcast.<br/>
     * @param uri URI where the cached download is stored
     * @return false is nothing happened. True means one or more of these could still happen:
     * (1) the file is queued for deletion (2) the saved flag and cache status will be updated
     * (3) a DELETED broadcast will occur
     */
    public final boolean deleteDownload(final String uri) {
        // Every condition must hold, including network availability and a recorded file for the
        // URI; otherwise false is returned and the cache is untouched. A recorded but empty path
        // still returns true without changing anything.
        if (cache != null && uri != null && uri.length() > 0 && NetworkState.isAvailable() && cache.hasFile(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback runs when the task reports back, so the saved flag and status
                    // change only then. uri and path are final so the callback can capture them.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setFileSaved(uri, false);
                                cache.setStatus(uri, CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setFileSaved(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, so bound clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Proxy methods for AudioCacheMap ------------------------------
    @Override
    public final String getDirectory() {
        // These proxies keep working after onDestroy has cleared the cache: they return empty or
        // neutral values instead of throwing.
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean hasFile(String uri) {
        return cache != null ? cache.hasFile(uri) : false;
    }

    @Override
    public final void setFileSaved(String uri, boolean saved) {
        if (cache != null) {
            cache.setFileSaved(uri, saved);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final CacheState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return cache != null ? cache.generatePath(uri) : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        // The listener is stored on the service rather than on the cache, so it survives a load
        // replacing the cache. The forwarding listener set in onCreate, and again after each load,
        // calls it.
        this.listener = listener;
    }
    // Proxy methods for AudioCacheMap ------------------------------

    @Override
    public void onDestroy() {
        // The receivers are removed first. That also clears pendingSaveName, so the final save
        // below is not skipped as a repeat of an earlier request.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        // Saves back to the loaded file; with nothing loaded, the empty name makes saveCache do
        // nothing. Its saver receiver is already gone, so no result for this save is handled here.
        saveCache(loadedName);
        if (cache != null) {
            // Detaching the forwarding listener stops later status changes on the map from
            // broadcasting or reaching the outside listener.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Maps FileDownloader results onto cache status for URIs the cache already holds and ignores
     * all others. It uses cache without a null check, so it depends on being unregistered in
     * onDestroy before the cache is cleared.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app307233.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(uri, CacheState.DOWNLOADING);
                        // The DOWNLOADING rebroadcast carries the path reported by the downloader,
                        // not the one stored in the cache.
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ("com.mivorio.dev245803.app307233.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setFileSaved(uri, true);
                        cache.setStatus(uri, CacheState.DOWNLOADED);
                        // The AUTOPLAY flag read from the downloader's broadcast, false if absent,
                        // is forwarded so a listener can start playback.
                        broadcastDownloaded(uri, path, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                    }
                }
            } else if ("com.mivorio.dev245803.app307233.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        // Only the status is updated here; this branch sends no CANCELLED
                        // broadcast of its own.
                        cache.setStatus(uri, CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev245803.app307233.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        cache.setStatus(uri, CacheState.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With a message, the error broadcast names the URI and carries the
                        // message; without one, broadcastError sends an empty file extra.
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(uri, error);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the pending save name, so results for other files are ignored. All
     * three outcomes clear the pending save and then start any queued load, so a load asked for
     * through requestLoad still runs if the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app307233.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastSaved(filename);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        // loadCache already clears a matching queuedLoad. This second clear covers
                        // a load that was skipped because the same name was already pending.
                        queuedLoad = "";
                    }
                }
            } else if ("com.mivorio.dev245803.app307233.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if ("com.mivorio.dev245803.app307233.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes state: it swaps in the received map, makes its file the loaded name and
     * rewires the listener. CANCELLED and ERROR keep the previous cache and loadedName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app307233.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    loadedName = filename;
                    // The old map is dropped here without being saved. requestLoad saves it first,
                    // but a LOAD_CACHE start intent goes straight to loadCache and does not.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // Dropping a queued request for this same file stops it from being loaded
                    // again after a later save ends.
                    if (filename.equals(queuedLoad)) {
                        queuedLoad = "";
                    }
                    // Once we load our new cache, re-wire the listener back to us
                    cache.setListener(new StatusListener() { // setup a listener in our cache, to broadcast status changes
                        @Override
                        public void setStatus(String uri, CacheState status) {
                            broadcastStatusChange(uri, status);
                            if (listener != null) {
                                listener.setStatus(uri, status);
                            }
                        }
                    });
                    // Broadcast our loaded file name
                    broadcastLoaded(filename);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.mivorio.dev245803.app307233.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.mivorio.dev245803.app307233.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    // ------ Broadcasts
    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name, so newStatus must be non-null and a receiver can rebuild
     * it with CacheState.valueOf. The URI travels in EXTRA_FILE, not EXTRA_FROM_URI as in the
     * download broadcasts.
     */
    final void broadcastStatusChange(String uri, CacheState newStatus) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newStatus.name());
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    /**
     * Sends an empty EXTRA_FILE, for failures with no URI, such as save and load errors and
     * download errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action, carrying the URI but no message.
     */
    final void broadcastErrorFile(String uri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    /**
     * Carries both the message and the URI. It is used here for download errors that include a
     * message and for failed deletions.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    // Static constants ----------
    public static final String ACTION_START = "com.mivorio.dev245803.app307233.AudioCache.action.START";
    /**
     * Action strings accepted by onStartCommand. START only brings the service up, and SET_ITEM is
     * accepted but does nothing.
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev245803.app307233.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev245803.app307233.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM = "com.mivorio.dev245803.app307233.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev245803.app307233.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev245803.app307233.AudioCache.action.DELETE";

    /**
     * Actions this service broadcasts for outside listeners. They differ from the FileDownloader,
     * saver and loader actions the service consumes itself.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app307233.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app307233.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev245803.app307233.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_CACHED = "com.mivorio.dev245803.app307233.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev245803.app307233.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev245803.app307233.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app307233.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev245803.app307233.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app307233.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used both on the intents this service sends to its workers and on the worker
     * broadcasts it reads back. The workers must therefore use the same strings.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app307233.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app307233.extra.FILENAME";
    public static final String EXTRA_FILE = "com.mivorio.dev245803.app307233.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app307233.extra.FROM_URI";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app307233.extra.AUDIO_CACHE";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app307233.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app307233.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app307233.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app307233.extra.OVERWRITE";
}
