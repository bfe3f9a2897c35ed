package com.ixlevan.usanews;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache records of one cache file, keyed by url.  Each record holds the path of the
 * downloaded file, whether the download is complete, its cache state and a saved position.
 *
 * Past its capacity the map drops the least recently used record and deletes that record's
 * file, telling the deleteListener.  Every change is reported to the statusListener.  Both
 * listeners are called outside the map's lock.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public CacheConnectionState.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;

    // In access order, so the eldest record is the least recently used one
    private final LinkedHashMap<String, Record> records = new LinkedHashMap<>(16, 0.75f, true);

    private static final class Record
    {
        final String key;
        String path = "";
        boolean downloaded;
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        int progress;
        long lastModified;

        Record(String key)
        {
            this.key = key;
        }

        Record(Record other)
        {
            key = other.key;
            path = other.path;
            downloaded = other.downloaded;
            state = other.state;
            progress = other.progress;
            lastModified = other.lastModified;
        }
    }

    public AudioCacheMap(int capacity, DeleteListener listener)
    {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    public AudioCacheMap()
    {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    /*
     * The directory of the downloaded files, the app's own directory on external storage.
     */
    public static String getDirectory()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.ixlevan.usanews/files/Podcasts";
    }

    /*
     * The path a url is downloaded to: the url's hash and its last path segment, so the same url
     * always gives the same path.
     */
    public static String createFilePath(String uri)
    {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized boolean contains(String key)
    {
        return records.containsKey(key);
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        Record record = records.get(key);
        return record != null ? record.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key)
    {
        Record record = records.get(key);
        return record != null && record.downloaded && record.path.length() > 0;
    }

    /*
     * The record's path for a key, the given path if it is absolute, else the given name inside
     * the download directory.
     */
    public synchronized String getFilePath(String key)
    {
        Record record = records.get(key);
        if (record != null) {
            return record.path;
        }
        if (key.startsWith("/")) {
            return key;
        }
        return getDirectory() + "/" + key;
    }

    public String getTempPath(String key)
    {
        return getFilePath(key) + ".tmp";
    }

    public synchronized CacheItem getItem(String key)
    {
        Record record = records.get(key);
        if (record == null) {
            return CacheItem.empty();
        }
        return new CacheItem(record.state, record.downloaded, record.path);
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        List<Record> evicted = new ArrayList<>();
        synchronized (this) {
            edit(key, evicted).state = state;
        }
        changed(key, state, evicted);
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        List<Record> evicted = new ArrayList<>();
        CacheItem.CacheState state;
        synchronized (this) {
            Record record = edit(key, evicted);
            record.downloaded = downloaded;
            state = record.state;
        }
        changed(key, state, evicted);
    }

    public void setFilePath(String key, String path)
    {
        List<Record> evicted = new ArrayList<>();
        CacheItem.CacheState state;
        synchronized (this) {
            Record record = edit(key, evicted);
            record.path = path;
            state = record.state;
        }
        changed(key, state, evicted);
    }

    public void setProgress(String key, int progress)
    {
        List<Record> evicted = new ArrayList<>();
        CacheItem.CacheState state;
        synchronized (this) {
            Record record = edit(key, evicted);
            record.progress = progress;
            state = record.state;
        }
        changed(key, state, evicted);
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state)
    {
        List<Record> evicted = new ArrayList<>();
        synchronized (this) {
            Record record = edit(key, evicted);
            record.progress = progress;
            record.state = state;
        }
        changed(key, state, evicted);
    }

    /**
     * Copies the records of the other map into this one.  Of two records of one key the newer
     * wins, a tie goes to the other map, and an empty path or flag of the other map leaves a
     * filled one in place.
     */
    public void merge(AudioCacheMap other)
    {
        List<Record> theirs = other.copyRecords();
        List<Record> evicted = new ArrayList<>();
        List<Record> merged = new ArrayList<>();
        synchronized (this) {
            for (Record record : theirs) {
                Record mine = records.get(record.key);
                if (mine == null) {
                    records.put(record.key, record);
                    evict(evicted);
                    merged.add(new Record(record));
                } else if (record.lastModified >= mine.lastModified) {
                    if (record.path.length() > 0) {
                        mine.path = record.path;
                    }
                    if (record.downloaded) {
                        mine.downloaded = true;
                    }
                    mine.state = record.state;
                    mine.progress = record.progress;
                    mine.lastModified = record.lastModified;
                    merged.add(new Record(mine));
                }
            }
        }
        for (Record record : evicted) {
            deleteFile(record);
        }
        CacheConnectionState.StatusListener listener = statusListener;
        if (listener != null) {
            for (Record record : merged) {
                listener.onStatusChanged(record.key, record.state);
            }
        }
    }

    /**
     * Writes the records into the app's private file of the given name.  The file is replaced
     * only when the save is not cancelled.
     */
    public void save(Context context, String filename, DownloadTask task) throws IOException
    {
        List<Record> copies = copyRecords();
        File file = context.getFileStreamPath(filename);
        // The saver and the updater may write the same file, so each writes its own temp file
        File temp = File.createTempFile("cache", ".tmp", context.getFilesDir());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(copies.size());
            for (Record record : copies) {
                if (task.isCancelled()) {
                    break;
                }
                out.writeUTF(record.key);
                out.writeUTF(record.path);
                out.writeBoolean(record.downloaded);
                out.writeUTF(record.state.name());
                out.writeInt(record.progress);
                out.writeLong(record.lastModified);
            }
            out.close();
            if (!task.isCancelled() && !temp.renameTo(file)) {
                throw new IOException("Unable to replace " + file);
            }
        } finally {
            out.close();
            temp.delete();
        }
    }

    /**
     * Reads the records of the app's private file of the given name into this map.  A missing
     * file throws FileNotFoundException; a cancelled load leaves the map as it was.
     */
    public void load(Context context, String filename, DownloadTask task) throws IOException
    {
        List<Record> loaded = new ArrayList<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version in " + filename);
            }
            int count = in.readInt();
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                Record record = new Record(in.readUTF());
                record.path = in.readUTF();
                record.downloaded = in.readBoolean();
                record.state = CacheItem.CacheState.valueOf(in.readUTF());
                record.progress = in.readInt();
                record.lastModified = in.readLong();
                loaded.add(record);
            }
        } finally {
            in.close();
        }
        if (task.isCancelled()) {
            return;
        }

        List<Record> evicted = new ArrayList<>();
        synchronized (this) {
            for (Record record : loaded) {
                records.put(record.key, record);
                evict(evicted);
            }
        }
        for (Record record : evicted) {
            deleteFile(record);
        }
    }

    private synchronized List<Record> copyRecords()
    {
        List<Record> copies = new ArrayList<>();
        for (Record record : records.values()) {
            copies.add(new Record(record));
        }
        return copies;
    }

    /*
     * The record of the key, created if missing and stamped as changed.  Called with the lock.
     */
    private Record edit(String key, List<Record> evicted)
    {
        Record record = records.get(key);
        if (record == null) {
            record = new Record(key);
            records.put(key, record);
            evict(evicted);
        }
        record.lastModified = System.currentTimeMillis();
        return record;
    }

    /*
     * Drops the least recently used records past the capacity.  Called with the lock.
     */
    private void evict(List<Record> evicted)
    {
        Iterator<Record> iterator = records.values().iterator();
        while (records.size() > capacity && iterator.hasNext()) {
            evicted.add(iterator.next());
            iterator.remove();
        }
    }

    private void changed(String key, CacheItem.CacheState state, List<Record> evicted)
    {
        for (Record record : evicted) {
            deleteFile(record);
        }
        CacheConnectionState.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /*
     * Deletes the downloaded file of a dropped record.  A file already gone counts as deleted.
     */
    private void deleteFile(Record record)
    {
        if (record.downloaded && record.path.length() > 0) {
            File file = new File(record.path);
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(record.key, record.path, success);
            }
        }
    }
}
