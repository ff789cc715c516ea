/*
 * Background worker that records a finished download in a named cache file. It sets the item's
 * file name to the last part of PATH, marks the item downloaded and saves the map. It prefers the
 * map registered with AudioCacheService, so the in-memory copy changes too, and loads the file
 * only when no map is registered. Each request ends in one local broadcast: CANCELLED when neither
 * exists, otherwise SAVED or ERROR.
 */
package com.evvenia.tembang.jawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Audio cache updater
 *
 * Records a finished download in a cache that is no longer current, and saves it.
 *
 */

public class AudioCacheUpdater extends IntentService
{
    /**
     * Audio cache updater constructor
     */
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Mark the downloaded item in its cache file
     * @param intent Intent Update request with AUDIO_CACHE_FILENAME, KEY and PATH
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioCacheSaver.startForeground(this);
        String cacheFileName = intent.getStringExtra("com.example.tembang.jawa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.tembang.jawa.extra.KEY");
        String path = intent.getStringExtra("com.example.tembang.jawa.extra.PATH");
        File file = getFileStreamPath(cacheFileName);
        Intent result;
        try {
            // the registered map, else the one in its file
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
            // A map loaded from the file is not registered, so it is written back and then
            // discarded.
            if (cacheMap == null && file.exists()) {
                cacheMap = AudioCacheMap.load(file);
            }
            if (cacheMap == null) {
                result = new Intent("com.example.tembang.jawa.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                // Only the base name is stored, so a PATH ending in /audio/a.mp3 stores a.mp3;
                // full paths are rebuilt later from getDirectory.
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                // The file is written even when the map came from the registry, so file and memory
                // agree after this request.
                cacheMap.save(file);
                result = new Intent("com.example.tembang.jawa.AudioCacheUpdater.broadcast.SAVED");
            }
        } catch (IOException | JSONException e) {
            result = new Intent("com.example.tembang.jawa.AudioCacheUpdater.broadcast.ERROR");
        }
        // KEY, PATH and the autoplay extras return with the result
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
