package com.talmebex.music.smratdev;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One track of a playlist: an asset path relative to the playlist folder, or a remote URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track: a file that can be played, downloaded and timed, or an endless stream.
     */
    public enum TrackType {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Name ignoring case; null or an unknown name gives FILE.
         */
        static TrackType parse(String s) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(s)) {
                    return t;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.parse(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri, title, artist, album, year, description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        artist = "";
        album = "";
        year = "";
    }

    /**
     * The shared item with an empty uri, standing for "no item".
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trimmed uri without a trailing '/'; null gives "".
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * True when both items exist and their normalized uris are equal ignoring case.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean isRemote() {
        String s = uri.toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * A path relative to the playlist folder in the assets: non-empty, not remote, no scheme.
     */
    boolean isAsset() {
        return !uri.isEmpty() && !isRemote() && (Uri.parse(uri).getScheme() == null);
    }

    boolean hasShareableUri() {
        return isRemote();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("artist", artist).put("album", album)
                .put("year", year).put("description", description).put("trackType", trackType.name());
    }

    static AudioItem fromJson(JSONObject o) throws JSONException {
        AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null), o.optString("description", null),
                TrackType.parse(o.optString("trackType", null)));
        item.artist = o.optString("artist", null);
        item.album = o.optString("album", null);
        item.year = o.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && Objects.equals(description, other.description) && (trackType == other.trackType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, artist, album, year, description, trackType);
    }
}
