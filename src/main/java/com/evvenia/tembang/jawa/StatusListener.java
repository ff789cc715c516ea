package com.evvenia.tembang.jawa;

/**
 * Listener for cache item status changes
 */

public interface StatusListener
{
    /**
     * Called when the status of an item changes
     * @param url String Item URL
     * @param status CacheItem.Status New status
     */
    void onStatusChanged(String url, CacheItem.Status status);
}
