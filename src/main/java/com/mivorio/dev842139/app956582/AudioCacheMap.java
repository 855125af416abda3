/*
 * Keeps per-URI download records in an access-ordered LinkedHashMap. Writes, and reads through
 * get, move an entry to the recent end, so eviction always takes the coldest one. Writers go
 * through itemFor, which creates missing entries and may trigger an eviction; readers go through
 * getItem, which never inserts. Paths are stored as bare file names and rebuilt against
 * getCacheFolder. toJson and fromJson round-trip the entries in recency order.
 */
package com.mivorio.dev842139.app956582;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev842139.app956582.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per source URI, at most maxItems of them. When an entry is added
 * beyond that, the least recently used one is dropped and its downloaded file deleted, and the
 * deleteListener is told. A change of an entry's state is reported to the statusListener. The
 * methods are synchronized, since the saver and updater read the map on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {

        /**
         * toPath is the absolute file path; deleted is true when the file was removed or was
         * already absent.
         */
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /** Holds nothing: any entry put into it is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from inside a put, while the map's lock is held. When it is null, evictions still
     * delete files but report nothing.
     */
    DeleteListener deleteListener;
    /**
     * Told only of real state changes, and called after the map's lock is released.
     */
    ActiveTask.StatusListener statusListener;

    /**
     * Every access goes through this object's lock: in access order even get relinks entries, so
     * unlocked reads could corrupt the map.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With maxItems 2 holding A then B, putting C evicts A,
                // unless A was read or written after B.
                if (size() > maxItems) {
                    evicted(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void evicted(String uri, CacheItem item) {
        // Only downloaded entries with a file name own a file; other entries leave the index
        // without touching the disk.
        if (item.cached && item.fileName.length() > 0) {
            File file = new File(getCacheFolder(), item.fileName);
            // A file that is already gone counts as deleted.
            boolean deleted = file.delete() || !file.exists();
            if (deleteListener != null) {
                deleteListener.onDeleted(uri, file.getAbsolutePath(), deleted);
            }
        }
    }

    /** The app's own music folder on external storage (what Context.getExternalFilesDir names). */
    public String getCacheFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(),
              "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC);
        return folder.getAbsolutePath();
    }

    /** A path in the cache folder named after the URI's file, which no other entry uses. */
    public synchronized String createPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        String fileName = name;
        // Prefixes a counter until no other URI's entry uses the name: song.mp3, then 1_song.mp3,
        // then 2_song.mp3. Nothing is reserved until setPath records the name, so two calls before
        // either setPath can return the same path.
        for (int n = 1; isNameTaken(uri, fileName); n += 1) {
            fileName = n + "_" + name;
        }
        return new File(getCacheFolder(), fileName).getAbsolutePath();
    }

    private boolean isNameTaken(String uri, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URI's own entry is skipped, so asking again for the same URI gives back its
            // earlier name.
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem itemFor(String uri) {
        // Putting a new entry can evict the least recently used one and delete that entry's file.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI is answered without adding an entry, so a lookup never evicts.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        // containsKey leaves the recency order alone, unlike get.
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** The entry's file in the cache folder, or "" when the entry has none. */
    public synchronized String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        // For example, fileName song.mp3 becomes song.mp3 inside getCacheFolder().
        return fileName.length() > 0 ? new File(getCacheFolder(), fileName).getAbsolutePath() : "";
    }

    /** Paths are kept by file name: the file lies in the cache folder. */
    public synchronized void setPath(String uri, String path) {
        // Any folder part of path is dropped; getPath later rebuilds it from getCacheFolder,
        // whatever folder was passed.
        itemFor(uri).fileName = new File(path).getName();
    }

    public synchronized void setDownloaded(String uri, boolean inCache) {
        itemFor(uri).cached = inCache;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheState status) {
        // Progress is written under the lock; setStatus then takes the lock again and reports
        // outside it.
        synchronized (this) {
            itemFor(uri).progress = progress;
        }
        setStatus(uri, status);
    }

    public void setStatus(String uri, CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            // Setting the state an entry already has reports nothing; an entry just created is
            // compared with a fresh CacheItem's state.
            changed = item.state != status;
            item.state = status;
        }
        // Runs after the lock is released, so the listener does not hold up other threads using
        // the map.
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /** Takes over the other map's downloaded entries that are not downloaded here. */
    public synchronized void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Snapshots the other map's entries under its own lock, so the loop below does not
            // iterate the other map itself.
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            // An entry already downloaded here wins; one that is absent or unfinished here is
            // replaced. Each put may evict an older entry.
            if (item.cached && !isDownloaded(entry.getKey())) {
                items.put(entry.getKey(), item.copy());
            }
        }
    }

    /** The entries, least recently used first. */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("fileName", item.fileName);
            // Stored by enum name, which fromJson reads back with valueOf.
            object.put("state", item.state.name());
            object.put("cached", item.cached);
            object.put("progress", item.progress);
            array.put(object);
        }
        return array;
    }

    static AudioCacheMap fromJson(JSONArray array, int maxItems) throws JSONException {
        // Built with no delete listener, so an eviction while loading still deletes its file but
        // tells no one.
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            // A name that is no CacheState throws IllegalArgumentException, not JSONException.
            item.state = CacheState.valueOf(object.getString("state"));
            item.cached = object.getBoolean("cached");
            item.progress = object.getInt("progress");
            // Putting in array order restores the recency order toJson wrote. Past maxItems, the
            // earliest entries are evicted.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }
}
