package com.Lorvaza.sansinternet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type comes from the screen's track-types array (see
 * {@link TrackType#fromName}); the uri is an asset path relative to the playlist's folder for an
 * asset, and an http(s) address otherwise.
 */
public class AudioItem implements Parcelable
{
    /** The track types named in the track-types arrays. */
    public enum TrackType
    {
        /** A file under assets/&lt;folder&gt;/. */
        ASSET,
        /** A remote audio file: cacheable and shareable. */
        URL,
        /** A live stream: shareable, not cacheable. */
        STREAM,
        /** A playlist file (.m3u) whose entries the expander adds as tracks. */
        PLAYLIST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** "asset", "url", "stream" or "playlist"; anything else is a remote file. */
        static TrackType fromName(String name)
        {
            for (TrackType type : values())
                if (type.name().equalsIgnoreCase(name))
                    return type;
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type)
    {
        this(uri, title, description, "", "", "", type);
    }

    AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type)
    {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.type = type;
    }

    /** The item that stands for "no track": it is the same track as no real row. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable()
    {
        return type == TrackType.URL;
    }

    public boolean hasShareableUri()
    {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /** Same uri and title; false for null. */
    public boolean isSameTrack(AudioItem other)
    {
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
