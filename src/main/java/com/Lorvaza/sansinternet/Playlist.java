package com.Lorvaza.sansinternet;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index, its repeat and shuffle modes and the state of
 * the player that plays it. A screen and the playback service may share one instance.
 * <p>The id is the owner screen's class name and the name is the playlist's path, such as
 * "Audio555291/playlist_998159_503402_555291"; the path's folder is where its bundled files lie,
 * under assets/. Lists built by a PlaylistExpander are the same list when both match.</p>
 */
public class Playlist
{
    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC }

    /** Why the list moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Properties that the managers carry from a source list onto its expansion. Playlist and
     * PlaylistExpander both declare them as public String fields.
     */
    private static final String[] PROPERTIES = { "folder", "author", "description", "genre", "version", "infoUrl",
        "imageUrl", "basePath", "thumbnailSource", "baseUrl", "extraInfo", "title", "creator", "annotation", "info",
        "trackType", "favoritesPlaylist", "trackNumberDisplay", "tracklistTaunts" };

    public String id;
    public String name;
    public String folder;
    public String author, description, genre, version, infoUrl, imageUrl, basePath, thumbnailSource, baseUrl, extraInfo,
        title, creator, annotation, info, trackType, favoritesPlaylist, trackNumberDisplay, tracklistTaunts;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    /** The state of the player that plays this list; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order while shuffled: a permutation of the item indices. */
    private List<Integer> shuffleOrder;

    private Playlist(List<AudioItem> items)
    {
        this.items = items;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Draws a new play order; the items keep their places. */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The shuffled play order, drawn anew when the list changed; null when the list plays in order. */
    private List<Integer> shuffleOrder()
    {
        if (shuffleMode != PlaylistShuffleMode.SHUFFLE)
            return null;
        if (shuffleOrder == null || shuffleOrder.size() != items.size())
            shuffle();
        return shuffleOrder;
    }

    /** The item index at a position of the play order. */
    private int playOrder(int position)
    {
        List<Integer> order = shuffleOrder();
        return order == null ? position : order.get(position);
    }

    /** The position of an item index in the play order. */
    private int playPosition(int index)
    {
        List<Integer> order = shuffleOrder();
        return order == null ? index : order.indexOf(index);
    }

    /**
     * Moves to the next track of the play order. At the end of a track, repeating one track stays
     * on it; past the last track only ALL_TRACKS starts over. Returns the new current index, or -1
     * when the list does not move.
     */
    public int advance(AdvanceReason reason)
    {
        if (items.isEmpty())
            return -1;
        if (currentIndex == -1)
            return currentIndex = playOrder(0);
        if (repeatMode == PlaylistRepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED)
            return currentIndex;
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size())
        {
            if (repeatMode != PlaylistRepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        return currentIndex = playOrder(position);
    }

    /**
     * Moves to the previous track of the play order; before the first only ALL_TRACKS wraps to the
     * last. Returns the new current index, or -1 when the list does not move.
     */
    public int previous()
    {
        if (items.isEmpty())
            return -1;
        int position = (currentIndex == -1 ? 0 : playPosition(currentIndex)) - 1;
        if (position < 0)
        {
            if (repeatMode != PlaylistRepeatMode.ALL_TRACKS)
                return -1;
            position = items.size() - 1;
        }
        return currentIndex = playOrder(position);
    }

    /** The same list: same id and name. False for null. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** The same list with the same tracks and the same current track. */
    public boolean isIdenticalTo(Playlist other)
    {
        return isSameAs(other) && hasSameItems(other) && currentIndex == other.currentIndex;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == this)
            return true;
        if (other == null || !hasSameItems(other) || shuffleMode != other.shuffleMode)
            return false;
        for (int i = 0; i < items.size(); i++)
            if (playOrder(i) != other.playOrder(i))
                return false;
        return true;
    }

    private boolean hasSameItems(Playlist other)
    {
        if (other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        return true;
    }

    /** Merging a loaded list needs no preparation here: the lists are compared as they stand. */
    public static void prepareMerge()
    {
    }

    /** True when the list names a playlist file, which the manager expands on its worker thread. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0)
                return true;
        return false;
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /** The folder part of a path: "Audio555291" for "Audio555291/playlist_1". */
    private static String folderOf(String path)
    {
        int slash = path != null ? path.lastIndexOf('/') : -1;
        return slash > 0 ? path.substring(0, slash) : "";
    }

    private static void copyProperties(Object from, Object to)
    {
        try
        {
            for (String property : PROPERTIES)
                to.getClass().getField(property).set(to, from.getClass().getField(property).get(from));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a list from the screen's track arrays. A screen seeds it from a Context with path,
     * origin, modes and owner; a manager seeds it with a source list's id and name, then expands
     * the arrays on its worker thread, where cancel() stops it between and inside playlist files.
     */
    public static class PlaylistExpander
    {
        /** Bundled playlist files are read through the application's assets. */
        private static Context appContext;

        public String path;
        public String ownerClassName;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        public String folder;
        public String author, description, genre, version, infoUrl, imageUrl, basePath, thumbnailSource, baseUrl,
            extraInfo, title, creator, annotation, info, trackType, favoritesPlaylist, trackNumberDisplay, tracklistTaunts;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context)
        {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name)
        {
            this.ownerClassName = id;
            this.path = name;
        }

        /** Adds the tracks of the four arrays on the caller's thread. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds a track for each entry, and the tracks of each playlist entry's .m3u file, bundled or
         * remote. A file that cannot be read adds nothing.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            started = true;
            running = true;
            try
            {
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(trackTypes, i));
                    if (type == AudioItem.TrackType.PLAYLIST)
                        addPlaylistFile(files[i], entry(descriptions, i));
                    else
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            finally
            {
                running = false;
            }
            return this;
        }

        private static String entry(String[] values, int index)
        {
            return index < values.length ? values[index] : "";
        }

        private void addPlaylistFile(String file, String description)
        {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            String folder = folderOf(path);
            try
            {
                InputStream in;
                if (remote)
                {
                    HttpURLConnection connection = (HttpURLConnection)new URL(file).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    in = connection.getInputStream();
                }
                else
                {
                    in = appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
                }
                // Entries are relative to the playlist file: to its url, or to its folder in assets.
                String base = remote ? file : folderOf(file);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
                {
                    String title = null;
                    String line;
                    while (!cancelled && (line = reader.readLine()) != null)
                    {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:"))
                        {
                            int comma = line.indexOf(',');
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        }
                        else if (line.length() > 0 && !line.startsWith("#"))
                        {
                            String uri;
                            AudioItem.TrackType type = AudioItem.TrackType.URL;
                            if (line.startsWith("http://") || line.startsWith("https://"))
                                uri = line;
                            else if (remote)
                                uri = new URL(new URL(base), line).toString();
                            else
                            {
                                uri = base.length() > 0 ? base + "/" + line : line;
                                type = AudioItem.TrackType.ASSET;
                            }
                            if (title == null)
                                title = line.substring(line.lastIndexOf('/') + 1);
                            items.add(new AudioItem(uri, title, description, type));
                            title = null;
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Not expanding yet. */
        public boolean isPending()
        {
            return !started;
        }

        public boolean isRunning()
        {
            return running;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            copyProperties(this, playlist);
            playlist.id = ownerClassName;
            playlist.name = path;
            if (playlist.folder == null)
                playlist.folder = folderOf(path);
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Loads or saves a list as JSON in the app's private files. One handler does one job: a handler
     * made with a list saves it, one made without loads. Setting cancelReason from another thread
     * stops the job at its next step.
     */
    public static class PlaylistFileHandler
    {
        public enum LoaderCancelReason { CANCELLED }

        public volatile LoaderCancelReason cancelReason;
        /** When the loaded file was saved. */
        public long timestampMillis;

        private Playlist playlist;
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        public PlaylistFileHandler()
        {
        }

        public PlaylistFileHandler(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return cancelReason != null;
        }

        public boolean hasFailed()
        {
            return failed;
        }

        public boolean isLoading()
        {
            return loading;
        }

        public boolean isSaving()
        {
            return saving;
        }

        /** Reads the file; a cancel leaves nothing loaded. */
        public void load(Context context, String fileName) throws IOException
        {
            loading = true;
            try (InputStream in = context.openFileInput(fileName))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    if (isCancelled())
                        return;
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestampMillis = json.getLong("timestamp");
            }
            catch (JSONException e)
            {
                failed = true;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            finally
            {
                loading = false;
            }
        }

        /** The list that load read. */
        public Playlist createPlaylist(Context context) throws IOException
        {
            try
            {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.getString("uri"), item.optString("title"), item.optString("description"),
                        item.optString("artist"), item.optString("album"), item.optString("year"),
                        AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                Playlist loaded = new Playlist(items);
                for (String property : PROPERTIES)
                    if (json.has(property))
                        Playlist.class.getField(property).set(loaded, json.getString(property));
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                loaded.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            }
            catch (JSONException | ReflectiveOperationException | IllegalArgumentException e)
            {
                failed = true;
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            saving = true;
            try
            {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                for (String property : PROPERTIES)
                    out.putOpt(property, Playlist.class.getField(property).get(playlist));
                out.put("origin", playlist.origin.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.type.name()));
                }
                out.put("items", array);
                if (isCancelled())
                    throw new InterruptedIOException("Save cancelled");
                try (FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE))
                {
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            catch (JSONException | ReflectiveOperationException e)
            {
                failed = true;
                throw new IOException(e);
            }
            finally
            {
                saving = false;
            }
        }
    }
}
