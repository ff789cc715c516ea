/*
 * Mutable record for one audio URL, holding its file name, downloaded flag, status and progress,
 * whose fields AudioCacheMap reads and writes under its own lock.
 */
package com.evvenia.tembang.jawa;

/**
 * Cache item
 *
 * The state of one audio URL in the cache.
 *
 */

public class CacheItem
{
    /**
     * State of what runs for the item
     */
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // file name in the cache directory
    public String fileName = "";
    // is the file downloaded
    public boolean downloaded;
    // current status
    public Status status = Status.READY;
    // download progress
    public int progress;

    /**
     * Get an item that stands for no URL
     * @return CacheItem
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Readable form of the item
     * @return String
     */
    @Override
    public String toString()
    {
        // A READY, downloaded item named a.mp3 prints "READY downloaded a.mp3"; the same item not
        // downloaded prints "READY a.mp3".
        return status + (downloaded ? " downloaded " : " ") + fileName;
    }
}
