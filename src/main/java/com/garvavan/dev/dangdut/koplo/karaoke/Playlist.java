/*
 * Keeps a screen's tracks in one list and a separate play order of positions into it; the current
 * track is always an items position, and advance and previous find that position in the order and
 * step from there. shuffle rebuilds the order from the shuffle mode, and build and createPlaylist
 * both call it before handing a list out. PlaylistExpander gathers tracks from resource arrays or
 * from podcast feeds read over HTTP, and PlaylistLoader writes and reads a list as JSON. Both
 * helpers keep a volatile LoaderState so another thread can cancel them. Both also expect a fixed
 * order of calls: expand before build, and load before createPlaylist.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The ordered tracks of a screen, with the current track and the shuffle and repeat rules that
 * move it.
 */
public class Playlist
{
    /**
     * shuffle reads this mode, so a change only affects the order at the next call to shuffle.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * advance and previous read this at each move, so a change applies from the next move on.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Whether the manager expands the list's podcast entries when asked to.
     */
    public enum ExpandMode
    {
        MANUAL, AUTOMATIC
    }

    /**
     * Why the current track moves on: a user's command, or the end of a track.
     */
    public enum AdvanceMode
    {
        MANUAL, AUTOMATIC
    }

    /**
     * One generator is shared by every playlist, so all shuffles draw from the same sequence.
     */
    private static final Random random = new Random();

    /**
     * matches compares only this field, so a list with a null id never matches another list.
     */
    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    /** The assets folder of the list's asset tracks; none when null or empty. */
    public String folder;
    /** The class name of the screen that shows the list. */
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The adapter shows this state's name on the current row and picks its menu items from it;
     * nothing in this class changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The constructor keeps the list it is given, and order is sized from it then, so the list
     * must not change size afterwards or the order and the items disagree.
     */
    private final List<AudioItem> items;
    /** The play order: positions into items, shuffled in shuffle mode. */
    private int[] order;
    /**
     * A position in items, not in order; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order 0, 1, ..., n-1, so playback is sequential until shuffle runs.
     */
    Playlist(List<AudioItem> items)
    {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
    }

    /**
     * Nothing needs setting up before two lists are compared; kept for the screens that call it.
     */
    public static void prepare()
    {
    }

