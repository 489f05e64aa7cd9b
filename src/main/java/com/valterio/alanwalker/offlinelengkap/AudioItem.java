/*
 * Parcelable track model. Two items count as the same track by uri, title and type only, through
 * isSameAs and areSame; artist, album, shoutcast and year are extra tags. isAsset, isRemote and
 * isAudioFile sort the uri by its prefix, which decides how a track is loaded.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's rootFolder when
 * that is set), an absolute file path or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track. "stream" in the track type arrays is a live stream, anything else a file.
     */
    public enum TrackType {
        AUDIO,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromString(String type) {
            // Example: "Stream" and "STREAM" give STREAM, while null, empty and "audio" give
            // AUDIO.
            return "stream".equalsIgnoreCase(type) ? STREAM : AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String shoutcast;
    public String year;
    /**
     * The constructor replaces a null type with AUDIO.
     */
    public TrackType type = TrackType.AUDIO;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.AUDIO;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        shoutcast = in.readString();
        year = in.readString();
        // Reads must follow writeToParcel's order exactly; the type travels as its enum name.
        type = TrackType.valueOf(in.readString());
    }

    /**
     * A placeholder that is the same as no real track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /**
     * True when both are null, or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object; otherwise a must be non-null and match b.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a path inside the app's assets: no scheme and not an absolute file path.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && uri.indexOf(':') < 0;
    }

    /**
     * True for an audio file on a server, which can be downloaded; a live stream is not a file.
     */
    public boolean isAudioFile() {
        // Example: an http URL of type AUDIO is an audio file; the same URL of type STREAM is not.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Same uri, title and type.
     */
    public boolean isSameAs(AudioItem other) {
        // Description and the extra tags are ignored, so an item whose tags were refreshed still
        // counts as the same track.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(shoutcast);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
