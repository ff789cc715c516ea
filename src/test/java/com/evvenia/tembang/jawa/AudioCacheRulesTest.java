/*
 * Robolectric tests for the cache rules the services depend on: how merge resolves clashes and
 * deletes dropped files, and what survives a save and load. They also check how the downloader
 * reports refused types and HTTP errors, and that going offline blocks downloads but not deletes.
 * Each test runs against a freshly started AudioCacheService driven by AudioCacheServiceRun, with
 * "songs" as the current cache file and a local HTTP server from AudioCacheServiceTest.serve.
 */
package com.evvenia.tembang.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules and error paths that the jobs rest on
 */

@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest
{
    HttpServer server;
    String base;
    AudioCacheServiceRun run;

    @Before
    public void setUp() throws Exception
    {
        server = AudioCacheServiceTest.serve();
        // Every URL in these tests is built on the server's actual port.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        run = new AudioCacheServiceRun();
        run.start();
        run.host.setCurrentFile("songs");
        // settle runs whatever setCurrentFile started, so each test begins with no pending work.
        run.settle();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    @Test
    public void mergeKeepsOtherItemAndDeletesDroppedFile() throws Exception
    {
        List<String> deleted = new ArrayList<String>();
        // Each deletion is recorded as "url result", so the expected list shows which URL lost a
        // file and whether the delete worked.
        AudioCacheMap map = new AudioCacheMap((url, path, done) -> deleted.add(url + " " + done));
        AudioCacheMap other = new AudioCacheMap(null);
        // old.mp3 must exist on disk, because merge skips missing files without telling the
        // listener.
        new File(map.getDirectory()).mkdirs();
        File old = new File(map.getDirectory(), "old.mp3");
        old.createNewFile();
        map.setFileName("u1", "old.mp3");
        map.setFileName("u2", "b.mp3");
        other.setFileName("u1", "new.mp3");
        // u1 clashes and takes new.mp3, dropping old.mp3; u2 exists only in this map and keeps
        // b.mp3.
        map.merge(other);
        assertEquals("new.mp3", map.getItem("u1").fileName);
        assertEquals("b.mp3", map.getItem("u2").fileName);
        assertFalse(old.exists());
        // Exactly one deletion is expected, for u1, and it succeeded.
        assertEquals("[u1 true]", deleted.toString());
    }

    @Test
    public void fileFormKeepsUrlsFileNamesAndDownloadedFlags() throws Exception
    {
        // The service's current map is used because SAVE_CACHE "songs" is expected to write this
        // map to the app file "songs".
        AudioCacheMap map = run.service.cacheMap;
        map.setFileName("u1", "a.mp3");
        map.setDownloaded("u1", true);
        map.setStatus("u1", CacheItem.Status.DOWNLOADED);
        map.setFileName("u2", "b.mp3");
        run.send("SAVE_CACHE", "songs");
        run.settle();
        AudioCacheMap loaded = AudioCacheMap.load(run.app.getFileStreamPath("songs"));
        // The DOWNLOADED status set above comes back READY, because only file names and downloaded
        // flags are saved.
        assertEquals("READY downloaded a.mp3", loaded.getItem("u1").toString());
        assertEquals("READY b.mp3", loaded.getItem("u2").toString());
    }

    @Test
    public void downloaderRefusesUnacceptableTypeAndHttpError() throws Exception
    {
        // page.mp3 is expected to be refused as text/html and missing.mp3 to get a 404; both must
        // end in ERROR.
        for (String name : new String[] { "page.mp3", "missing.mp3" }) {
            String url = base + name;
            run.heard.clear();
            run.host.download(url);
            run.settle();
            // The position of "ERROR" in AudioCacheServiceTest.heard(run) selects the intent from
            // run.heard, so both lists must line up one for one; the clear above keeps each round
            // separate.
            Intent error = run.heard.get(AudioCacheServiceTest.heard(run).indexOf("ERROR"));
            assertEquals(url, error.getStringExtra("com.example.tembang.jawa.extra.FILE"));
            String message = error.getStringExtra("com.example.tembang.jawa.extra.ERROR_MESSAGE");
            // The message is passed as the assertion text, so a failure shows what was actually
            // reported.
            assertTrue(message, message.contains(name.equals("page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, run.host.getCacheItem(url).status);
            // A refused download must leave no file under the requested name.
            assertFalse(new File(run.service.cacheMap.getDirectory(), name).exists());
        }
    }

    @Test
    public void offlineDownloadQueuesNothingAndDeleteStillWorks() throws Exception
    {
        String url = base + "a.mp3";
        // a.mp3 is fetched while the network is still up, so DELETE has a file to remove later.
        run.send("DOWNLOAD", url);
        run.send("DOWNLOAD", "");
        run.settle();
        File file = new File(run.host.getCachePath(url));
        ConnectivityManager cm = (ConnectivityManager)run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download is expected to refuse at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(run.host.download(base + "b.mp3"));
        // The refused download must start no service and show no notification.
        assertNull(shadowOf(run.app).peekNextStartedService());
        assertEquals(0, AudioCacheServiceTest.notifications(run).getActiveNotifications().length);
        run.send("DELETE", url);
        run.settle();
        assertFalse(file.exists());
        // DELETED must be the last broadcast heard, so the delete completed while offline.
        assertEquals("DELETED", AudioCacheServiceTest.heard(run).get(run.heard.size() - 1));
    }
}
