package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache store: one {@link CacheItem} per audio URL. Entries are kept in least recently
 * used order, and once there are more than the maximum size the oldest entry is dropped and its
 * downloaded file deleted. Every method locks the map, so the main thread, tasks and the
 * loader/saver workers can use it at once. Listeners are called after the lock is released.
 */
public class AudioCacheMap implements AudioCache {

    private static final String TAG = "AudioCacheMap";

    /**
     * Marks a map file and its format version ("ACM" and 1).
     */
    private static final int FILE_MAGIC = 0x41434D01;

    /**
     * A shared map that stands for "no map". It is never filled: with a maximum size of 0 every
     * entry put into it is dropped again.
     */
    public static final AudioCacheMap EMPTY_ITEM = new AudioCacheMap(0, null);

    /**
     * Told about each entry dropped for size whose file existed: path is the file's absolute path
     * and deleted whether removing it succeeded.
     */
    public interface LruDeletedListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    private final int mMaxSize;
    private final LinkedHashMap<String, CacheItem> mItems;
    // Entries dropped by the last put, key to cache file; their files are deleted after the lock is
    // released.
    private LinkedHashMap<String, String> mEvicted = new LinkedHashMap<>();
    private LruDeletedListener mLruDeletedListener;
    private AudioCache.OnStatusChangeListener mOnStatusChangeListener;

    public AudioCacheMap() {
        this(AudioCacheService.getMaxSize(), null);
    }

