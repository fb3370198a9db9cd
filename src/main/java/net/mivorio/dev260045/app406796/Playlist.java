/*
 * Holds an ordered list of AudioItem tracks with a current index and play options, and moves
 * through them in sequence or in a cached shuffle order. PlaylistBuilder gathers entries from
 * parallel string arrays, fetching and parsing remote extended M3U files on the way, and build
 * copies its list into a new Playlist. PlaylistLoader turns a Playlist into JSON and back, stored
 * in the app's private files. Builder and loader each keep a volatile LoaderState that another
 * thread may set to CANCELLED, and each checks it only at the start of a step. The shuffle order
 * is built when first needed from the shared Random and is dropped each time a round wraps.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current track, play order and repeat mode. Playlists are made
 * by PlaylistBuilder (from the station's resource arrays, expanding remote playlists) or read back
 * from the playlist file by PlaylistLoader.
 */
public class Playlist
{
    /**
     * Order in which moveToNext and moveToPrevious visit the tracks.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * OFF stops at the end of the list, ONE_TRACK plays the current track again when it ends,
     * ALL_TRACKS starts the list again after its last track.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistType
    {
        /**
         * The only type and the builder's default; the JSON file stores it by name.
         */
        AUTOMATIC
    }

    /**
     * Why moveToNext is called: MANUAL when the user asks for the next track, COMPLETED when the
     * current track has played to its end.
     */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    /**
     * The type string of a station's track entry whose file is an extended M3U playlist to expand.
     */
    private static final String EXPANDABLE_TYPE = "playlist";

    // source of the shuffle order, shared by all playlists
    private static Random random;

    /**
     * The owner's identity (the activity class name); playlists with the same id are the same
     * playlist.
     */
    public final String id;
    /**
     * The playlist's name, its asset path, e.g. "Radio78086/radio_playlist_0"; the manager hands it
     * to the builder that expands the playlist.
     */
    public final String name;
    /**
     * Asset folder of the asset tracks: an asset is opened as folder + "/" + uri.
     */
    public final String folder;
    public final PlaylistType type;
    public String category;
    public String summary;
    public String description;
    public String format;
    public ShuffleMode playOrder;
    public RepeatMode repeatMode;
    /**
     * The audio service's state, copied here so rows show it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Never replaced after construction; the builder and fromJson hand in lists that nothing else
     * keeps.
     */
    private final List<AudioItem> items;
    /**
     * Either a valid index or -1; setCurrentIndex enforces this, and the move methods only assign
     * indexes taken from the list or the shuffle order.
     */
    private int currentIndex = -1;
    // visiting order in SHUFFLE mode, made when first needed
    private List<Integer> shuffleOrder;

    /**
     * name and folder both take path, so a playlist's asset folder is always its name.
     */
    private Playlist(final String id, final String path, final PlaylistType type, final List<AudioItem> items)
    {
        this.id = id;
        this.name = path;
        this.folder = path;
        this.type = type;
        this.items = items;
    }

    /**
     * Sets up the random source of the shuffle order.
     */
    public static synchronized void prepare()
    {
        // Created once under the class lock, so concurrent callers share one Random.
        if (random == null)
        {
            random = new Random();
        }
    }

    /**
     * True when one of the station's entries has the "playlist" type and a file to expand; such a
     * station loads or expands its playlist through its playlist manager instead of building it at
     * once.
     */
    public static boolean isExpandable(final Context ctx, final int typesRes, final int filesRes)
    {
        final Resources res = ctx.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);

        // The arrays are read in parallel by index, so files needs at least as many entries as
        // types; a playlist entry with an empty file name does not count.
        for (int i = 0; i < types.length; i++)
        {
            if (EXPANDABLE_TYPE.equals(types[i]) && (files[i].length() > 0))
            {
                return true;
            }
        }

        return false;
    }

    public final int size()
    {
        return items.size();
    }

    public final boolean isValidIndex(final int index)
    {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Returns null for an index out of range.
     */
    public final AudioItem getItem(final int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the track at the index (the cache key of a track), null for an index out of range.
     */
    public final String getUri(final int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public final int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index out of range leaves no track current.
     */
    public final void setCurrentIndex(final int index)
    {
        // E.g. 5 on a 3-track list leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public final AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public final boolean isCurrentIndex(final int index)
    {
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * Index of the first track that is the same item, -1 if there is none.
     */
    public final int indexOf(final AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameItem(item))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Index of the first track with this uri, -1 if there is none.
     */
    public final int indexOfUri(final String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri argument never equals a track's uri, so it gives -1.
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * True when the playlist is the same playlist with the same tracks and the same current track,
     * so nothing needs to be looked up again.
     */
    public final boolean isEqualTo(final Playlist other)
    {
        // The cheap checks (owner id, length, current index) come before the per-track comparison;
        // play order and repeat mode are not compared.
        if ((other == null) || !isSamePlaylist(other) || (other.items.size() != items.size()) ||
            (other.currentIndex != currentIndex))
        {
            return false;
        }

        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameItem(other.items.get(i)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the other playlist has the same id (the same owner); false for null.
     */
    public final boolean isSamePlaylist(final Playlist other)
    {
        // Two playlists with null ids are never the same.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Makes the next track current, in the play order. When a track has ended (COMPLETED) with
     * repeat ONE_TRACK, the same track stays current; at the end of the list the playlist starts
     * again for ALL_TRACKS or a MANUAL move, and otherwise stops.
     *
     * @return false when there is no next track to play.
     */
    public final boolean moveToNext(final AdvanceReason reason)
    {
        // An empty list never advances, whatever the repeat mode.
        if (items.isEmpty())
        {
            return false;
        }

        // Needs a current track; with none, ONE_TRACK falls through to a normal move.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
        {
            return true;
        }

        // A manual skip always wraps, even with repeat OFF; a completed track at the end stops
        // unless repeat is ALL_TRACKS.
        final boolean wrap = (reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS);

        if (playOrder == ShuffleMode.SHUFFLE)
        {
            // indexOf gives -1 when no track is current, so position becomes 0 and the order's
            // first entry is picked.
            int position = getShuffleOrder().indexOf(currentIndex) + 1;

            // E.g. 4 tracks with the current one at position 3 give position 4, which is past the
            // end.
            if (position >= items.size())
            {
                if (!wrap)
                {
                    return false;
                }

                // a new round in a new order, which starts with the current track
                shuffleOrder = null;
                // The rebuilt order puts the track just played at position 0, so position 1 avoids
                // playing it again; with one track, 0 is the only choice.
                position = (items.size() > 1) ? 1 : 0;
            }

            currentIndex = getShuffleOrder().get(position);
        }
        else
        {
            // From -1, meaning no current track, this starts at 0.
            int next = currentIndex + 1;

            if (next >= items.size())
            {
                if (!wrap)
                {
                    return false;
                }

                next = 0;
            }

            currentIndex = next;
        }

        return true;
    }

    /**
     * Makes the previous track current, in the play order; before the first track comes the last.
     */
    public final void moveToPrevious()
    {
        if (!items.isEmpty())
        {
            if (playOrder == ShuffleMode.SHUFFLE)
            {
                final List<Integer> order = getShuffleOrder();
                // With no current track, position becomes -2, which wraps to the last entry just
                // like a move back from the first.
                int position = order.indexOf(currentIndex) - 1;

                if (position < 0)
                {
                    position = order.size() - 1;
                }

                currentIndex = order.get(position);
            }
            else
            {
                // From 0 or -1 this goes to the last track; e.g. with 3 tracks, index 0 becomes 2.
                currentIndex = (currentIndex > 0) ? (currentIndex - 1) : (items.size() - 1);
            }
        }
    }

    /**
     * A random order of all tracks that starts with the current one.
     */
    private List<Integer> getShuffleOrder()
    {
        // Kept until moveToNext wraps a round; setCurrentIndex and a change of playOrder do not
        // rebuild it.
        if (shuffleOrder == null)
        {
            // Makes sure the shared Random exists before the first shuffle.
            prepare();
            shuffleOrder = new ArrayList<Integer>();

            for (int i = 0; i < items.size(); i++)
            {
                shuffleOrder.add(i);
            }

            Collections.shuffle(shuffleOrder, random);

            if (isValidIndex(currentIndex))
            {
                // Integer.valueOf makes remove take the element, not the position; e.g. [2,0,1]
                // with current 1 becomes [2,0], then [1,2,0].
                shuffleOrder.remove(Integer.valueOf(currentIndex));
                shuffleOrder.add(0, currentIndex);
            }
        }

        return shuffleOrder;
    }

    /**
     * Makes a playlist from the station's track entries. Entries of type "playlist" are expanded:
     * their file is an extended M3U playlist fetched over HTTP, whose entries become live streams
     * (#EXTINF:-1) or remote files (any other duration). The other entries are kept as they are.
     * Expanding is a job the playlist manager can cancel from another thread.
     */
    public static class PlaylistBuilder
    {
        // timeout for fetching a playlist to expand
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        /**
         * Asset folder of the station's tracks; it becomes the playlist's name and folder.
         */
        public String path;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String category;
        public String summary;
        public String description;
        public String format;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel from another thread is seen by the loops in addTracks; it reuses
         * the loader's states.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The id defaults to the class name of the owner.
         */
        public PlaylistBuilder(final Context ctx)
        {
            // getName gives the fully qualified class name of the passed context, such as the
            // activity.
            id = ctx.getClass().getName();
        }

        /**
         * For rebuilding a playlist: its id, and its name, which is its asset path.
         */
        public PlaylistBuilder(final String id, final String name)
        {
            this.id = id;
            this.path = name;
        }

        /**
         * addTracks with the station's resource arrays.
         */
        public PlaylistBuilder loadResources(final Context ctx, final int filesRes, final int titlesRes,
                                             final int descriptionsRes, final int typesRes)
        {
            final Resources res = ctx.getResources();

            // Entry i of each array describes one track; files sets the count, so the other arrays
            // need at least as many entries.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds the entries of the parallel arrays, expanding each "playlist" entry; its tracks get
         * the entry's description. A failed fetch makes build return null. This blocks while it
         * fetches, so it belongs on a worker thread when there is an entry to expand.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                         final String[] types)
        {
            // After a cancel or a failure the builder adds nothing more, so a later call cannot
            // undo either state.
            if ((state == PlaylistLoader.LoaderState.CANCELLED) || (state == PlaylistLoader.LoaderState.FAILED))
            {
                return this;
            }

            // Also set on a later call after FINISHED, so the builder can take more arrays.
            state = PlaylistLoader.LoaderState.RUNNING;

            try
            {
                // Cancellation is checked before each entry, and inside a fetch before each line.
                for (int i = 0; (i < files.length) && !isCancelled(); i++)
                {
                    if (EXPANDABLE_TYPE.equals(types[i]))
                    {
                        addPlaylistTracks(files[i], descriptions[i]);
                    }
                    else
                    {
                        // TrackType.fromName maps the entry's type string; the entry's own title
                        // is kept.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.TrackType.fromName(types[i])));
                    }
                }

                if (!isCancelled())
                {
                    // Skipped after a cancel, so CANCELLED is not overwritten by FINISHED.
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                // Any fetch or parse error marks the whole build failed, and build then returns
                // null even for tracks already added.
                state = PlaylistLoader.LoaderState.FAILED;
            }

            return this;
        }

        /**
         * Fetches an extended M3U playlist and adds its entries.
         */
        private void addPlaylistTracks(final String url, final String entryDescription) throws IOException
        {
            // The same value serves as read and connect timeout, and no Accept or User-Agent
            // header is sent; a status other than 200 throws here.
            final HttpURLConnection connection = HttpUtils.openConnection(url, null, null, TIMEOUT_MILLIS,
                    TIMEOUT_MILLIS);

            try
            {
                // The body is read as UTF-8, whatever charset the server names.
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;

                while (((line = reader.readLine()) != null) && !isCancelled())
                {
                    line = line.trim();

                    // #EXTINF:<seconds or -1>,<title> describes the URL line that follows
                    if (line.startsWith("#EXTINF:"))
                    {
                        final int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters, so the duration starts at 8; e.g.
                        // "#EXTINF:-1,Morning" has its comma at 10, giving duration "-1" (live)
                        // and title "Morning".
                        final String duration = (comma < 0) ? line.substring(8) : line.substring(8, comma);

                        live = "-1".equals(duration.trim());
                        // Without a comma there is no title, and the uri is used as the title
                        // below.
                        title = (comma < 0) ? null : line.substring(comma + 1).trim();
                    }
                    else if ((line.length() > 0) && !line.startsWith("#"))
                    {
                        // Relative lines resolve against the playlist's own URL, so a bare file
                        // name becomes a sibling of the playlist file; a malformed line throws an
                        // IOException and fails the build.
                        final String uri = new URL(new URL(url), line).toString();

                        items.add(new AudioItem(uri, (title != null) ? title : uri, entryDescription,
                                live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.FILE));
                        // Reset so that a URL line without its own #EXTINF becomes a file titled
                        // by its uri.
                        title = null;
                        live = false;
                    }
                }
            }
            finally
            {
                // Runs on every path, including a cancel and a parse error.
                connection.disconnect();
            }
        }

        /**
         * The playlist of the tracks added so far; null when expanding an entry failed.
         */
        public Playlist build()
        {
            // A cancelled builder still builds, from the tracks added before the cancel.
            if (state == PlaylistLoader.LoaderState.FAILED)
            {
                return null;
            }

            // Copies the list, so a later addTracks does not change a playlist already built.
            final Playlist playlist = new Playlist(id, path, type, new ArrayList<AudioItem>(items));
            playlist.category = category;
            playlist.summary = summary;
            playlist.description = description;
            playlist.format = format;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;

            return playlist;
        }

        /**
         * Stops addTracks at the next entry or line; may be called from any thread.
         */
        public void cancel()
        {
            // Overwrites any state, including FAILED and FINISHED.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * True before addTracks has started.
         */
        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /**
         * True while addTracks runs.
         */
        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes the playlist file, a JSON file in the app's private files (e.g.
     * Radio78086_playlist.json). To load: open, then check the timestamp, then read. To save:
     * construct with the playlist, then write. The state may be set to CANCELLED from another
     * thread.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Public and volatile so another thread can set CANCELLED; open and write check it only
         * when they start.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Last-modified time of the opened file, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Set by the writing constructor or by open, and returned by read.
         */
        private Playlist playlist;

        /**
         * A loader for reading a file.
         */
        public PlaylistLoader()
        {
        }

        /**
         * A loader for writing this playlist.
         */
        public PlaylistLoader(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A file that is not a playlist makes the loader fail
         * without an exception.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void open(final Context ctx, final String filename) throws IOException
        {
            if (isCancelled())
            {
                // A cancelled loader reads nothing and stays cancelled, so read then gives null.
                return;
            }

            state = LoaderState.RUNNING;

            final String text;
            // A missing file throws here, after the state has already become RUNNING.
            final InputStream in = ctx.openFileInput(filename);

            try
            {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) > 0)
                {
                    bytes.write(buffer, 0, count);
                }

                text = bytes.toString("UTF-8");
            }
            finally
            {
                in.close();
            }

            // File.lastModified gives 0 when the file cannot be found at that path.
            timestamp = ctx.getFileStreamPath(filename).lastModified();

            try
            {
                // Malformed JSON or a missing required key marks the loader FAILED and leaves
                // playlist unset.
                playlist = fromJson(new JSONObject(text));
            }
            catch (final JSONException je)
            {
                je.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        /**
         * The playlist read by open; null if open did not read one.
         */
        public Playlist read(final Context ctx)
        {
            // Only a RUNNING load becomes FINISHED, so FAILED and CANCELLED remain after the call.
            if (state == LoaderState.RUNNING)
            {
                state = LoaderState.FINISHED;
            }

            return playlist;
        }

        /**
         * Writes the playlist to the file, replacing it.
         */
        public void write(final Context ctx, final String path) throws IOException
        {
            if (isCancelled())
            {
                // A cancel surfaces as an InterruptedIOException, which is an IOException, so
                // callers handle it like a write error.
                throw new InterruptedIOException("saving " + path + " was cancelled");
            }

            state = LoaderState.RUNNING;

            try
            {
                // Serialized before the file is opened, so a JSON error leaves the old file as it
                // was.
                final byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                // MODE_PRIVATE without append replaces the file's old content.
                final OutputStream out = ctx.openFileOutput(path, Context.MODE_PRIVATE);

                try
                {
                    out.write(bytes);
                }
                finally
                {
                    out.close();
                }

                state = LoaderState.FINISHED;
            }
            catch (final JSONException je)
            {
                state = LoaderState.FAILED;
                // Wrapped so that callers only have to handle IOException.
                throw new IOException(je);
            }
            catch (final IOException ioe)
            {
                state = LoaderState.FAILED;
                throw ioe;
            }
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException
        {
            final JSONArray tracks = new JSONArray();

            for (final AudioItem item : playlist.items)
            {
                // JSONObject.put with a null value removes the key, so null fields are not
                // written.
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.toName())
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }

            // Playlist enums are stored by name() and read back with valueOf; track types use
            // toName and fromName.
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("type", playlist.type.name())
                    .put("category", playlist.category)
                    .put("summary", playlist.summary)
                    .put("description", playlist.description)
                    .put("format", playlist.format)
                    .put("playOrder", playlist.playOrder.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException
        {
            // The tracks, id, type, playOrder, repeatMode and currentIndex keys and every track
            // key are required, and a missing one throws JSONException; only the playlist's texts
            // are optional.
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<AudioItem>();

            for (int i = 0; i < tracks.length(); i++)
            {
                final JSONObject track = tracks.getJSONObject(i);

                items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), AudioItem.TrackType.fromName(track.getString("type")),
                        track.getString("artist"), track.getString("album"), track.getString("year")));
            }

            // A missing name gives null, which also becomes the folder.
            final Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null),
                    PlaylistType.valueOf(json.getString("type")), items);
            playlist.category = json.optString("category", null);
            playlist.summary = json.optString("summary", null);
            playlist.description = json.optString("description", null);
            playlist.format = json.optString("format", null);
            playlist.playOrder = ShuffleMode.valueOf(json.getString("playOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // setCurrentIndex turns a stored index outside the track count into -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));

            return playlist;
        }
    }
}
