package com.dravabex.diamondplatnumzsongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of tracks, keyed by each track's original URL. A record names its local copy
 * by file name within {@link #getDirectory()}. Every change to a record is told to
 * {@link #statusListener}; a local copy that a merge replaces is deleted and the result told to
 * {@link #listener}. A map is saved to and read from a JSON file.
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String fromUrlOrig, String toPath, boolean result);
    }

    /**
     * A map that stands for "no map".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    public volatile Listener listener;
    public volatile CacheStatusHolder.Listener statusListener;

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /**
     * The record of the key, or an empty one (not kept in the map) when there is none.
     */
    public CacheItem getItem(String fromUrlOrig) {
        CacheItem item = fromUrlOrig != null ? items.get(fromUrlOrig) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String fromUrlOrig) {
        return getItem(fromUrlOrig).state;
    }

    public boolean hasEntry(String fromUrlOrig) {
        return fromUrlOrig != null && items.containsKey(fromUrlOrig);
    }

    /**
     * True when the key has a record with a local copy assigned, that is, the track has been
     * given to the downloads.
     */
    public boolean isDownloading(String fromUrlOrig) {
        CacheItem item = fromUrlOrig != null ? items.get(fromUrlOrig) : null;
        return item != null && item.filename.length() > 0;
    }

    /**
     * The full path of the local copy of a key's record ("" when the record has none). A bare
     * file name that is no key, as kept in {@link CacheItem#filename}, gives that file in the
     * cache directory; anything else gives "".
     */
    public String getPath(String fromUrlOrig) {
        if (fromUrlOrig == null) {
            return "";
        }
        CacheItem item = items.get(fromUrlOrig);
        String name = item != null ? item.filename : fromUrlOrig;
        if (name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Records the local copy of the key; only the file name is kept, the file being in the cache
     * directory.
     */
    public void setPath(String fromUrlOrig, String toPath) {
        CacheItem item = record(fromUrlOrig);
        String name = toPath != null && toPath.length() > 0 ? new File(toPath).getName() : "";
        if (item != null && !name.equals(item.filename)) {
            item.filename = name;
            changed(fromUrlOrig, item);
        }
    }

    public void setStatus(String fromUrlOrig, CacheItem.CacheState status) {
        CacheItem item = record(fromUrlOrig);
        if (item != null && item.state != status) {
            item.state = status;
            changed(fromUrlOrig, item);
        }
    }

    public void setCached(String fromUrlOrig, boolean isCached) {
        CacheItem item = record(fromUrlOrig);
        if (item != null && item.cached != isCached) {
            item.cached = isCached;
            changed(fromUrlOrig, item);
        }
    }

    public void setProgress(String fromUrlOrig, int progress) {
        CacheItem item = record(fromUrlOrig);
        if (item != null && item.progress != progress) {
            item.progress = progress;
            changed(fromUrlOrig, item);
        }
    }

    /**
     * The app's own music directory on external storage, where the local copies are kept.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dravabex.diamondplatnumzsongs/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in the cache directory for the local copy of a URL: the SHA-1 of the URL in hex,
     * plus the extension of the URL's last path segment, if it has a short one.
     */
    public String createPath(String fromUrlOrig) {
        String extension = "";
        String segment = Uri.parse(fromUrlOrig).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = segment.substring(dot);
        }
        StringBuilder name = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(fromUrlOrig.getBytes("UTF-8"));
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
        return new File(getDirectory(), name + extension).getAbsolutePath();
    }

    /**
     * Takes in the records of other, which replace this map's records of the same keys. A record
     * of other with no local copy keeps the local copy and cached flag of the record it replaces;
     * a different local copy that is replaced is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem from = entry.getValue();
            CacheItem merged = new CacheItem();
            merged.cached = from.cached;
            merged.filename = from.filename;
            merged.state = from.state;
            merged.progress = from.progress;
            CacheItem replaced = items.get(key);
            if (replaced != null && replaced.filename.length() > 0) {
                if (from.filename.length() == 0) {
                    merged.filename = replaced.filename;
                    merged.cached = replaced.cached;
                } else if (!from.filename.equals(replaced.filename)) {
                    final String oldPath = new File(getDirectory(), replaced.filename).getAbsolutePath();
                    if (new File(oldPath).exists()) {
                        new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public void onResult(boolean result) {
                                Listener l = listener;
                                if (l != null) {
                                    l.onFileDeleted(key, oldPath, result);
                                }
                            }
                        }).execute(oldPath);
                    }
                }
            }
            items.put(key, merged);
        }
    }

    /**
     * Reads a map saved by {@link #write(File)}; its listeners are unset.
     */
    static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject root = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = root.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.filename = record.getString("filename");
                item.cached = record.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.progress = record.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file + ": " + e.getMessage());
        }
        return map;
    }

    /**
     * Writes the records as a JSON object keyed by URL. A temporary file replaces file only when
     * it is complete.
     */
    void write(File file) throws IOException {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("filename", item.filename);
                record.put("cached", item.cached);
                record.put("state", item.state.name());
                record.put("progress", item.progress);
                root.put(entry.getKey(), record);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        File tempFile = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tempFile);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * The record of the key, made if there is none; null for a null key.
     */
    private CacheItem record(String fromUrlOrig) {
        if (fromUrlOrig == null) {
            return null;
        }
        CacheItem item = items.get(fromUrlOrig);
        if (item == null) {
            item = new CacheItem();
            CacheItem present = items.putIfAbsent(fromUrlOrig, item);
            if (present != null) {
                item = present;
            }
        }
        return item;
    }

    private void changed(String fromUrlOrig, CacheItem item) {
        CacheStatusHolder.Listener l = statusListener;
        if (l != null) {
            l.onStatusChanged(fromUrlOrig, item.state);
        }
    }
}