    /**
     * True when any track type of a screen's arrays names an entry that expands into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId)
    {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesId);
        final String[] files = resources.getStringArray(trackFilesId);
        // Stops at the shorter of the two arrays: with 3 types and 2 files, only the first two
        // types are checked.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PODCAST)
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Returns null when the index is out of range instead of throwing, so getCurrentItem gives
        // null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUrl(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Any out-of-range value clears the current track: on a 3-track list, setCurrentIndex(5)
        // leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // Without the -1 check, isCurrentIndex(-1) would be true whenever no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        // Returns the first track that isSameTrack accepts, or -1 when none does.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameTrack(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri)
    {
        // Compares the uri strings exactly and returns the first match, or -1.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for the same list of a screen: the same id.
     */
    public boolean matches(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True for a list that matches this one and holds the same tracks.
     */
    public boolean isEqualTo(Playlist other)
    {
        // The identity test comes first, so a list with a null id still equals itself; any other
        // list needs the same id and the same tracks in the same order.
        return other == this || matches(other) && hasSameTracks(other);
    }

    public boolean hasSameTracks(Playlist other)
    {
        // The size test comes first, so the loop below never indexes past the end of the other
        // list.
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameTrack(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order in shuffle mode, with the current track first; restores the list's
     * order otherwise.
     */
    public void shuffle()
    {
        // Starts from the positions in list order; in sequential mode they are copied back
        // unchanged, which undoes an earlier shuffle.
        final List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            positions.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            Collections.shuffle(positions, random);
            if (currentIndex != -1)
            {
                // remove(Object) takes out the value, not the element at that index. Example: with
                // positions [2, 0, 1] and current 0, the list becomes [2, 1] and then [0, 2, 1].
                positions.remove(Integer.valueOf(currentIndex));
                positions.add(0, currentIndex);
            }
        }
        // Overwrites the existing array in place, whose length was fixed when the list was built.
        for (int i = 0; i < order.length; i++)
        {
            order[i] = positions.get(i);
        }
    }

    /**
     * Linear search for the current track's place in the play order; it returns -1 when no track
     * is current.
     */
    private int orderPosition()
    {
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == currentIndex)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track, one-track repeat stays on
     * it; past the last track, all-tracks repeat starts again and otherwise there is no current
     * track. Returns whether there is a current track.
     */
    public boolean advance(AdvanceMode mode)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // One-track repeat only holds the track when a track ends; a user's next still moves on,
        // and with no current track the method falls through to the normal step.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
        {
            return true;
        }
        // Example: with order [2, 0, 1] and current 0, the position is 1, so next is 2 and the
        // current track becomes 1. With no current track the position is -1, so next is 0 and play
        // starts at the first entry of the order.
        final int next = orderPosition() + 1;
        if (next < order.length)
        {
            currentIndex = order[next];
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            // Past the last entry, the order is redrawn (sequential mode gets the list order back)
            // and play continues from its first entry.
            shuffle();
            currentIndex = order[0];
        }
        else
        {
            // Without all-tracks repeat the list runs out and the caller gets false.
            currentIndex = -1;
        }
        return currentIndex != -1;
    }

    /**
     * Moves to the track before the current one in play order; before the first, all-tracks
     * repeat goes to the last and otherwise the first stays. Returns whether there is a current
     * track.
     */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }
        // From the first entry of the order, or with no current track (position -1), the result is
        // negative and the else branch runs.
        final int previous = orderPosition() - 1;
        if (previous >= 0)
        {
            currentIndex = order[previous];
        }
        else
        {
            // Example: with order [2, 0, 1] at its first entry, all-tracks repeat goes to track 1
            // and any other mode stays on track 2.
            currentIndex = order[repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0];
        }
        return true;
    }

    /**
     * Builds a playlist: from a screen's four arrays as they are, or, as the playlist manager
     * does, expanding each podcast entry into its episodes. Cancellable from another thread.
     */
    public static class PlaylistExpander
    {
        /**
         * build copies these fields onto the new playlist as they stand when it is called.
         */
        public String playlistId;
        public String name;
        public String ownerClassName;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * fromResources and expand both append here, so calling both puts both sets of tracks in
         * the list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the check in expand's loop. The
         * state stays PENDING until expand runs; fromResources never changes it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String playlistId, String name)
        {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Adds the tracks of a screen's arrays as they are, podcast entries included.
         */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesId);
            final String[] titles = resources.getStringArray(titlesId);
            final String[] descriptions = resources.getStringArray(descriptionsId);
            final String[] types = resources.getStringArray(typesId);
            // The files array sets the track count; missing titles, descriptions or types become
            // "" through at.
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], AudioItem.Source.fromType(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each podcast entry replaced by the episodes of its feed.
         * A feed that can't be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = PlaylistLoader.LoaderState.RUNNING;
            // Cancellation is checked before each entry, so a feed that is being read finishes
            // first; tracks added before the cancel stay in the list.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                final AudioItem.Source source = AudioItem.Source.fromType(at(types, i));
                if (source != AudioItem.Source.PODCAST)
                {
                    items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], source));
                    continue;
                }
                try
                {
                    // readFeed opens an HTTP connection on the calling thread, so expand has to
                    // run off Android's main thread, where network access is refused.
                    items.addAll(readFeed(files[i]));
                }
                catch (IOException | XmlPullParserException e)
                {
                    e.printStackTrace();
                    // Stops at the first unreadable feed. The tracks gathered so far stay, but
                    // build then returns null.
                    state = PlaylistLoader.LoaderState.FAILED;
                    return this;
                }
            }
            // A cancel is left in place rather than overwritten with DONE; build only refuses
            // FAILED, so a cancelled expansion still builds from the tracks it gathered.
            if (!isCancelled())
            {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        private static String at(String[] values, int index)
        {
            // Pads short or null arrays: with 3 files and 2 titles, the third track gets the title
            // "".
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * The episodes of an RSS feed: each item's title, description and enclosure.
         */
        private static List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException
        {
            final List<AudioItem> episodes = new ArrayList<>();
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                String title = null;
                String description = null;
                String enclosure = null;
                // Holds the most recent text since the last start tag; resetting it at each start
                // tag stops an empty element from taking the text of an earlier one.
                String text = "";
                // Titles and descriptions count only inside an item, so the channel's own title
                // and description are ignored.
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    if (event == XmlPullParser.START_TAG)
                    {
                        text = "";
                        if ("item".equals(parser.getName()))
                        {
                            inItem = true;
                            // Clears the previous episode's values, so fields missing from this
                            // item stay null instead of carrying over.
                            title = description = enclosure = null;
                        }
                        else if (inItem && "enclosure".equals(parser.getName()))
                        {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    }
                    else if (event == XmlPullParser.TEXT)
                    {
                        text = parser.getText();
                    }
                    else if (event == XmlPullParser.END_TAG && inItem)
                    {
                        if ("title".equals(parser.getName()))
                        {
                            title = text.trim();
                        }
                        else if ("description".equals(parser.getName()))
                        {
                            description = text.trim();
                        }
                        else if ("item".equals(parser.getName()))
                        {
                            inItem = false;
                            // Items without an enclosure url are dropped; a missing title or
                            // description stays null on the episode.
                            if (enclosure != null)
                            {
                                episodes.add(new AudioItem(title, description, enclosure, AudioItem.Source.FILE));
                            }
                        }
                    }
                }
            }
            finally
            {
                // Disconnects whether parsing succeeds or throws.
                connection.disconnect();
            }
            return episodes;
        }

        /**
         * The playlist built; null after a failed expansion, which the managers report as an
         * expansion error.
         */
        public Playlist build()
        {
            // Only a failed expansion gives null; a pending, running or cancelled expander still
            // builds from what it holds.
            if (state == PlaylistLoader.LoaderState.FAILED)
            {
                return null;
            }
            // Hands the playlist a copy, so later additions to the expander don't reach a list
            // already built.
            final Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Applies the shuffle mode to a fresh order; no track is current yet, so none is
            // pinned first.
            playlist.shuffle();
            return playlist;
        }

        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file: JSON in the app's files, stamped with the time it was
     * written. Cancellable from another thread through its state.
     */
    public static class PlaylistLoader
    {
        /**
         * Volatile and public so another thread can set CANCELLED, which load checks between
         * reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was written, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by a successful load and read by createPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            // Without a playlist the loader can only load and create; save reads the playlist
            // given here.
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, an
         * unreadable one IOException; a cancel leaves the loader cancelled.
         */
        public void load(Context context, String fileName) throws IOException
        {
            state = LoaderState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(fileName))
            {
                final byte[] buffer = new byte[8192];
                // Cancellation is checked after each read of up to 8192 bytes; the stream is still
                // closed by the try block.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancel returns before parsing and leaves the state CANCELLED, so createPlaylist
            // later gives null.
            if (isCancelled())
            {
                return;
            }
            try
            {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // The timestamp is required: a file without one throws JSONException here, which
                // becomes FAILED and an IOException.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }

        /**
         * The playlist of the file read; null unless it was read whole.
         */
        public Playlist createPlaylist(Context context)
        {
            // Only a load that reached DONE leaves json set and complete.
            if (state != LoaderState.DONE)
            {
                return null;
            }
            try
            {
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                {
                    items.add(AudioItem.fromJson(array.getJSONObject(i)));
                }
                final Playlist loaded = new Playlist(items);
                // Absent keys come back as null; save omits null fields through putOpt, so a null
                // field comes back null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // The modes are required and must be enum names; an unknown name makes valueOf
                // throw IllegalArgumentException, which the catch below handles.
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Builds the order from the saved shuffle mode; the file holds no current track,
                // so none is set.
                loaded.shuffle();
                return loaded;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
                // Marks bad content as FAILED, so hasFailed reports it after createPlaylist
                // returns null.
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time now.
         */
        public void save(Context context, String fileName) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    array.put(item.toJson());
                }
                // The same value is stored in the file and kept in the field, so the caller learns
                // the stamp of this write.
                timestamp = System.currentTimeMillis();
                // putOpt leaves out null fields; the modes are written by enum name, the form
                // createPlaylist reads back with valueOf.
                final JSONObject out = new JSONObject().put("timestamp", timestamp).putOpt("id", playlist.id)
                        .putOpt("name", playlist.name).putOpt("description", playlist.description)
                        .putOpt("imageUrl", playlist.imageUrl).putOpt("author", playlist.author)
                        .putOpt("category", playlist.category).putOpt("folder", playlist.folder)
                        .putOpt("ownerClassName", playlist.ownerClassName)
                        .put("expandMode", playlist.expandMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE))
                {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                // DONE is set only once the stream has been written and closed.
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public enum LoaderState
        {
            /**
             * One state set shared by PlaylistExpander and PlaylistLoader.
             */
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }
    }
}
