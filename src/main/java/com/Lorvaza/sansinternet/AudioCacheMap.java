package com.Lorvaza.sansinternet;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The offline cache's entries, keyed by track uri. It is used from the main thread, the screens'
 * sync tasks and the saver: every access holds the map's lock, and entries are immutable. A setter
 * on an unknown uri creates its entry. Saved as one JSON object, read back by {@link #read}.
 */
public class AudioCacheMap
{
    public interface MapCallback
    {
        void onDeleteFinished(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every {@link #setStatus}; the service marks the cache unsaved from it. */
    public StatusListener statusListener;
    public MapCallback mapCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapCallback mapCallback)
    {
        this.mapCallback = mapCallback;
    }

    /** Copies the other map's entries into this one; where both have a uri, the other's entry wins. */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> entries = other.entries();
        synchronized (this)
        {
            items.putAll(entries);
        }
    }

    private synchronized Map<String, CacheItem> entries()
    {
        return new HashMap<>(items);
    }

    public synchronized void setProgress(String uri, int percent)
    {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(item.cached, item.fileName, item.state, percent));
    }

    public void setStatus(String uri, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            CacheItem item = getItem(uri);
            items.put(uri, new CacheItem(item.cached, item.fileName, state, item.progress));
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    public synchronized void setCached(String uri, boolean cached)
    {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(cached, item.fileName, item.state, item.progress));
    }

    public synchronized void setFileName(String uri, String fileName)
    {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(item.cached, fileName, item.state, item.progress));
    }

    public synchronized boolean isCached(String uri)
    {
        return getItem(uri).cached;
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /** The entry for the uri, or an empty one. */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri)
    {
        return getItem(uri).state;
    }

    /** The absolute path of the uri's file in {@link #getDirectory}, or "" when it has no file name. */
    public synchronized String getPath(String uri)
    {
        String fileName = getItem(uri).fileName;
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * The folder of downloaded copies: "audio_cache" in java.io.tmpdir, which Android points at the
     * app's cache directory. The system may empty it when storage runs low; the service then finds a
     * cached file gone and downloads it again.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** A new file name for the uri: a random part, then the uri's last path segment. */
    public String createFileName(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        return UUID.randomUUID() + (name == null ? "" : "-" + name.replaceAll("[^\\w.-]", "_"));
    }

    /** Writes the entries as one JSON object: uri to {cached, fileName, state, progress}. */
    public synchronized void write(File file) throws IOException
    {
        try
        {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                    .put("state", item.state.name()).put("progress", item.progress));
            }
            try (FileOutputStream out = new FileOutputStream(file))
            {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    /** Reads a file that {@link #write} wrote; a missing file throws FileNotFoundException. */
    public static AudioCacheMap read(File file) throws IOException
    {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            in.readFully(bytes);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try
        {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); )
            {
                String uri = uris.next();
                JSONObject item = json.getJSONObject(uri);
                map.items.put(uri, new CacheItem(item.getBoolean("cached"), item.getString("fileName"),
                    CacheItem.CacheState.valueOf(item.getString("state")), item.getInt("progress")));
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Not a cache file: " + file, e);
        }
        return map;
    }
}
