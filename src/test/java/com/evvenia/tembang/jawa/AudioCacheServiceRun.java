/*
 * Test harness that stands in for Android's service host. It starts AudioCacheService with a START
 * action, binds it through its ServiceBinder and records every local broadcast in heard. settle
 * repeats passes that deliver started-service intents to one instance per class, drain each
 * IntentService's worker looper, wait on the AsyncTask thread and idle the main looper, stopping
 * at the first pass that finds nothing to do. The run test replays the steps given in the steps
 * property, printing every broadcast.
 */
package com.evvenia.tembang.jawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start of the audio cache service
 *
 * Robolectric hosts the service here and only records the services that code starts, so this
 * class does the host's part: it starts and binds the service, hands each started service its
 * intents and runs the loopers until nothing is left to do. Each step of -Dsteps (separated by
 * ";") is an action of onStartCommand by its last word, or an AudioCacheHost call that takes
 * one text, followed by that text.
 *
 */

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceRun
{
    // every action that the service broadcasts
    static final String[] BROADCASTS = {
        "com.example.tembang.jawa.AudioCache.broadcast.STATUS_CHANGE",
        "com.example.tembang.jawa.AudioCache.broadcast.ALREADY_IN_CACHE",
        "com.example.tembang.jawa.AudioCache.broadcast.DOWNLOADING",
        "com.example.tembang.jawa.AudioCache.broadcast.DOWNLOADED",
        "com.example.tembang.jawa.AudioCache.broadcast.DELETED",
        "com.example.tembang.jawa.AudioCache.broadcast.LOADED",
        "com.example.tembang.jawa.AudioCache.broadcast.SAVED",
        "com.example.tembang.jawa.AudioCache.broadcast.CANCELLED",
        "com.example.tembang.jawa.AudioCache.broadcast.ERROR",
    };

    // the application, as Android starts it
    Application app;
    // the service, as Android keeps it
    AudioCacheService service;
    // what the binder hands a client
    AudioCacheHost host;
    // one instance per started service class
    final Map<String, Service> services = new HashMap<String, Service>();
    // broadcasts heard, in order
    final List<Intent> heard = new ArrayList<Intent>();
    // where heard broadcasts are printed, or null
    PrintStream out;
    // start id of the last intent handed on
    private int startId;
    // where AsyncTasks run, so that settle can wait for them
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();

    /**
     * Start the service and bind it, as Android and a client would
     * @throws Exception
     */
    void start() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache folder, and a new process has no maps
        // and no local receivers
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks such as FileDeleteTask run on the single tasks thread, which settle can wait
        // on.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        IntentFilter filter = new IntentFilter();
        // Every broadcast here adds the DEFAULT category, and intent categories must appear in the
        // filter, so without this line no broadcast would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                if (out != null) out.println(describe(intent));
            }
        }, filter);
        send("START", "");
        // START carries an empty FROM_URI; settle creates the service instance through deliver.
        settle();
        service = (AudioCacheService)services.get(AudioCacheService.class.getName());
        // onBind is called directly, as a binding client would trigger it, and the binder's object
        // is cast to the host interface.
        ServiceBinder<?> binder = (ServiceBinder<?>)service.onBind(new Intent(app, AudioCacheService.class));
        host = (AudioCacheHost)binder.getService();
    }

    /**
     * Start the service with an action, as a client would
     * @param word String Last word of the action
     * @param text String FILENAME of a cache action, else FROM_URI
     */
    void send(String word, String text)
    {
        Intent intent = new Intent("com.example.tembang.jawa.AudioCache.action." + word);
        intent.setClass(app, AudioCacheService.class);
        // Actions ending in _CACHE, such as SAVE_CACHE, carry the text as FILENAME; all others,
        // such as DOWNLOAD, carry it as FROM_URI.
        intent.putExtra(word.endsWith("_CACHE")
            ? "com.example.tembang.jawa.extra.FILENAME"
            : "com.example.tembang.jawa.extra.FROM_URI", text);
        // The shadow application only records this start; deliver later hands it to the service.
        app.startService(intent);
    }

    /**
     * Hand each started service its intents, one instance per class
     * @return boolean True if any intent was handed on
     * @throws Exception
     */
    boolean deliver() throws Exception
    {
        boolean any = false;
        Intent intent;
        // Drains the recorded starts in order, including those the services make themselves while
        // handling earlier intents.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service target = services.get(name);
            if (target == null) {
                // The first intent for a class creates its instance through onCreate; later
                // intents reuse it, like a service that is already running.
                target = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, target);
            }
            // Start ids rise by one across all services and are never reset.
            target.onStartCommand(intent, 0, ++startId);
            any = true;
        }
        return any;
    }

    /**
     * Run what Android would until nothing is left to do
     * @throws Exception
     */
    void settle() throws Exception
    {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        // A pass is busy if it delivered intents or the main looper had work. Either can start
        // more work, so passes repeat until one is quiet.
        while (busy) {
            busy = deliver();
            for (Service target : services.values()) {
                if (target instanceof IntentService) {
                    // Each IntentService handles its queue on its own looper, reached through the
                    // field mServiceLooper, and idle runs everything waiting there.
                    shadowOf((Looper)ReflectionHelpers.getField(target, "mServiceLooper")).idle();
                }
            }
            // The executor has one thread, so an empty task queued behind any AsyncTask work
            // completes only after that work.
            tasks.submit(() -> { }).get();
            // The main looper is checked before it is idled, so posted work such as broadcast
            // delivery and AsyncTask results keeps the loop going.
            busy |= !main.isIdle();
            main.idle();
        }
    }

    /**
     * Describe a broadcast by its action's last word and its extras
     * @param intent Intent
     * @return String
     */
    static String describe(Intent intent)
    {
        String action = intent.getAction();
        // An ERROR broadcast with FROM_URI u prints "ERROR FROM_URI=u"; keys are sorted by full
        // name and shortened to their last dotted word.
        StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<String>(extras.keySet())) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
        }
        return line.toString();
    }

    /**
     * Start the service and carry out the steps of -Dsteps
     * @throws Exception
     */
    @Test
    public void run() throws Exception
    {
        out = System.out;
        start();
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            // Empty steps, such as one after a trailing ";", are skipped.
            if (step.length() == 0) continue;
            out.println("> " + step);
            // Only the first run of whitespace separates the word from its text, so the text may
            // contain spaces.
            String[] parts = step.split("\\s+", 2);
            String text = (parts.length > 1) ? parts[1] : "";
            // An all-uppercase word such as DOWNLOAD is sent as an action; any other word, such as
            // isCached, is called as a host method with one String parameter.
            if (parts[0].equals(parts[0].toUpperCase())) {
                send(parts[0], text);
            } else {
                Object answer = AudioCacheHost.class.getMethod(parts[0], String.class).invoke(host, text);
                // void methods return null and print nothing; boolean and String answers are
                // printed.
                if (answer != null) out.println(answer);
            }
            // Each step settles before the next, so later steps see the results of earlier ones.
            settle();
        }
    }
}
