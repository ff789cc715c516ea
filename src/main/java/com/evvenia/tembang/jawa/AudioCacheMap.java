/*
 * Thread-safe table from audio URL to CacheItem, with item files kept in an audio folder under
 * java.io.tmpdir. Setters create an item on first use, while getItem returns a fresh unstored item
 * for unknown URLs, so lookups never return null and never add entries. Status changes go to
 * statusListener after the lock is released. merge deletes files that lose their last reference
 * and reports each one to cacheMapListener. save writes only file names and downloaded flags as
 * JSON, so load brings every item back READY with progress 0.
 */
package com.evvenia.tembang.jawa;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Audio cache map
 *
 * Maps audio URLs to cache items, and saves and loads them as a file.
 *
 */

public class AudioCacheMap
{
    /**
     * Listener for files that the map deletes
     */
    public interface CacheMapListener
    {
        /**
         * Called when the map deleted, or failed to delete, an item's file
         * @param url String Item URL
         * @param filePath String Path of the file
         * @param deleted boolean True if the file was deleted
         */
        void onFileDeleted(String url, String filePath, boolean deleted);
    }

    // map that stands for no cache
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // items by URL
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    // listener for deleted files
    volatile CacheMapListener cacheMapListener;
    // listener for status changes
    volatile StatusListener statusListener;

    /**
     * Audio cache map constructor
     * @param cacheMapListener CacheMapListener Listener for deleted files
     */
    public AudioCacheMap(CacheMapListener cacheMapListener)
    {
        this.cacheMapListener = cacheMapListener;
    }

