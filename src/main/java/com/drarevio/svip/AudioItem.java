/*
 * Describes one playlist track: its address, its text fields and whether it is a file or a live
 * stream. It travels between components as a Parcelable. writeToParcel and CREATOR must read and
 * write the same fields in the same order, and type travels as its enum name or null. isSame
 * compares tracks by normalized address only, while equals and hashCode compare every field.
 */
package com.drarevio.svip;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
    enum Type {
        FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            String typeName = in.readString();
            // A null name stays null; an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.type = typeName != null ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    String uri;
    String title;
    String artist;
    String album;
    String year;
    String description;
    Type type;

    /**
     * An address with a scheme, such as http://, is remote. A bare name is a file in the
     * playlist's asset folder.
     */
    boolean isRemote() {
        return uri != null && uri.contains("://");
    }

    boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote();
    }

    /**
     * Only remote tracks can be downloaded; bundled assets already ship with the app.
     */
    boolean isDownloadable() {
        return isRemote();
    }

    /**
     * The same track: equal addresses once normalized, ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    static String normalizeUri(String uri) {
        // trim drops surrounding spaces and normalizeScheme lowercases the scheme; the rest of the
        // address keeps its case.
        return Uri.parse(uri.trim()).normalizeScheme().toString();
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
        // Unlike isSame, two items with the same address but different titles are not equal here.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{uri, title, artist, album, year, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // A null type is written as a null string, which CREATOR turns back into null.
        dest.writeString(type != null ? type.name() : null);
    }
}
