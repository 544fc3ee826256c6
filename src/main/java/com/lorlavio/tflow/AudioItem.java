package com.lorlavio.tflow;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file bundled under the playlist's asset folder, a remote file, or a
 * live stream. Screens hand it on in bundles and intents.
 */
public class AudioItem implements Parcelable
{
    /** Where a track's audio comes from; its name (lower case) is the track type in the resource arrays. */
    public enum Source
    {
        ASSET, REMOTE, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        static Source parse(String type)
        {
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public Source source;

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder that matches no track. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** A file fetched from the network, which can be kept for offline play. */
    public boolean isDownloadable()
    {
        return source == Source.REMOTE;
    }

    /** Played from a URL, which is worth sharing. */
    public boolean isStream()
    {
        return source != Source.ASSET;
    }

    /** The same track: same location, kind and title. The empty item matches nothing. */
    public boolean matches(AudioItem other)
    {
        return other != null && this != EMPTY && other != EMPTY && source == other.source
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.matches(b);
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
