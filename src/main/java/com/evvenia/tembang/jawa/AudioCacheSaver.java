/*
 * Background worker that writes the map AudioCacheService has registered under a file name to the
 * app's private file of the same name. It runs in the foreground while it works. startForeground
 * is shared with AudioCacheUpdater, so both show the same ongoing notification. Each request ends
 * in one local broadcast carrying the file name: CANCELLED when no map is registered, otherwise
 * SAVED or ERROR.
 */
package com.evvenia.tembang.jawa;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Audio cache saver
 *
 * Writes a registered cache map to its file.
 *
 */

public class AudioCacheSaver extends IntentService
{
    /**
     * Audio cache saver constructor
     */
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Put a cache file service in the foreground
     * @param service Service The service to put in the foreground
     */
    static void startForeground(Service service)
    {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        ;
        // Every caller passes this same notification id.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }

    /**
     * Save the cache map registered under the given file name
     * @param intent Intent Save request with FILENAME
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The service goes to the foreground before any file work and leaves it only after the
        // broadcast is sent.
        startForeground(this);
        String fileName = intent.getStringExtra("com.example.tembang.jawa.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        Intent result;
        // A null map means nothing is registered under that name, so no file is written.
        if (cacheMap == null) {
            result = new Intent("com.example.tembang.jawa.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                cacheMap.save(getFileStreamPath(fileName));
                result = new Intent("com.example.tembang.jawa.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException | JSONException e) {
                result = new Intent("com.example.tembang.jawa.AudioCacheSaver.broadcast.ERROR");
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.tembang.jawa.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // The notification is removed after each request; the next request shows it again.
        stopForeground(true);
    }
}