    /**
     * Get the item for a URL, making it on first use
     * @param url String
     * @return CacheItem
     */
    private CacheItem itemFor(String url)
    {
        // Lazily stores a default item (READY, empty file name, not downloaded, progress 0), so
        // every setter works on a URL never seen before; all callers already hold the map's lock.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Set the status of an item
     * @param url String
     * @param status CacheItem.Status
     */
    public void setStatus(String url, CacheItem.Status status)
    {
        synchronized (this) {
            CacheItem item = itemFor(url);
            // Setting the status an item already has returns early, so the listener hears only
            // real changes; setting DOWNLOADING twice fires once. The item is still created if it
            // was new.
            if (item.status == status) return;
            item.status = status;
        }
        // tell the listener outside the lock
        StatusListener listener = statusListener;
        // The volatile field is read once into a local, so a listener cleared after the check is
        // not called through a null reference.
        if (listener != null) listener.onStatusChanged(url, status);
    }

    /**
     * Set the download progress of an item
     * @param url String
     * @param progress int
     */
    public synchronized void setProgress(String url, int progress)
    {
        itemFor(url).progress = progress;
    }

    /**
     * Set the downloaded flag of an item
     * @param url String
     * @param downloaded boolean
     */
    public synchronized void setDownloaded(String url, boolean downloaded)
    {
        itemFor(url).downloaded = downloaded;
    }

    /**
     * Set the file name of an item
     * @param url String
     * @param fileName String File name in the cache directory
     */
    public synchronized void setFileName(String url, String fileName)
    {
        itemFor(url).fileName = fileName;
    }

    /**
     * Get the item for a URL
     * @param url String
     * @return CacheItem The item, or an empty one if not found
     */
    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // An unknown URL gets a new empty item on each call, and that item is not stored, so
        // writing to its fields leaves the map unchanged.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Does the map hold an item for the URL
     * @param url String
     * @return boolean
     */
    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    /**
     * Get the status of an item
     * @param url String
     * @return CacheItem.Status
     */
    public CacheItem.Status getStatus(String url)
    {
        // Unknown URLs read as READY through the empty item.
        return getItem(url).status;
    }

    /**
     * Is the item downloaded
     * @param url String
     * @return boolean
     */
    public boolean isDownloaded(String url)
    {
        return getItem(url).downloaded;
    }

    /**
     * Get the path of an item's file
     * @param url String
     * @return String The path, or "" if the item has no file
     */
    public String getFilePath(String url)
    {
        String fileName = getItem(url).fileName;
        // An empty name, the default for new and unknown items, yields an empty path rather than
        // the directory itself.
        if (fileName.length() == 0) return "";
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Get the audio directory
     * <p>java.io.tmpdir is the app's cache folder on Android</p>
     * @return String
     */
    public String getDirectory()
    {
        // Recomputed on each call from the current java.io.tmpdir property, so changing that
        // property moves every later path.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Make a file name for a new download of a URL
     * @param url String
     * @return String A name that no item uses and no file has
     */
    public synchronized String newFileName(String url)
    {
        // Starts from the URL's last path segment, so ".../a.mp3" gives "a.mp3"; a URL with no
        // path segment falls back to "audio".
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "song one.mp3" becomes "song_one.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName = name;
        // Prefixes a rising counter until the name is free. If a.mp3 and 1_a.mp3 are taken, the
        // result is 2_a.mp3.
        for (int n = 1; isTaken(fileName); n++) {
            fileName = n + "_" + name;
        }
        return fileName;
    }

    /**
     * Is a file name used by an item or an existing file
     * @param fileName String
     * @return boolean
     */
    private boolean isTaken(String fileName)
    {
        // A name counts as taken if any item holds it, even one whose file is not on disk yet, or
        // if a file of that name already exists.
        return isNamed(fileName) || new File(getDirectory(), fileName).exists();
    }

    /**
     * Merge another map into this one
     * <p>The other map's items win. A file of this map that no item names any more is
     * deleted.</p>
     * @param other AudioCacheMap
     */
    public void merge(AudioCacheMap other)
    {
        // File names that this map's items lose, keyed by URL. They are collected under the locks
        // but deleted only after the locks are released.
        Map<String, String> dropped = new HashMap<String, String>();
        synchronized (this) {
            synchronized (other) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    // The other map's item objects are stored by reference, not copied, and they
                    // replace this map's item for the same URL.
                    CacheItem old = items.put(entry.getKey(), entry.getValue());
                    // Only replaced items that named a file drop anything; URLs new to this map
                    // drop nothing.
                    if (old != null && old.fileName.length() > 0) {
                        dropped.put(entry.getKey(), old.fileName);
                    }
                }
            }
            // keep the files that an item still names
            Iterator<String> it = dropped.values().iterator();
            while (it.hasNext()) {
                // A dropped name still held by any item, under the same URL or another, stays on
                // disk. Replacing u1's old.mp3 with new.mp3 drops old.mp3 unless some other URL
                // names it.
                if (isNamed(it.next())) it.remove();
            }
        }
        for (Map.Entry<String, String> entry : dropped.entrySet()) {
            File file = new File(getDirectory(), entry.getValue());
            // A file that is already missing is skipped without telling the listener.
            if (!file.exists()) continue;
            boolean deleted = file.delete();
            CacheMapListener listener = cacheMapListener;
            if (listener != null) {
                // The listener hears every attempt, with the URL, the full path and whether
                // File.delete succeeded.
                listener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
            }
        }
    }

    /**
     * Is a file name used by an item
     * @param fileName String
     * @return boolean
     */
    private boolean isNamed(String fileName)
    {
        // Linear scan over all items, which callers run under the map's lock; the argument is
        // non-null at every caller.
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) return true;
        }
        return false;
    }

    /**
     * Save the map to a file
     * @param file File
     * @throws IOException
     * @throws JSONException
     */
    public synchronized void save(File file) throws IOException, JSONException
    {
        // Each URL key maps to an object holding only file and downloaded; status and progress are
        // not written.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("file", entry.getValue().fileName);
            item.put("downloaded", entry.getValue().downloaded);
            json.put(entry.getKey(), item);
        }
        // The file is overwritten in full, and try-with-resources closes it even when the write
        // throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Load a map from a file
     * <p>Loaded items are READY</p>
     * @param file File
     * @return AudioCacheMap
     * @throws IOException
     * @throws JSONException
     */
    public static AudioCacheMap load(File file) throws IOException, JSONException
    {
        // The whole file is read into one buffer sized by its length, then decoded as UTF-8 to
        // match save.
        byte[] data = new byte[(int)file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // The loaded map has no listeners until one is assigned.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> urls = json.keys();
        while (urls.hasNext()) {
            String url = urls.next();
            // A missing file or downloaded field, or a value that is not an object, throws
            // JSONException, so one malformed entry fails the whole load.
            JSONObject item = json.getJSONObject(url);
            map.setFileName(url, item.getString("file"));
            map.setDownloaded(url, item.getBoolean("downloaded"));
        }
        return map;
    }
}
