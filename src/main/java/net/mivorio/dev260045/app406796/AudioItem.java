/*
 * Holds one immutable track with its kind and its display tags. Two spellings of the kind are
 * used: TrackType.fromName and toName convert the lowercase strings of the station data, while the
 * parcel carries the enum constant's name. isSameItem is the identity test that the playlist and
 * player use to find a track again in a reloaded playlist.
 */
package net.mivorio.dev260045.app406796;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a URL for live streams and remote files, and a bare file name
 * under the playlist's asset folder for assets (folder "Radio78086/radio_playlist_0" + "/" + uri).
 * Items are made by Playlist.PlaylistBuilder and Playlist.PlaylistLoader; they are Parcelable so they
 * travel in bundles and intents.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track, named by the type strings of the station data: "live", "file", "asset".
     */
    public enum TrackType
    {
        LIVE, FILE, ASSET;

        /**
         * Maps a type string of the station data ("live", "file", "asset") to its kind.
         */
        static TrackType fromName(final String name)
        {
            // Locale.US keeps the conversion the same under every device locale, since a Turkish
            // locale, for example, upper-cases "i" to a dotted capital. A string that names no
            // constant makes valueOf throw IllegalArgumentException.
            return valueOf(name.toUpperCase(Locale.US));
        }

        /**
         * The type string of this kind, as the station data writes it.
         */
        String toName()
        {
            // Gives back the lowercase string that fromName accepts, so the two convert back and
            // forth.
            return name().toLowerCase(Locale.US);
        }

        /**
         * A live stream is never downloaded and cannot be a ringtone; its track info comes from the
         * stream's metadata.
         */
        public boolean isLiveStream()
        {
            return this == LIVE;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(final Parcel in)
        {
            // The fields are read in the order writeToParcel writes them (uri, title, description,
            // type, artist, album, year); changing one order without the other mixes up the
            // fields. The type comes back through valueOf of the constant name, not through
            // fromName.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(final int size)
        {
            return new AudioItem[size];
        }
    };

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(final String uri, final String title, final String description, final TrackType type,
              final String artist, final String album, final String year)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    AudioItem(final String uri, final String title, final String description, final TrackType type)
    {
        // Tracks without tags get "" and never null, so the tag fields can be shown or compared
        // without a null check.
        this(uri, title, description, type, "", "", "");
    }

    /**
     * A non-null item that matches no row: its uri is empty, and isSameItem never matches an empty
     * uri.
     */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /**
     * Null-safe isSameItem: false when either item is null.
     */
    public static boolean areSameItem(final AudioItem a, final AudioItem b)
    {
        return (a != null) && a.isSameItem(b);
    }

    /**
     * Same track: same kind, uri and title. An item with an empty uri is the same as nothing.
     */
    public final boolean isSameItem(final AudioItem other)
    {
        // Description, artist, album and year are not compared, so an item whose tags were edited
        // still matches. Example: two FILE items with uri "u" and title "t" match even if their
        // artists differ.
        return (other != null) && (uri.length() > 0) && uri.equals(other.uri) && (type == other.type) &&
               title.equals(other.title);
    }

    /**
     * True for a track shipped in the app's assets.
     */
    public final boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * True when the track can be downloaded into the cache: anything fetched from the network, that
     * is not an asset. Callers exclude live streams with type.isLiveStream().
     */
    public final boolean isCacheable()
    {
        return type != TrackType.ASSET;
    }

    /**
     * True when the uri is a web address worth appending to shared text.
     */
    public final boolean hasShareableUri()
    {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum constant's name, for example "ASSET", is written here, not toName()'s "asset",
        // because CREATOR reads it back with valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
