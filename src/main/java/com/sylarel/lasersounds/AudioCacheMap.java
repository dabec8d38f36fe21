/*
 * Keeps one CacheItem per url in insertion order. Setters create an entry on first use, while
 * getters never do and answer unknown urls with a fresh empty item. Status changes go to one
 * optional listener. One binary layout serves both the file that AudioCacheSaver and
 * AudioCacheLoader use and the byte array inside a Parcel, so write() and read() must change
 * together.
 */
package com.sylarel.lasersounds;

import android.os.BadParcelableException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache as a map from url to CacheItem. It travels in intents as a Parcelable, and
 * AudioCacheSaver and AudioCacheLoader keep it in a file with write() and read().
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /** The cache that holds nothing; the service never writes to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order means write() emits urls in the order each was first set, and a round trip
     * keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * The listener is neither written nor parcelled, so a map read back or unparcelled has none
     * until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The only place entries are added, and every setter goes through it. For example, setProgress
     * on an unknown url adds it with status NONE, an empty path and downloaded false.
     */
    private CacheItem itemFor(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUrl, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean containsItem(String fileUrl) {
        return items.containsKey(fileUrl);
    }

    @Override
    public boolean hasFile(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        return (item != null) && item.downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fileUrl) {
        // An unknown url reads as NONE here, and as "" in getFilePath, because getItem falls back
        // to a fresh item.
        return getItem(fileUrl).status;
    }

    @Override
    public String getFilePath(String fileUrl) {
        return getItem(fileUrl).path;
    }

    @Override
    public CacheItem getItem(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        // The fallback is new on each call and never stored, so changing it does not reach the
        // map.
        return (item != null) ? item : CacheItem.empty();
    }

    /** The name of the url's file, as a user knows it. */
    @Override
    public String getDisplayName(String fileUrl) {
        return new File(stripQuery(fileUrl)).getName();
    }

    @Override
    public void setProgress(String fileUrl, int progress) {
        itemFor(fileUrl).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fileUrl, int progress, CacheItem.CacheStatus status) {
        // Progress is set before status, so code that reads the item when the listener fires
        // already sees the new progress.
        setProgress(fileUrl, progress);
        setStatus(fileUrl, status);
    }

    /** Adds the url when it is new; a change of status goes to the listener. */
    @Override
    public void setStatus(String fileUrl, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(fileUrl);
        // Setting the status an item already has neither changes it nor notifies the listener.
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(fileUrl, status);
        }
    }

    @Override
    public void setPath(String fileUrl, String filePath) {
        itemFor(fileUrl).path = filePath;
    }

    @Override
    public void setDownloaded(String fileUrl, boolean isDownloaded) {
        itemFor(fileUrl).downloaded = isDownloaded;
    }

    /** The url's file name, made safe, after a hash of the whole url that keeps names apart. */
    @Override
    public String generatePath(String fromUri) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "laser zap!.mp3" gives "laser_zap_.mp3". The hex prefix hashes the full
        // url, query included, so urls that differ only in query or folder get different names. A
        // negative hash prints in its unsigned hex form.
        String name = getDisplayName(fromUri).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /** A folder of the app's on external storage. */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.sylarel.lasersounds/cache/audio").getPath();
    }

    private static String stripQuery(String url) {
        int end = url.indexOf('?');
        // Only the first '?' counts. A url without one is returned whole.
        return (end >= 0) ? url.substring(0, end) : url;
    }

    /** Writes every item, for read() to bring back. */
    public void write(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each item the url, status name and path as modified
        // UTF-8, the downloaded flag, and progress as an int. A string over 65535 encoded bytes
        // makes writeUTF throw UTFDataFormatException.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Statuses are stored by name, so renaming or removing a CacheStatus constant makes
            // files that use it fail in read().
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    /** Reads what write() wrote; a stream that holds something else throws an IOException. */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A stream that ends early throws EOFException from these reads, and that is an
        // IOException to the caller.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // A url repeated in the stream reuses its entry, so the later record wins. No listener
            // is set yet, so no status events fire while reading.
            CacheItem item = map.itemFor(in.readUTF());
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("not a cache status", e);
            }
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    /** The parcel holds what write() writes. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail by itself, so this catches errors from
            // write(), such as a string too long for writeUTF.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Expects exactly the array that writeToParcel wrote. Any other content surfaces
                // as BadParcelableException.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
