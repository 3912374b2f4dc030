package com.drarevio.svip;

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

    boolean isRemote() {
        return false; // placeholder
    }

    boolean isAsset() {
        return false; // placeholder
    }

    boolean isDownloadable() {
        return false; // placeholder
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return false; // placeholder
    }

    static AudioItem empty() {
        return new AudioItem(); // placeholder
    }

    static String normalizeUri(String uri) {
        return uri; // placeholder
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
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
        return equal(uri, other.uri) && equal(title, other.title) && equal(artist, other.artist)
                && equal(album, other.album) && equal(year, other.year)
                && equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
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
        dest.writeString(type != null ? type.name() : null);
    }
}
