/*
 * Background worker that reads a cache file from the app's private files into a new AudioCacheMap
 * and registers it with AudioCacheService under that file name. Every request ends in exactly one
 * local broadcast: FILE_NOT_FOUND, LOADED or ERROR. That broadcast carries the file name and
 * echoes the request's MERGE_AND_DELETE flag, which is false when the request has none.
 */
package com.evvenia.tembang.jawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Audio cache loader
 *
 * Reads a cache file into a new cache map and registers it.
 *
 */

public class AudioCacheLoader extends IntentService
{
    /**
     * Audio cache loader constructor
     */
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Load the given cache file
     * @param intent Intent Load request with FILENAME and MERGE_AND_DELETE
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.tembang.jawa.extra.FILENAME");
        // The name is resolved in the app's private files directory, where AudioCacheSaver and
        // AudioCacheUpdater also write.
        File file = getFileStreamPath(fileName);
        Intent result;
        if (!file.exists()) {
            result = new Intent("com.example.tembang.jawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                // The map is registered only after the whole file parses, so a read or JSON
                // failure registers nothing and reports ERROR.
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(file));
                result = new Intent("com.example.tembang.jawa.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException | JSONException e) {
                result = new Intent("com.example.tembang.jawa.AudioCacheLoader.broadcast.ERROR");
            }
        }
        // Intent categories must all appear in a receiver's filter, so receivers of this broadcast
        // have to list DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.tembang.jawa.extra.FILENAME", fileName);
        result.putExtra(
            "com.example.tembang.jawa.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.tembang.jawa.extra.MERGE_AND_DELETE", false)
        );
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
