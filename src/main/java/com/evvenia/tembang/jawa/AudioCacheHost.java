/*
 * Declares the calls a bound client makes on the audio cache through the binder. They cover
 * per-URL state setters, loading and switching the cache file, starting and cancelling downloads,
 * deleting, and looking up items, cache state and file paths.
 */
package com.evvenia.tembang.jawa;

import android.app.PendingIntent;

/**
 * Audio cache host
 *
 * The calls that a bound client makes on the audio cache service.
 *
 */

public interface AudioCacheHost
{
    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.Status status);

    void setDownloaded(String uri, boolean downloaded);

    void requestLoad(String cacheFileName);

    void setCurrentFile(String fileName);

    boolean isInCache(String uri);

    boolean startDownload(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * The rules test expects false, and no started service or notification, when no network is
     * connected.
     */
    boolean download(String uri);

    void cancelDownload(String uri);

    boolean delete(String uri);

    CacheItem getCacheItem(String uri);

    boolean isCached(String uri);

    String getCachePath(String uri);

    void setStatusListener(StatusListener listener);
}