    public AudioCacheMap(int maxSize, LruDeletedListener listener) {
        mMaxSize = maxSize;
        mLruDeletedListener = listener;
        // Access order: reading an entry makes it the most recently used one.
        mItems = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > mMaxSize) {
                    mEvicted.put(eldest.getKey(), eldest.getValue().getCacheFile());
                    return true;
                }
                return false;
            }
        };
    }

    public synchronized void setLruDeletedListener(LruDeletedListener listener) {
        mLruDeletedListener = listener;
    }

    @Override
    public synchronized void setOnStatusChangeListener(AudioCache.OnStatusChangeListener listener) {
        mOnStatusChangeListener = listener;
    }

    @Override
    public synchronized boolean containsKey(String url) {
        return mItems.containsKey(url);
    }

    /**
     * Returns a copy of the entry, or the shared empty item if there is none.
     */
    @Override
    public synchronized CacheItem get(String url) {
        CacheItem item = mItems.get(url);
        return (item != null) ? new CacheItem(item) : CacheItem.emptyItem();
    }

    @Override
    public synchronized String getCacheFile(String url) {
        CacheItem item = mItems.get(url);
        return (item != null) ? item.getCacheFile() : "";
    }

    /**
     * The cache folder plus the entry's file name, or an empty string if it has no file.
     */
    @Override
    public String getCacheFilePath(String url) {
        String cacheFile = getCacheFile(url);
        if (cacheFile.length() <= 0) {
            return "";
        }
        return getCacheFolder() + File.separator + cacheFile;
    }

    @Override
    public String getCacheFileUri(String url) {
        String path = getCacheFilePath(url);
        if (path.length() <= 0) {
            return "";
        }
        return Uri.fromFile(new File(path)).toString();
    }

    @Override
    public String getCacheFolder() {
        return FileUtils.getCacheFolder();
    }

    /**
     * Where the audio is nearest: the cached file when it is downloaded, otherwise the URL.
     */
    @Override
    public String getNearestFilePath(String url) {
        if (isCached(url)) {
            String path = getCacheFilePath(url);
            if (path.length() > 0) {
                return path;
            }
        }
        return url;
    }

    /**
     * Seek position of the entry, or -1 if there is none.
     */
    @Override
    public synchronized int getSeek(String url) {
        CacheItem item = mItems.get(url);
        return (item != null) ? item.getSeek() : -1;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = mItems.get(url);
        return (item != null) ? item.getStatus() : CacheItem.Status.NONE;
    }

    /**
     * A file name for the URL's download, taken from the last part of its path. A number is added
     * when another entry uses the name or a file of that name is already in the cache folder.
     */
    @Override
    public String getUniqueCacheFilename(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        if (name.length() <= 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        Set<String> used = new HashSet<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : mItems.entrySet()) {
                if (!entry.getKey().equals(url)) {
                    used.add(entry.getValue().getCacheFile());
                }
            }
        }

        File folder = new File(getCacheFolder());
        String candidate = name;
        int number = 1;
        while (used.contains(candidate) || new File(folder, candidate).exists()) {
            candidate = base + "-" + number + extension;
            number++;
        }
        return candidate;
    }

    @Override
    public synchronized boolean isCached(String url) {
        CacheItem item = mItems.get(url);
        return (item != null) && item.isCached();
    }

    @Override
    public void setCacheFile(String url, String file) {
        LinkedHashMap<String, String> evicted;
        synchronized (this) {
            getOrCreate(url).setCacheFile(file);
            evicted = takeEvicted();
        }
        deleteEvicted(evicted);
    }

    /**
     * Keeps only the file name of path, so getCacheFilePath gives path again when it lies in the
     * cache folder.
     */
    public void setCacheFileFromPath(String url, String path) {
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        setCacheFile(url, path.substring(separatorIndex + 1));
    }

    @Override
    public void setIsCached(String url, boolean isCached) {
        LinkedHashMap<String, String> evicted;
        synchronized (this) {
            getOrCreate(url).setIsCached(isCached);
            evicted = takeEvicted();
        }
        deleteEvicted(evicted);
    }

    @Override
    public void setSeek(String url, int seek) {
        LinkedHashMap<String, String> evicted;
        synchronized (this) {
            getOrCreate(url).setSeek(seek);
            evicted = takeEvicted();
        }
        deleteEvicted(evicted);
    }

    @Override
    public void setSeekAndStatus(String url, int seek, CacheItem.Status status) {
        setStatus(url, seek, true, status);
    }

    /**
     * Creates the entry if needed. The status listener is told only when the status changes.
     */
    @Override
    public void setStatus(String url, CacheItem.Status status) {
        setStatus(url, 0, false, status);
    }

    private void setStatus(String url, int seek, boolean setSeek, CacheItem.Status status) {
        LinkedHashMap<String, String> evicted;
        AudioCache.OnStatusChangeListener listener;
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(url);
            if (setSeek) {
                item.setSeek(seek);
            }
            changed = item.getStatus() != status;
            item.setStatus(status);
            evicted = takeEvicted();
            listener = mOnStatusChangeListener;
        }
        deleteEvicted(evicted);
        if (changed && listener != null) {
            listener.onStatusChange(url, status);
        }
    }

    /**
     * Copies every entry of other into this map, replacing entries with the same key. The copied
     * entries become the most recently used ones, in other's order.
     */
    public void putAll(AudioCacheMap other) {
        putItems(other.snapshot());
    }

    /**
     * Adds the entries of the map file to this map. A missing file throws FileNotFoundException and
     * a damaged one IOException. When cancelled it returns without adding anything.
     */
    public void readFromFile(Context context, String filename, Cancellable canceller) throws IOException {
        LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException("Not an audio cache map file: " + filename);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (canceller.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                int seek = in.readInt();
                String statusName = in.readUTF();
                boolean isCached = in.readBoolean();
                String cacheFile = in.readUTF();
                CacheItem.Status status;
                try {
                    status = CacheItem.Status.valueOf(statusName);
                } catch (IllegalArgumentException exc) {
                    throw new IOException("Unknown status " + statusName + " in " + filename);
                }
                items.put(key, new CacheItem(seek, status, isCached, cacheFile));
            }
        } finally {
            in.close();
        }
        putItems(items);
    }

    /**
     * Writes the entries, oldest first, to the map file in the app's private files. The file is
     * written in one go once all entries are encoded, so a cancelled write leaves the old file as
     * it was.
     */
    public void writeToFile(Context context, String filename, Cancellable canceller) throws IOException {
        LinkedHashMap<String, CacheItem> items = snapshot();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(FILE_MAGIC);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (canceller.isCancelled()) {
                return;
            }
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeInt(item.getSeek());
            out.writeUTF(item.getStatus().name());
            out.writeBoolean(item.isCached());
            out.writeUTF(item.getCacheFile());
        }
        out.flush();
        if (canceller.isCancelled()) {
            return;
        }

        FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(fos);
        } finally {
            fos.close();
        }
    }

    /**
     * Copies of all entries, least recently used first.
     */
    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : mItems.entrySet()) {
            items.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return items;
    }

    private void putItems(LinkedHashMap<String, CacheItem> items) {
        LinkedHashMap<String, String> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                mItems.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
            evicted = takeEvicted();
        }
        deleteEvicted(evicted);
    }

    // Called with the lock held.
    private CacheItem getOrCreate(String url) {
        CacheItem item = mItems.get(url);
        if (item == null) {
            item = new CacheItem();
            mItems.put(url, item);
        }
        return item;
    }

    // Called with the lock held. Returns null when nothing was dropped.
    private LinkedHashMap<String, String> takeEvicted() {
        if (mEvicted.isEmpty()) {
            return null;
        }
        LinkedHashMap<String, String> evicted = mEvicted;
        mEvicted = new LinkedHashMap<>();
        return evicted;
    }

    /**
     * Deletes the files of dropped entries and reports each file that existed. Called without the
     * lock.
     */
    private void deleteEvicted(LinkedHashMap<String, String> evicted) {
        if (evicted == null) {
            return;
        }
        LruDeletedListener listener;
        synchronized (this) {
            listener = mLruDeletedListener;
        }
        String folder = getCacheFolder();
        for (Map.Entry<String, String> entry : evicted.entrySet()) {
            String cacheFile = entry.getValue();
            if (cacheFile.length() > 0) {
                File file = new File(folder, cacheFile);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (listener != null) {
                        listener.onDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }
}
