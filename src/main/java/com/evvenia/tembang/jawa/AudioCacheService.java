package com.evvenia.tembang.jawa;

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
 * Audio cache service
 *
 * Manages saving, loading and downloading of cached audio files.
 *
 */

public class AudioCacheService extends Service
    implements AudioCacheHost
{
    // cache maps by file name
    private static Map<String, AudioCacheMap> cacheMaps;
    // audio cache map for currently active file
    AudioCacheMap cacheMap;
    // currently active file name
    private String currentFileName = "";
    // last time currently active file was changed
    private long lastChangeTime;
    // last time currently active file was saved
    private long lastSaveTime;
    // file name of the pending save
    private String pendingSaveName;
    // start time of the pending save
    private long pendingSaveTime;
    // file name for the pending load
    private String pendingLoadName;
    // cache file to load after current save
    private String nextFileName = "";
    // listener for cache map changes
    private AudioCacheMap.CacheMapListener cacheMapListener;
    // listener for status changes
    private StatusListener statusListener;
    // broadcast receiver for file downloads
    private FileDownloaderReceiver downloaderReceiver;
    // broadcast receiver for cache saving
    private AudioCacheSaverReceiver saverReceiver;
    // broadcast receiver for cache loading
    private AudioCacheLoaderReceiver loaderReceiver;
    // broadcast receiver for cache updates
    private AudioCacheUpdaterReceiver updaterReceiver;
    // outgoing broadcast
    LocalBroadcastManager localBroadcastManager;
    // notification manager
    private NotificationManager notificationManager;
    // notification builder
    private NotificationCompat.Builder notificationBuilder;
    // number of running downloads
    private int activeDownloads;
    // URLs queued for download
    private Set<String> queuedUrls;

    /***************/
    /* AudioCache  */
    /***************/
    /* FUNCTIONS   */
    /***************/

    /**
     * Audio cache service main constructor
     * <p>Sets up the listeners and the initial cache map</p>
     */
    public AudioCacheService()
    {
        cacheMapListener = new AudioCacheMap.CacheMapListener() {
            @Override
            public final void onFileDeleted(String url, String filePath, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(url, filePath);
                } else {
                    broadcastErrorFor(
                        url,
                        getString(R.string.unable_to_delete_file, filePath)
                    );
                }
            }
        };
        // This map has no statusListener yet. onCreate attaches one before any receiver is
        // registered.
        cacheMap = new AudioCacheMap(cacheMapListener);
        statusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String url, CacheItem.Status status) {
                // mark last change
                setLastChangeTime();
                // new status
                Intent intent = new Intent();
                intent.setAction("com.example.tembang.jawa.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.tembang.jawa.extra.STATUS", status.name());
                intent.putExtra("com.example.tembang.jawa.extra.FILE", url);
                // Every status change marks the cache dirty, which is what hasChanged and the
                // ONLY_IF_CHANGED save depend on.
                localBroadcastManager.sendBroadcast(intent);
                // pass up the chain
                if (listener != null) listener.onStatusChanged(url, status);
            }
        };
    }

    /**
     * Set cache change marker
     */
    private void setLastChangeTime()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Start audio cache updater
     * @param cacheFileName String Cache file name
     * @param fromUri String Downloaded item URL
     * @param toPath String Downloaded item path
     * @param intent Intent Original download intent (for passing extras)
     */
    private void startUpdater(
        String cacheFileName, String fromUri, String toPath, Intent intent
    ) {
        // Nothing is started unless the cache name, URL and path are all non-empty.
        if (cacheFileName == null || cacheFileName.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (toPath == null || toPath.isEmpty()) return;
        // intent service
        Intent updateIntent = new Intent(
            "com.example.tembang.jawa.AudioCacheUpdater.action.SET_DOWNLOADED",
            null, this.getApplicationContext(), AudioCacheUpdater.class
        );
        if (intent != null) {
            // The original extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the
            // updater and return in its SAVED broadcast. The keys set below then override any
            // copied values of the same name.
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.example.tembang.jawa.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updateIntent.putExtra("com.example.tembang.jawa.extra.KEY", fromUri);
        updateIntent.putExtra("com.example.tembang.jawa.extra.PATH", toPath);
        // start update service
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Register a cache map
     * @param fileName String File name of cache
     * @param cacheMap AudioCacheMap The cache map object, NULL to unregister
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        boolean empty = (fileName == null || fileName.length() == 0);
        if (empty) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) return;
        if (cacheMap != null) {
            // ConcurrentHashMap takes no null values, so a null map means removal. The registry is
            // static and outlives any one service.
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Get a cache map
     * @param fileName String File name of cache
     * @return AudioCacheMap|null The cache map object. NULL if not found
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        boolean empty = (fileName == null || fileName.length() == 0);
        // Null is returned for an empty name or an uncreated registry.
        if (empty || cacheMaps == null) return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Trigger a cache save, if cache was changed
     */
    private void saveIfChanged()
    {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Mark an audio cache as not found
     * @param context Context Main context to access preferences
     * @param fileName String File name to mark as not found
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0) return;
        // get preferences
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref == null) return;
        SharedPreferences.Editor e = pref.edit();
        if (e == null) return;
        // remember that the file was not found
        e.putBoolean("notfound_" + fileName, true);
        e.apply();
    }

    /**
     * Start audio cache saver
     * @param fileName String Cache file name
     * @param cacheMap AudioCacheMap Cache map object
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        boolean empty = (fileName == null || fileName.length() == 0);
        if (empty || cacheMap == null) return;
        boolean same = fileName.equals(pendingSaveName);
        // A second save for a file whose save is still pending is dropped, not queued.
        // pendingSaveName is cleared only by the saver receiver and by onCreate or onDestroy.
        if (same) return;
        // intent service
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is published in the static registry
        // before the saver starts.
        registerCacheMap(fileName, cacheMap);
        intent.putExtra("com.example.tembang.jawa.extra.FILENAME", fileName);
        // This is set so the saver receiver can match its result against it.
        pendingSaveName = fileName;
        pendingSaveTime = System.currentTimeMillis();
        // start save service
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Switch the current cache to the given file
     * @param fileName String New file/cache file name
     * @param merge boolean Should cache info be merged before switching
     * @see mergeAndDelete()
     */
    private void switchCache(String fileName, boolean merge)
    {
        // With no registered map, an empty map becomes current at once and the file loads
        // asynchronously. The LOADED broadcast then returns through switchCache with merge set to
        // true.
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            loadCacheFile(fileName);
        } else {
            // set up new cache object
            newCache.cacheMapListener = cacheMapListener;
            newCache.statusListener = statusListener;
            // merge check
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            // set new name
            cacheMap = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Has cache file changed since last save
     * <p>This does not check actual cache map changes</p>
     * @return boolean
     */
    private boolean hasChanged()
    {
        // Millisecond timestamps are used, and equality counts as unchanged. For example, a change
        // at 1000 and a save at 1500 give false; a later change at 1600 gives true.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Merge a newly loaded cache into current one
     * @param loadedName String File name of loaded cache
     * @return boolean True on success, False on failure
     * <br/>SIDE EFFECT: The loaded cache file is deleted
     */
    private boolean mergeAndDelete(String loadedName)
    {
        boolean stop = (loadedName == null || loadedName.length() <= 0);
        // The current file is refused because the loaded file is deleted and marked not found
        // below.
        if (stop || loadedName.equals(currentFileName)) return false;
        // get cache map
        AudioCacheMap newCacheMap = getCacheMap(loadedName);
        if (newCacheMap == null) return false;
        // set up new cache object on the current file
        if (newCacheMap != null) {
            newCacheMap.cacheMapListener = cacheMapListener;
            newCacheMap.statusListener = statusListener;
            if (newCacheMap != cacheMap && cacheMap != null) {
                // Entries of the current map are merged into the loaded map, which then replaces
                // it.
                newCacheMap.merge(cacheMap);
            }
            // make it current and register it under the current file name
            cacheMap = newCacheMap;
            // The merged map is registered under the current name, so the next save of the current
            // file writes the merged contents.
            registerCacheMap(currentFileName, cacheMap);
        }
        // delete loaded cache file
        File loadedFile = getFileStreamPath(loadedName);
        String loadedPath = loadedFile.getAbsolutePath();
        if (loadedFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteFinished(boolean result) { }
            }).execute(loadedPath);
        }
        // set no-cache
        markNotFound(this, loadedName);
        // remove cache
        boolean empty = (loadedName == null || loadedName.length() == 0);
        if (!empty && cacheMaps != null) {
            // The registry entry for the loaded name is dropped. The same object now stays
            // reachable only under the current name.
            cacheMaps.remove(loadedName);
        }
        return true;
    }

    /**
     * Get audio download notification builder
     * @return NotificationCompat.Builder
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder is created once and reused by startForeground and every progress update.
        // setOnlyAlertOnce keeps repeated updates from alerting again.
        if (notificationBuilder == null) {
            // Create notification builder.
            notificationBuilder = new NotificationCompat.Builder(
                this.getApplicationContext(),
                "audio_cache"
            )
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("").setOnlyAlertOnce(true)
            .setOngoing(true).setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Mark last record save time as the start of the pending save
     */
    private void setLastSaveTime()
    {
        lastSaveTime = pendingSaveTime;
    }

    /**
     * Remove queued URL
     * @param uri String
     * @see isQueued()
     */
    private void removeQueued(String uri)
    {
        if (queuedUrls != null) {
            queuedUrls.remove(uri);
            if (queuedUrls.isEmpty()) {
                // An empty set is replaced by null. isQueued and addQueued both handle the null
                // case.
                queuedUrls = null;
            }
        }
    }

    /**
     * Process download finished state
     */
    private void onDownloadFinished()
    {
        activeDownloads--;
        // The count is clamped at zero so extra finishes cannot drive it negative.
        // stopForeground(true) also removes the download notification.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Extract file name from path or URL
     * @param path String File path
     * @return String Only file name portion of given path, or path if no slash found
     */
    private static String fileNameOf(String path)
    {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Start cache save manually
     * @param cacheFileName String Cache file name
     */
    private void saveCache(String cacheFileName)
    {
        startSaver(cacheFileName, cacheMap);
    }

    /**
     * Add queued URL
     * @param uri String
     * @see isQueued()
     * @see removeQueued()
     */
    private void addQueued(String uri)
    {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<String>();
        }
        queuedUrls.add(uri);
    }

    /**
     * Broadcast a general error
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.tembang.jawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tembang.jawa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Load a cache file
     * @param fileName String Cache file name
     */
    final void loadCacheFile(String fileName)
    {
        boolean empty = (fileName == null || fileName.length() == 0);
        // The same file is not sent to the loader twice while its load is pending. pendingLoadName
        // is cleared by the loader receiver.
        boolean duplicate = !empty && fileName.equals(pendingLoadName);
        if (empty || duplicate) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.tembang.jawa.extra.FILENAME", fileName);
        pendingLoadName = fileName;
        startService(intent);
        // A direct load satisfies a queued next load of the same file.
        if (fileName.equals(nextFileName)) nextFileName = "";
    }

    /**
     * Check if URI is in the queue (downloads)
     * @param uri String
     * @return boolean
     * @see addQueued()
     * @see removeQueued()
     */
    final boolean isQueued(String uri)
    {
        if (queuedUrls == null) return false;
        if (uri == null) return false;
        return queuedUrls.contains(uri);
    }

    /**
     * Broadcast download completion
     * @param fromUri String Downloaded item URL
     * @param toPath String Path to downloaded item
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.tembang.jawa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tembang.jawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.tembang.jawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast deletion result
     * @param fromUri String Deleted item URL
     * @param toPath String Path to deleted item
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.tembang.jawa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tembang.jawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.tembang.jawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a cache file was loaded
     * @param fileName String Cache file name
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.tembang.jawa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tembang.jawa.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a cache operation was cancelled
     * @param fileName String Cache file name
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.tembang.jawa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tembang.jawa.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /***************/
    /* AudioCache  */
    /***************/
    /* PUBLIC      */
    /* FUNCTIONS   */
    /***************/

    /**
     * Mark progress status
     * @param uri String
     * @param progress int
     */
    public final void setProgress(String uri, int progress)
    {
        if (cacheMap == null) return;
        cacheMap.setProgress(uri, progress);
    }

    /**
     * Mark async status
     * @param uri String
     * @param status Status
     */
    public final void setStatus(String uri, CacheItem.Status status)
    {
        if (cacheMap == null) return;
        cacheMap.setStatus(uri, status);
    }

    /**
     * Mark download status
     * @param uri String
     * @param downloaded boolean
     */
    public final void setDownloaded(String uri, boolean downloaded)
    {
        if (cacheMap == null) return;
        cacheMap.setDownloaded(uri, downloaded);
    }

    /**
     * Load a cache file and merge it into the current one
     * @param cacheFileName String Cache file name
     */
    public final void requestLoad(String cacheFileName)
    {
        if (cacheFileName.length() > 0) {
            // prevent loading non-existent cache files
            final boolean hasName = (cacheFileName.length() > 0);
            boolean isMissing = false;
            if (hasName) {
                // get preferences
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    // The same key that markNotFound writes. A marked file is never sent to the
                    // loader from here.
                    isMissing = pref.getBoolean(
                        "notfound_" + cacheFileName, false
                    );
                }
            }
            // The current file is skipped, since mergeAndDelete would refuse it anyway.
            if (!isMissing && !cacheFileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.tembang.jawa.extra.FILENAME", cacheFileName);
                // This flag sends the LOADED result to mergeAndDelete instead of switchCache.
                // pendingLoadName is not set here, so this request is not deduplicated against
                // loadCacheFile.
                intent.putExtra("com.example.tembang.jawa.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Broadcast an error for the given file
     * @param fileName String Cache file name
     * @param message String Error text
     */
    final void broadcastErrorFor(String fileName, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.tembang.jawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tembang.jawa.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.tembang.jawa.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Prepare audio cache for use
     * @param fileName String Cache file name
     */
    public final void setCurrentFile(String fileName)
    {
        // An empty name is ignored. With no current map, the switch happens without any save or
        // merge.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) return;
                // no old name: merge into the new cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // has old name: save it first
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Is the item for the URI downloaded
     * @param uri String
     * @return boolean
     */
    public final boolean isInCache(String uri)
    {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Download resource
     * @param uri String
     * @param force boolean Download even if already cached
     * @param autoplay boolean Are download result always autoplayed
     * @param autoplayIntent PendingIntent|null Fixed intent to use for autoplay
     * @return boolean
     */
    public final boolean startDownload(
        String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent
    ) {
        // A URL already queued returns true without raising activeDownloads a second time.
        if (isQueued(uri)) return true;
        // service handler
        Notification notification = getNotificationBuilder()
            .setContentText("").build()
        ;
        if (cacheMap == null) return false;
        final boolean goodUrl = (uri != null && uri.length() > 0);
        if (!goodUrl) return false;
        // only if not already downloaded
        if (!force && cacheMap.isDownloaded(uri)) {
            String filePath = cacheMap.getFilePath(uri);
            File cachedFile = new File(filePath);
            if (cachedFile.exists()) {
                cacheMap.setStatus(
                    uri, CacheItem.Status.READY
                );
                Intent intent = new Intent();
                intent.setAction("com.example.tembang.jawa.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.tembang.jawa.extra.FROM_URI", uri);
                intent.putExtra("com.example.tembang.jawa.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // either it is not downloaded or file is missing
        final boolean hasConnection = NetworkUtil.isOnline();
        if (hasConnection) {
            cacheMap.setStatus(
                uri, CacheItem.Status.QUEUED
            );
            // set up download
            File cachePath = new File(cacheMap.getDirectory());
            cachePath.mkdirs();
            String cacheFile = cacheMap.newFileName(uri);
            cacheMap.setFileName(uri, cacheFile);
            // set up intent
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.tembang.jawa.extra.FROM_URI", uri);
            intent.putExtra("com.example.tembang.jawa.extra.TO_PATH", cacheMap.getFilePath(uri));
            intent.putExtra("com.example.tembang.jawa.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.tembang.jawa.extra.AUTOPLAY", autoplay);
            // The receiver compares this stamp with currentFileName to decide where the result
            // goes.
            intent.putExtra("com.example.tembang.jawa.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.example.tembang.jawa.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.example.tembang.jawa.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.example.tembang.jawa.extra.OVERWRITE", false);
            // reject HTML responses
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(
                "com.example.tembang.jawa.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable
            );
            // The count goes up and the service goes foreground only when the download is handed
            // to FileDownloader. onDownloadFinished counts down, and foreground ends only when the
            // count reaches zero.
            activeDownloads++;
            startForeground(
                R.id.audio_download_notification, notification
            );
            // start download
            startService(intent);
            addQueued(uri);
        }
        // True means the download was handed to FileDownloader, not that it finished. It is false
        // when offline, and then nothing is queued.
        return hasConnection;
    }

    /**
     * Download resource specified by URI
     * @param uri String
     * @return boolean True if queued (NOT when downloaded)
     */
    public final boolean download(String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Cancel queued/running download by given URL
     * @param uri String
     */
    public final void cancelDownload(String uri)
    {
        if (cacheMap == null) return;
        final boolean goodUrl = (uri != null && uri.length() > 0);
        if (!goodUrl) return;

        CacheItem.Status status = cacheMap.getStatus(uri);
        final boolean isQueued = (
            status == CacheItem.Status.QUEUED
        );
        final boolean isRunning = (
            status == CacheItem.Status.DOWNLOADING
        );

        // A cancel is sent only for QUEUED or DOWNLOADING items. The downloader's CANCELLED
        // broadcast does the counting down.
        if (isQueued || isRunning) {
            Intent cancelIntent = new Intent(
                "com.example.tembang.jawa.FileDownloader.action.CANCEL",
                null, this.getApplicationContext(), FileDownloader.class
            );
            cancelIntent.putExtra("com.example.tembang.jawa.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.example.tembang.jawa.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.example.tembang.jawa.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Delete existing cache file for a given URI
     * @param uri String
     * @return boolean True if the item was found in the cache
     */
    public final boolean delete(final String uri)
    {
        // Deletion needs an item that is marked downloaded. True is returned even when the item's
        // path is empty.
        if (cacheMap != null
            && uri != null && uri.length() > 0
            && cacheMap.isDownloaded(uri)) {
            final String filePath = cacheMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                // The map changes only in the callback, and only after a successful delete. The
                // callback keeps this map, as onDestroy or a switch can replace cacheMap first.
                final AudioCacheMap map = cacheMap;
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, filePath);
                                return;
                            }
                            broadcastErrorFor(
                                uri,
                                getString(R.string.unable_to_delete_file, filePath)
                            );
                        }
                    }).execute(filePath);
                    return true;
                }
                // file is already gone
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Get cache item state
     * @param uri String
     * @return CacheItem
     */
    public final CacheItem getCacheItem(String uri)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        // With no map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    /**
     * Does the cache hold an item for the URI
     * @param uri String
     * @return boolean
     */
    public final boolean isCached(String uri)
    {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(uri);
        }
        return result;
    }

    /**
     * Return path to cached item
     */
    public final String getCachePath(String uri)
    {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /***************/
    /* Service     */
    /* FUNCTIONS   */
    /***************/

    // event listener
    private StatusListener listener;

    /**
     * Set the listener for status changes
     * @param listener StatusListener The listener, NULL to remove
     */
    public final void setStatusListener(StatusListener listener)
    {
        this.listener = listener;
    }

    /**
     * On service bind
     *
     * Returns the local service binder.
     *
     * @param intent Intent Service handling intent
     * @return IBinder   Service-binding object
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Receive downloader intents
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        /**
         * Downloader broadcast receiver
         * @param context Context main application context
         * @param intent Intent broadcast from the downloader
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // check cache filename
            String cacheFile = intent.getStringExtra(
                "com.example.tembang.jawa.extra.AUDIO_CACHE_FILENAME"
            );
            final boolean isForeground = (
                cacheFile != null
                && cacheFile.equals(currentFileName)
            );

            if ("com.example.tembang.jawa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.tembang.jawa.extra.FROM_URI");
                final boolean goodData = (fromUri != null && fromUri.length() > 0);
                if (goodData) {
                    // A result is applied to the current map only if it belongs to the current
                    // file or the map already holds the URI. Otherwise it would add entries for
                    // another cache.
                    boolean canConfirm = isForeground || cacheMap.contains(fromUri);
                    if (canConfirm) {
                        String filePath = intent.getStringExtra("com.example.tembang.jawa.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addQueued(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.tembang.jawa.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.tembang.jawa.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.tembang.jawa.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.example.tembang.jawa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.tembang.jawa.extra.FROM_URI");
                final boolean goodData = (fromUri != null && fromUri.length() > 0);
                if (goodData) {
                    boolean canConfirm = isForeground || cacheMap.contains(fromUri);
                    if (canConfirm) {
                        String filePath = intent.getStringExtra("com.example.tembang.jawa.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(
                            fromUri, CacheItem.Status.DOWNLOADED
                        );
                        // For another cache file the updater's SAVED result autoplays and
                        // broadcasts instead, so that neither happens twice.
                        if (isForeground
                            && intent.getBooleanExtra("com.example.tembang.jawa.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.
                                getParcelableExtra("com.example.tembang.jawa.extra.AUTOPLAY_INTENT")
                            ;
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent just skips autoplay.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // countDown is read before removeQueued on the next line. Reading it
                        // afterwards would always give false for a non-foreground file, and its
                        // download would never be counted down.
                        boolean countDown = isForeground || isQueued(fromUri);
                        removeQueued(fromUri);
                        if (isForeground) broadcastDownloaded(fromUri, filePath);
                        if (countDown) {
                            onDownloadFinished();
                        }
                    }
                    if (!isForeground) {
                        String filePath = intent.getStringExtra("com.example.tembang.jawa.extra.TO_PATH");
                        startUpdater(cacheFile, fromUri, filePath, intent);
                    }
                }
                return;
            } // << DOWNLOADED <<

            if ("com.example.tembang.jawa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.tembang.jawa.extra.FROM_URI");
                final boolean goodData = (fromUri != null && fromUri.length() > 0);
                if (!goodData) return;
                boolean canConfirm = isForeground || cacheMap.contains(fromUri);
                if (canConfirm) {
                    // A missing extra reads as 0. With both values at 0, setProgress(0, 0, false)
                    // shows no bar.
                    long progress = intent.getLongExtra("com.example.tembang.jawa.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.tembang.jawa.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.tembang.jawa.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // For example, "/data/cache/abc.mp3" gives "abc.mp3" and "C:\x\b.mp3"
                        // gives "b.mp3". Backslashes are looked at only when there is no forward
                        // slash, so "a\b/c" gives "c". A trailing slash gives "".
                        fileName = fileNameOf(path);
                    }
                    // get new notification value setter and set over old one
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress(
                            (int)total,
                            (int)progress,
                            false
                        )
                        .build()
                    ;
                    // This uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding another.
                    notificationManager.notify(
                        R.id.audio_download_notification, notification
                    );
                }
                return;
            } // << PROGRESS <<

            if ("com.example.tembang.jawa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.tembang.jawa.extra.FROM_URI");
                final boolean goodData = (fromUri != null && fromUri.length() > 0);
                if (goodData) {
                    boolean canConfirm = isForeground || cacheMap.contains(fromUri);
                    if (canConfirm) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // This is checked before removal for the same reason as in the DOWNLOADED
                        // branch.
                        boolean countDown = isForeground || isQueued(fromUri);
                        if (countDown) {
                            removeQueued(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            } // << CANCELLED <<

            if ("com.example.tembang.jawa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.tembang.jawa.extra.FROM_URI");
                final boolean goodData = (fromUri != null && fromUri.length() > 0);
                if (goodData) {
                    boolean canConfirm = isForeground || cacheMap.contains(fromUri);
                    if (canConfirm) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorText = intent.getStringExtra("com.example.tembang.jawa.extra.ERROR_MESSAGE");
                        // An empty or missing message falls back to the generic error, whose FILE
                        // extra is "".
                        boolean noMessage = (errorText == null || errorText.length() <= 0);
                        if (!noMessage) {
                            broadcastErrorFor(fromUri, errorText);
                        } else {
                            broadcastError();
                        }
                        boolean countDown = isForeground || isQueued(fromUri);
                        if (countDown) {
                            removeQueued(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            } // << ERROR <<
        }
    }

    /**
     * Receive cache saver intents
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        /**
         * Cache saver broadcast receiver
         * @param context Context main application context
         * @param intent Intent broadcast from the cache saver
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.tembang.jawa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.tembang.jawa.extra.FILENAME");
                // Only the pending save's result is accepted. lastSaveTime moves only when the
                // save is confirmed, to the time it started, so later changes still count.
                final boolean goodData = (fileName != null
                    && fileName.equals(pendingSaveName));
                if (goodData) {
                    setLastSaveTime();
                    Intent hostIntent = new Intent();
                    hostIntent.setAction("com.example.tembang.jawa.AudioCache.broadcast.SAVED");
                    hostIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    hostIntent.putExtra("com.example.tembang.jawa.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(hostIntent);
                    pendingSaveName = "";
                    // Any queued next file is loaded after the save ends, whether it was saved,
                    // cancelled or failed.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCacheFile(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            } // << SAVED <<

            if ("com.example.tembang.jawa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.tembang.jawa.extra.FILENAME");
                final boolean goodData = (fileName != null
                    && fileName.equals(pendingSaveName));
                if (goodData) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCacheFile(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            } // << CANCELLED <<

            if ("com.example.tembang.jawa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.tembang.jawa.extra.FILENAME");
                final boolean goodData = (fileName != null
                    && fileName.equals(pendingSaveName));
                if (goodData) {
                    broadcastError();
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCacheFile(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            } // << ERROR <<
        }
    }

    /**
     * Receive cache loader intents
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        /**
         * cache loader receiver
         * @param context Context main application context
         * @param intent Intent broadcast from the cache loader
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.tembang.jawa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // setup new cache
                String fileName = intent.getStringExtra("com.example.tembang.jawa.extra.FILENAME");
                final boolean goodData = (fileName != null
                    && fileName.length() > 0);
                if (goodData) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.tembang.jawa.extra.MERGE_AND_DELETE", false
                    );
                    // There are two paths. With the merge flag set, the loaded file is folded into
                    // the current cache. Without it, a plain load is applied only if the file is
                    // still current. A plain LOADED for a file that is no longer current is
                    // dropped.
                    boolean canLoad = (mergeAndDelete
                        && fileName != null && fileName.length() > 0);
                    boolean canSet = (!mergeAndDelete
                        && fileName.equals(currentFileName));
                    if (canSet) {
                        switchCache(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        // The load is marked as a change so that the next saveIfChanged or
                        // ONLY_IF_CHANGED save writes the merged result.
                        setLastChangeTime();
                        broadcastLoaded(fileName);
                        pendingLoadName = "";
                    } else if (canLoad) {
                        boolean success = mergeAndDelete(fileName);
                        if (success) {
                            setLastChangeTime();
                            broadcastLoaded(fileName);
                        }
                    }
                }
                return;
            } // << LOADED <<

            if ("com.example.tembang.jawa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.tembang.jawa.extra.FILENAME");
                // Only a result for the pending load is reported. Results for other names are
                // ignored.
                final boolean goodData = (fileName != null
                    && fileName.equals(pendingLoadName));
                if (goodData) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
                return;
            } // << CANCELLED <<

            if ("com.example.tembang.jawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.tembang.jawa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.example.tembang.jawa.extra.MERGE_AND_DELETE", false
                );
                // A missing file on the merge path is only remembered. There is no error
                // broadcast, and pendingLoadName is left alone because requestLoad never set it.
                if (mergeAndDelete) {
                    // remember the file as not found
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                final boolean goodData = (fileName != null
                    && fileName.equals(pendingLoadName));
                if (goodData) {
                    broadcastError();
                    pendingLoadName = "";
                }
                return;
            } // << FILE_NOT_FOUND <<

            if ("com.example.tembang.jawa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.tembang.jawa.extra.FILENAME");
                // errors while merging are ignored
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.example.tembang.jawa.extra.MERGE_AND_DELETE", false
                );
                // Merge-path errors are silent, and pendingLoadName is untouched.
                if (mergeAndDelete) {
                    return;
                }
                final boolean goodData = (fileName
                    != null && fileName.equals(pendingLoadName));
                if (goodData) {
                    broadcastError();
                    pendingLoadName = "";
                }
                return;
            } // << ERROR <<
        }
    }

    /**
     * Receive updater intents
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        /**
         * updater intent receiver
         * @param context Context main application context
         * @param intent Intent broadcast from the cache updater
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.tembang.jawa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.tembang.jawa.extra.KEY");
                final boolean goodData = (fromUri != null && fromUri.length() > 0);
                if (goodData) {
                    String filePath = intent.getStringExtra("com.example.tembang.jawa.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.tembang.jawa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.
                            getParcelableExtra("com.example.tembang.jawa.extra.AUTOPLAY_INTENT")
                        ;
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // The updater's result counts down only if the URL is still queued. Downloaded
                    // is broadcast either way.
                    boolean countDown = isQueued(fromUri);
                    if (countDown) {
                        removeQueued(fromUri);
                        broadcastDownloaded(fromUri, filePath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
                return;
            } // << SAVED <<

            if ("com.example.tembang.jawa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.tembang.jawa.extra.KEY");
                final boolean goodData = (fromUri != null
                    && fromUri.length() > 0);
                if (goodData) {
                    boolean countDown = isQueued(fromUri);
                    if (countDown) {
                        removeQueued(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            } // << CANCELLED <<

            if ("com.example.tembang.jawa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.tembang.jawa.extra.KEY");
                final boolean badData = (fromUri == null
                    || fromUri.length() <= 0);
                if (!badData) {
                    boolean countDown = isQueued(fromUri);
                    if (countDown) {
                        removeQueued(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            } // << ERROR <<
        }
    }

    /**
     * On start command
     * @param intent Intent passed from host application
     * @param flags int The flags in the intent
     * @param startId int The start ID of the intent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond bringing the service up.
        if (!action.equals("com.example.tembang.jawa.AudioCache.action.START")) {
            if (action.equals("com.example.tembang.jawa.AudioCache.action.SET_ITEM")) {
                // no-op
            } else
            // load cache
            if (action.equals("com.example.tembang.jawa.AudioCache.action.LOAD_CACHE")) {
                String cacheFileName = intent.getStringExtra(
                    "com.example.tembang.jawa.extra.FILENAME"
                );
                boolean missingIncoming = (
                    (cacheFileName == null || cacheFileName.length() == 0)
                );
                // fall back to the current file
                if (missingIncoming) {
                    // If both names are empty, loadCacheFile receives an empty name and does
                    // nothing.
                    if (currentFileName != null && currentFileName.length() > 0) {
                        cacheFileName = currentFileName;
                    }
                }
                loadCacheFile(cacheFileName);
            } else
            // save cache
            if (action.equals("com.example.tembang.jawa.AudioCache.action.SAVE_CACHE")) {
                String cacheFile = intent.getStringExtra(
                    "com.example.tembang.jawa.extra.FILENAME"
                );
                boolean missingOutgoing = (
                    (cacheFile == null || cacheFile.length() == 0)
                );
                // fall back to the current file
                if (missingOutgoing) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        cacheFile = currentFileName;
                    }
                }
                boolean saveOnlyIfChanged = intent.getBooleanExtra(
                    "com.example.tembang.jawa.extra.ONLY_IF_CHANGED", false
                );
                // Without ONLY_IF_CHANGED the save always starts, subject to the pending-save
                // check in startSaver.
                if (!saveOnlyIfChanged || hasChanged()) {
                    saveCache(cacheFile);
                }
            } else
            if (action.equals("com.example.tembang.jawa.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.example.tembang.jawa.extra.FROM_URI");
                boolean force = intent.getBooleanExtra("com.example.tembang.jawa.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.example.tembang.jawa.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.
                    getParcelableExtra("com.example.tembang.jawa.extra.AUTOPLAY_INTENT")
                ;
                startDownload(uri, force, autoplay, autoplayIntent);
            } else
            if (action.equals("com.example.tembang.jawa.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("com.example.tembang.jawa.extra.FROM_URI");
                delete(uri);
            }
        }
        // The service is not recreated with a null intent after being killed.
        return START_NOT_STICKY;
    }

    /**
     * Called when the task is removed
     *
     * @param intent Intent passed from host application
     */
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * On when service is ready
     * <p>Sets up notifications, the cache map and the receivers.</p>
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // set up context and notification service
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.setContext(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE
        );
        // NotificationChannel exists only from API 26 on. Its id "audio_cache" must match the one
        // the builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /** Create service notification channel. */
            NotificationChannel serviceChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET
            );
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // The constructor's map is kept unless it is null or the EMPTY instance.
        final boolean hasCache = (cacheMap != null && cacheMap != AudioCacheMap.EMPTY);
        if (!hasCache) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                "com.example.tembang.jawa.FileDownloader.broadcast.DOWNLOADED"
            );
            downloaderFilter.addAction("com.example.tembang.jawa.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.tembang.jawa.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.tembang.jawa.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.tembang.jawa.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                "com.example.tembang.jawa.AudioCacheSaver.broadcast.SAVED"
            );
            saverFilter.addAction("com.example.tembang.jawa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.tembang.jawa.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting this here keeps a stale name from blocking startSaver.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                "com.example.tembang.jawa.AudioCacheLoader.broadcast.LOADED"
            );
            loaderFilter.addAction("com.example.tembang.jawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.tembang.jawa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.tembang.jawa.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                "com.example.tembang.jawa.AudioCacheUpdater.broadcast.SAVED"
            );
            updaterFilter.addAction("com.example.tembang.jawa.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.tembang.jawa.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Service shutdown
     * <p>Receivers are unregistered and pending changes are saved</p>
     */
    @Override
    public void onDestroy()
    {
        // unregister downloader receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // unregister saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // This is cleared so the emergency save below is not refused by a save that was still
            // in flight. Its result is not observed, because the receivers are already gone.
            pendingSaveName = "";
        }
        // unregister loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        // unregister updater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // emergency cache save
        saveIfChanged();
        // clear map
        if (cacheMap != null) {
            // The map can stay in the static registry after the service dies. Its listeners are
            // detached so it no longer calls into this instance.
            cacheMap.statusListener = null;
            cacheMap.cacheMapListener = null;
        }
        // clear object
        cacheMap = null;
        // then destruct yourself
        super.onDestroy();
    }

    /**
     * Service - Some code to run on low memory
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Unbind
     * @param intent Intent     Service handling intent
     * @return boolean
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true means later binds call onRebind.
        return true;
    }
}
