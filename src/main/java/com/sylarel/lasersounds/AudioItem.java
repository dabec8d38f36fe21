/*
 * Describes one playlist track and lets it travel between components as a Parcelable. The source
 * type decides how the url is read: assets join it to the playlist's folder, while other tracks
 * treat it as a network address. There are two kinds of sameness. equals compares every field,
 * while isSameItem compares only normalized urls, and the player uses isSameItem to decide whether
 * a paused track may resume.
 */
package com.sylarel.lasersounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its sound is and what to call it.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared by every call to empty(). Its fields are public, so a change to it would show in
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSourceType.ASSET);

    /** The asset's path inside the playlist's folder, or the remote file's or stream's url. */
    public String url;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor and start as null.
     */
    public String artist;
    public String album;
    public String year;
    /**
     * writeToParcel calls source.name(), so source must be non-null whenever the item is
     * parcelled.
     */
    public AudioSourceType source;

    public AudioItem(String url, String title, String description, AudioSourceType source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == AudioSourceType.ASSET;
    }

    /** A remote file, reached over http or https, can be downloaded into the cache. */
    public boolean isDownloadable() {
        return !isAsset() && (url != null)
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote track's url means something to others, so it is shown beside its title. */
    public boolean showsUrl() {
        return !isAsset() && (url != null) && (url.length() > 0);
    }

    /** An asset track's path among the assets: its url inside the playlist's folder, if it has one. */
    public String assetPath(String folder) {
        // Folder "sounds" and url "zap.mp3" give "sounds/zap.mp3", while a null or empty folder
        // gives "zap.mp3".
        return ((folder != null) && !folder.isEmpty()) ? folder + "/" + url : url;
    }

    /** The url trimmed and without trailing slashes; "" for null. */
    public static String normalizeUrl(String url) {
        String result = (url == null) ? "" : url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** True when both name the same sound: the same url, whatever its case or trailing slash. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && (b != null)
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Every field counts, so two items with one url but different titles are unequal here yet
        // the same to isSameItem.
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && (source == other.source);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items always hash alike.
        return java.util.Objects.hash(url, title, description, artist, album, year, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The fields go out in a fixed order that createFromParcel reads back in the same order,
        // with source sent as its constant name.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a current constant.
            // The three metadata fields are set afterwards because the constructor does not take
            // them.
            AudioItem item = new AudioItem(url, title, description, AudioSourceType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
