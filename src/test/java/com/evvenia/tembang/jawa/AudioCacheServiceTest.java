/*
 * Tests each job of the audio cache service against a local HTTP server that serves a fixed block
 * of audio bytes. Every test gets a fresh server and a started AudioCacheServiceRun, drives the
 * service through its bound interface (run.host) or through intents (run.send), and calls
 * run.settle() before checking the result. Results are read from three places: the broadcasts
 * collected in run.heard, the cache files under the app's file directory, and the active
 * notifications.
 */
package com.evvenia.tembang.jawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One test for each job of the audio cache service
 */

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    // served audio
    static final byte[] AUDIO = new byte[50000];
    static {
        // The fixed seed gives the same 50000 bytes on every run, so a cached file can be compared
        // byte for byte with what was served.
        new Random(1).nextBytes(AUDIO);
    }

    /**
     * A new server is created for each test and stopped in tearDown.
     */
    HttpServer server;
    /**
     * Points at /a.mp3; other paths are made by replacing "a.mp3" in this string.
     */
    String url;
    AudioCacheServiceRun run;

    /**
     * Serve /a.mp3, /page.mp3 (HTML), /missing.mp3 (404) and /slow.mp3 (never ends)
     * @return HttpServer
     * @throws Exception
     */
    static HttpServer serve() throws Exception
    {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; setUp
        // reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /page.mp3 still gets the AUDIO body and differs from /a.mp3 only in this
            // Content-Type header.
            boolean html = path.equals("/page.mp3");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/slow.mp3")) {
                // A length of 0 means the body length is unknown, so the client cannot tell how
                // much is still coming.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // 500 writes of 1000 bytes with a 20 ms pause each make the response last at
                    // least 10 seconds, long enough to cancel it mid-way.
                    for (int i = 0; i < 500; i++) {
                        out.write(AUDIO, 0, 1000);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            } else {
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception
    {
        server = serve();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        run = new AudioCacheServiceRun();
        run.start();
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server at once without waiting for open exchanges, such as a
        // slow.mp3 response still being written.
        server.stop(0);
    }

    /**
     * Actions of the broadcasts heard, by last word
     * @return List
     */
    static List<String> heard(AudioCacheServiceRun run)
    {
        List<String> words = new ArrayList<String>();
        for (Intent intent : run.heard) {
            // Keeps only the first space-separated word of the description, so "STATUS_CHANGE
            // FILE=u1 STATUS=QUEUED" becomes "STATUS_CHANGE".
            words.add(AudioCacheServiceRun.describe(intent).split(" ")[0]);
        }
        return words;
    }

    /**
     * Write a cache file that holds one downloaded item
     */
    static void writeCacheFile(AudioCacheServiceRun run, String name, String uri, String file) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(uri, file);
        map.setDownloaded(uri, true);
        map.save(run.app.getFileStreamPath(name));
    }

    static NotificationManager notifications(AudioCacheServiceRun run)
    {
        return (NotificationManager)run.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startMakesChannelAndBindingHandsOutService()
    {
        assertNotNull(notifications(run).getNotificationChannel("audio_cache"));
        assertSame(run.service, run.host);
    }

    @Test
    public void setCurrentFileSavesOldAndLoadsNew() throws Exception
    {
        run.host.setCurrentFile("first");
        run.host.setDownloaded("u1", true);
        writeCacheFile(run, "second", "u2", "b.mp3");
        run.host.setCurrentFile("second");
        run.settle();
        assertTrue(AudioCacheMap.load(run.app.getFileStreamPath("first")).isDownloaded("u1"));
        assertTrue(run.host.isInCache("u2"));
        assertFalse(run.host.isCached("u1"));
        assertTrue(heard(run).contains("LOADED"));
    }

    @Test
    public void loadCacheLoadsSavedFileAndMissingOneIsError() throws Exception
    {
        run.host.setCurrentFile("songs");
        run.settle();
        // No "songs" file exists yet, so the first load answers ERROR.
        assertEquals("ERROR", heard(run).get(0));
        writeCacheFile(run, "songs", "u1", "a.mp3");
        run.send("LOAD_CACHE", "songs");
        run.settle();
        assertEquals("LOADED", heard(run).get(1));
        assertTrue(run.host.isInCache("u1"));
    }

    @Test
    public void saveCacheWritesAndOnlyIfChangedSkipsUnchanged() throws Exception
    {
        run.host.setCurrentFile("songs");
        run.host.setStatus("u1", CacheItem.Status.QUEUED);
        run.send("SAVE_CACHE", "songs");
        run.settle();
        assertTrue(AudioCacheMap.load(run.app.getFileStreamPath("songs")).contains("u1"));
        int saved = run.heard.size();
        // Sent as a raw intent rather than through run.send so that the ONLY_IF_CHANGED extra can
        // be attached; nothing changed since the last save, so no broadcast is expected.
        run.app.startService(new Intent("com.example.tembang.jawa.AudioCache.action.SAVE_CACHE")
            .setClass(run.app, AudioCacheService.class)
            .putExtra("com.example.tembang.jawa.extra.ONLY_IF_CHANGED", true));
        run.settle();
        assertEquals(saved, run.heard.size());
    }

    @Test
    public void downloadCachesServedFileThenAnswersAlreadyInCache() throws Exception
    {
        run.host.setCurrentFile("songs");
        run.send("DOWNLOAD", url);
        run.settle();
        assertTrue(heard(run).contains("DOWNLOADED"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(run.host.getCachePath(url)).toPath()));
        // No notifications remain once the download has finished.
        assertEquals(0, notifications(run).getActiveNotifications().length);
        run.send("DOWNLOAD", url);
        run.settle();
        assertEquals("ALREADY_IN_CACHE", heard(run).get(heard(run).size() - 1));
        assertEquals(0, notifications(run).getActiveNotifications().length);
    }

    @Test
    public void cancelDownloadStopsRunningDownload() throws Exception
    {
        String slow = url.replace("a.mp3", "slow.mp3");
        run.host.setCurrentFile("songs");
        run.settle();
        run.host.download(slow);
        // Delivers the request without settling, so the download is still running while the loop
        // below polls.
        run.deliver();
        // the notification shows the progress while the download runs
        int shown = 0;
        // Polls at most 500 times, 10 ms apart (about 5 seconds). That is shorter than the at
        // least 10 seconds slow.mp3 takes, so a progress value above 0 shows the download is still
        // in flight.
        for (int i = 0; i < 500 && shown == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(notifications(run)).getNotification(R.id.audio_download_notification)
                .extras.getInt("android.progress");
        }
        assertTrue(shown > 0);
        run.host.cancelDownload(slow);
        run.settle();
        assertEquals(CacheItem.Status.CANCELLED, run.host.getCacheItem(slow).status);
        // The partly written file must be removed, not left in the cache.
        assertFalse(new File(run.host.getCachePath(slow)).exists());
        assertEquals(0, notifications(run).getActiveNotifications().length);
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception
    {
        run.host.setCurrentFile("songs");
        run.send("DOWNLOAD", url);
        run.settle();
        File file = new File(run.host.getCachePath(url));
        run.send("DELETE", url);
        run.settle();
        assertEquals("DELETED", heard(run).get(heard(run).size() - 1));
        assertFalse(file.exists());
        assertFalse(run.host.isInCache(url));
        // a delete still running when the service is destroyed
        run.send("DOWNLOAD", url);
        run.settle();
        run.host.delete(url);
        // onDestroy runs while the delete requested just above may still be pending; the file must
        // still be gone and DELETED must still be the last broadcast.
        run.service.onDestroy();
        run.settle();
        assertFalse(file.exists());
        assertEquals("DELETED", heard(run).get(heard(run).size() - 1));
    }

    @Test
    public void requestLoadMergesOtherFileAndDeletesIt() throws Exception
    {
        run.host.setCurrentFile("songs");
        writeCacheFile(run, "other", "u2", "b.mp3");
        run.host.requestLoad("other");
        run.settle();
        assertTrue(run.host.isInCache("u2"));
        // After merging its entries, the service deletes the "other" file.
        assertFalse(run.app.getFileStreamPath("other").exists());
        run.host.requestLoad("other");
        // The file is already gone, so a second request starts no service.
        assertNull(shadowOf(run.app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInOldCacheFile() throws Exception
    {
        run.host.setCurrentFile("first");
        run.settle();
        run.send("DOWNLOAD", url);
        // The download is delivered but not settled, so it can finish after the switch to
        // "second".
        run.deliver();
        run.host.setCurrentFile("second");
        run.settle();
        // A download that ends after the switch is recorded in the cache file that was current
        // when it started. It does not appear in the new current cache.
        assertTrue(AudioCacheMap.load(run.app.getFileStreamPath("first")).isDownloaded(url));
        assertTrue(heard(run).contains("DOWNLOADED"));
        assertFalse(run.host.isCached(url));
    }

    @Test
    public void statusChangeReachesBroadcastAndBoundListener() throws Exception
    {
        List<String> changes = new ArrayList<String>();
        run.host.setStatusListener((uri, status) -> changes.add(uri + " " + status));
        run.host.setStatus("u1", CacheItem.Status.QUEUED);
        run.settle();
        // The bound listener receives the change as well as the broadcast checked below.
        assertEquals("[u1 QUEUED]", changes.toString());
        assertEquals("STATUS_CHANGE FILE=u1 STATUS=QUEUED", AudioCacheServiceRun.describe(run.heard.get(0)));
    }

    @Test
    public void destroySavesChangedCache() throws Exception
    {
        run.host.setCurrentFile("songs");
        run.settle();
        run.host.setStatus("u1", CacheItem.Status.QUEUED);
        // onDestroy is called without any explicit SAVE_CACHE, so the change reaches the file only
        // through the save done on destroy.
        run.service.onDestroy();
        run.settle();
        assertTrue(AudioCacheMap.load(run.app.getFileStreamPath("songs")).contains("u1"));
    }
}
