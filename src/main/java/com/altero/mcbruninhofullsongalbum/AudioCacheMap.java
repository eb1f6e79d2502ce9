/*
 * Keeps, for one cache file, a bounded map from source URL to CacheItem in insertion order, with
 * JSON read and write for that file. Every mutator goes through add, which creates a missing item
 * and then calls trim, so once the count passes capacity the oldest items and their files are
 * dropped. Only setStatus notifies statusListener and only trim notifies deleteListener, and both
 * do so while the map's lock is held. readFrom and writeTo share one format: a JSON array of
 * objects with key, path, cached, status and value.
 */
package com.altero.mcbruninhofullsongalbum;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The cache items of one cache file by key (the source URL), at most capacity of them. The service
 * uses it on the main thread and the workers on theirs, so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, any item added is trimmed away at once, so this map always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteResultListener {
        void onDeleted(String key, String path, boolean success);
    }

    public CacheEventSource.StatusCallback statusListener;
    public DeleteResultListener deleteListener;

    private final int capacity;
    // Insertion order, so the first item is the oldest.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a new blank item rather than null, and changes made to that item
        // are not stored.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isCached;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        // A key seen for the first time always notifies, even when the status equals the READY
        // default; an existing item notifies only on a real change. For example, setStatus(k,
        // QUEUED) called twice notifies once.
        boolean added = !items.containsKey(key);
        CacheItem item = add(key);
        if (added || item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean isCached) {
        add(key).isCached = isCached;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        add(key).path = path;
    }

    /** Where the download of {@code key} is written: a name made from the key, in getDirectory(). */
    public String getTempPath(String key) {
        // nameUUIDFromBytes is deterministic, so the same key always maps to the same file name.
        return getDirectory() + File.separator + UUID.nameUUIDFromBytes(key.getBytes());
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/com.altero.mcbruninhofullsongalbum/cache/audio";
    }

    /** What a player opens: the local file once cached, else the key itself. */
    public synchronized String getSourcePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isCached ? item.path : key;
    }

    public synchronized void setValue(String key, int value) {
        add(key).value = value;
    }

    public synchronized void setValueWithStatus(String key, int value, CacheItem.CacheStatus status) {
        // Both calls happen under one hold of the lock, so no other thread sees the new value
        // without its status.
        setValue(key, value);
        setStatus(key, status);
    }

    /** Takes over the items of {@code other} that this map lacks or holds uncached. */
    public void merge(AudioCacheMap other) {
        // A copy of other's items is taken under other's lock, and that lock is released before
        // this one is taken, so the two locks are never held together.
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // Only items this map lacks or holds uncached are taken. A put on an existing key
                // keeps that key's old place in the order. The CacheItem objects become shared
                // with other; they are not copied.
                if (!isCached(item.key)) {
                    items.put(item.key, item);
                    trim();
                }
            }
        }
    }

    private CacheItem add(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    // Drops the oldest items past the capacity and deletes their files.
    private void trim() {
        Iterator<CacheItem> iterator = items.values().iterator();
        // Walks from the oldest entry. For example, with capacity 2, adding a third item removes
        // only the first-inserted one.
        while (items.size() > capacity && iterator.hasNext()) {
            CacheItem oldest = iterator.next();
            iterator.remove();
            File file = new File(oldest.path);
            // Items with an empty path or a missing file are dropped without a delete and without
            // a callback.
            if (oldest.path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(oldest.key, oldest.path, success);
            }
        }
    }

    /** Adds the items of a cache file written by {@link #writeTo(File)}. */
    synchronized void readFrom(File file) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                text.append(buffer, 0, count);
        } finally {
            in.close();
        }
        // Every field of every object is required; a missing one throws JSONException.
        JSONArray array = new JSONArray(text.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Items go through add, so existing entries keep their place and have their fields
            // overwritten. Past capacity, the earliest items are trimmed along with their files.
            CacheItem item = add(json.getString("key"));
            item.path = json.getString("path");
            item.isCached = json.getBoolean("cached");
            item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
            item.value = json.getInt("value");
        }
    }

    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Items are written in insertion order, so reading the file back restores the same
            // oldest-first order.
            for (CacheItem item : items.values())
                array.put(new JSONObject().put("key", item.key).put("path", item.path)
                    .put("cached", item.isCached).put("status", item.status.name()).put("value", item.value));
        } catch (JSONException e) {
            // The JSONException is wrapped so that callers only need to handle IOException.
            throw new IOException(e.getMessage());
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            out.write(array.toString());
        } finally {
            out.close();
        }
    }
}
