/*
 * Pairs an immutable track identity (title, description, uri, source) with mutable artist, album
 * and year. It is passed between components as a Parcel and stored as JSON, both writing the
 * source by its enum name rather than its track-type string. Two items are the same track when uri
 * and source agree, whatever their text.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: its text, its uri and the kind of source it plays from.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of source, named by the track-type strings of a screen's arrays.
     */
    public enum Source
    {
        /** A file in the app's assets. */
        ASSET("asset"),
        /** A remote file, played or downloaded over HTTP. */
        FILE("file"),
        /** A live stream. */
        STREAM("stream"),
        /** A podcast feed that the playlist expands into its episodes. */
        PODCAST("podcast");

        /**
         * The track-type string that fromType matches case-insensitively.
         */
        final String type;

        Source(String type)
        {
            this.type = type;
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /**
         * The source a track-type string names; a file for an unknown one.
         */
        static Source fromType(String type)
        {
            // Example: 'Stream' gives STREAM; 'video' or a null type gives FILE, as
            // equalsIgnoreCase is false for null.
            for (Source source : values())
            {
                if (source.type.equalsIgnoreCase(type))
                {
                    return source;
                }
            }
            return FILE;
        }
    }

    public final String title;
    public final String description;
    public final String uri;
    public final Source source;
    /**
     * Set after construction, and may stay null.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, Source source)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /**
     * An item with no uri, matching no track.
     */
    public static AudioItem empty()
    {
        // Empty strings instead of null keep isSameTrack from throwing; this item matches only
        // another with an empty uri and source FILE.
        return new AudioItem("", "", "", Source.FILE);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * True for a uri on the web, which is shown with the item and can be downloaded.
     */
    public boolean hasUri()
    {
        // startsWith is case-sensitive, so an upper-case scheme gives false, as does a null uri.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True for a remote item, which the cache can keep unless it is a live stream.
     */
    public boolean isCacheable()
    {
        // Live streams are not excluded here.
        return !isAsset() && hasUri();
    }

    public boolean isSameTrack(AudioItem other)
    {
        // This item's uri must be non-null; text, artist, album and year play no part.
        return other != null && uri.equals(other.uri) && source == other.source;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b)
    {
        // False when either item is null.
        return a != null && a.isSameTrack(b);
    }

    JSONObject toJson() throws JSONException
    {
        // putOpt leaves out a null artist, album or year.
        return new JSONObject().put("title", title).put("description", description).put("uri", uri)
                .put("source", source.name()).putOpt("artist", artist).putOpt("album", album).putOpt("year", year);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException
    {
        // A missing uri or source throws JSONException, and an unknown source name throws
        // IllegalArgumentException from valueOf. Title and description default to empty strings.
        final AudioItem item = new AudioItem(json.optString("title"), json.optString("description"),
                json.getString("uri"), Source.valueOf(json.getString("source")));
        // The null fallback keeps absent fields null, matching how toJson left them out.
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the reads follow the write order: title,
            // description, uri, source.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
