/*
 * Holds one track's immutable fields. They are set through the mutable Builder, or read back from
 * a Parcel in the order writeToParcel writes them. There are two kinds of sameness: equals and
 * hashCode compare every field, while isSameItem matches only the type and the normalized source,
 * ignoring case. Helpers classify the source as an asset, a stream or a downloadable web address.
 */
package com.dravabex.diamondplatnumzsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable so it can travel in an intent extra.
 */
public class AudioItem implements Parcelable {
    /**
     * The names are the values of R.array.Audio520588_track_types.
     */
    public enum Type {
        ASSET, FILE, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Built from a Builder with no fields set, so every field, the type included, is null. This
     * one instance is shared by every caller of emptyItem.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String source;
    public final String title;
    public final String description;
    public final Type type;
    public final String album;
    public final String artist;
    public final String year;

    AudioItem(Builder builder) {
        source = builder.source;
        title = builder.title;
        description = builder.description;
        type = builder.type;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
    }

    protected AudioItem(Parcel in) {
        source = in.readString();
        title = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // writeToParcel writes null for a null type, so this check lets such an item survive the
        // round trip instead of failing in valueOf.
        type = typeName != null ? Type.valueOf(typeName) : null;
        album = in.readString();
        artist = in.readString();
        year = in.readString();
    }

    /**
     * An item with no source, used where no item is current.
     */
    public static AudioItem emptyItem() {
        return EMPTY;
    }

    /**
     * Trims the url, encodes spaces and drops trailing slashes, so two spellings of the same url
     * compare equal. Null gives "".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String normalized = url.trim().replace(" ", "%20");
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both are the same track: same type and the same source after normalizeUrl,
     * ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // The type must match exactly. Two items with null types and sources that both normalize
        // to "" count as the same.
        return a.type == b.type && normalizeUrl(a.source).equalsIgnoreCase(normalizeUrl(b.source));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote (http or https) source that is not a stream.
     */
    public boolean isDownloadable() {
        if (type == Type.STREAM || source == null) {
            return false;
        }
        String lower = source.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean hasSource() {
        return source != null && source.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameItem, every field counts and sources are compared exactly, so two spellings
        // of one URL are unequal here.
        return type == other.type
                && ObjectUtils.areEqual(source, other.source)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items always get equal
        // hashes.
        return java.util.Arrays.hashCode(new Object[]{source, title, description, type, album, artist, year});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reading order of the Parcel constructor. Changing one
        // without the other scrambles the fields.
        dest.writeString(source);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static class Builder {
        public String source;
        public String title;
        public String description;
        public Type type;
        public String album;
        public String artist;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
