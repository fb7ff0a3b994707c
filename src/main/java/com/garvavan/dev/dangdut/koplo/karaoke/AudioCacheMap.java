/*
 * Holds download-cache entries in a ConcurrentHashMap keyed by remote track path, so several
 * threads can read and write it. Getters never create an entry and fall back to empty values for
 * an unknown key. Setters go through track, which creates the entry on first use, and report real
 * changes to statusListener. save and load move the whole map to and from a file in a fixed binary
 * layout.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: each remote track (the key) with its {@link CacheItem}. Every change of an
 * entry is told to the status listener; a cache file holds the map between runs.
 */
public class AudioCacheMap
{
    public interface CacheListener
    {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A shared empty map, never the working cache of a service. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    public CacheListener cacheListener;
    public StatusListener statusListener;
    /**
     * ConcurrentHashMap refuses null keys, so find and track check the key before every access.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(CacheListener cacheListener)
    {
        this.cacheListener = cacheListener;
    }

    public boolean isTracked(String key)
    {
        return find(key) != null;
    }

    public boolean isCached(String key)
    {
        CacheItem item = find(key);
        // Only an entry with isProtected set counts as cached; being tracked alone is not enough.
        return item != null && item.isProtected;
    }

    /**
     * A snapshot of the entry, or {@link CacheItem#empty()} for an untracked key.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = find(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public String getPath(String key)
    {
        CacheItem item = find(key);
        return item != null ? item.cachePath : "";
    }

    public CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = find(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state)
    {
        // track creates the entry on first use, so any setter starts tracking the key; a null or
        // empty key makes the setter a no-op.
        CacheItem item = track(key);
        // Setting the value the entry already has sends no notification.
        if (item != null && item.state != state)
        {
            item.state = state;
            changed(item);
        }
    }

    public void setCached(String key, boolean cached)
    {
        CacheItem item = track(key);
        if (item != null && item.isProtected != cached)
        {
            item.isProtected = cached;
            changed(item);
        }
    }

    public void setPath(String key, String path)
    {
        CacheItem item = track(key);
        if (item != null)
        {
            item.cachePath = path;
        }
    }

    public void setProgress(String key, int progress)
    {
        CacheItem item = track(key);
        if (item != null && item.progress != progress)
        {
            item.progress = progress;
            changed(item);
        }
    }

    /**
     * The cache folder, on the app's external storage.
     */
    public String getDirectory()
    {
        return new File(AndromoApplication.getContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * The file in the cache folder for a remote track: its last path segment, made unique by the
     * key's hash.
     */
    public String createPath(String key)
    {
        // Example: a last segment of 'My Song!.mp3' becomes 'My_Song_.mp3', giving
        // <directory>/<hex hash>_My_Song_.mp3. A key with no path segments falls back to 'audio'.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null)
        {
            name = "audio";
        }
        // The hash prefix keeps apart two keys that end in the same file name; toHexString treats
        // a negative hash as unsigned.
        return getDirectory() + File.separator + Integer.toHexString(key.hashCode()) + "_"
                + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Takes in the entries of another map; they replace entries of the same key.
     */
    public void merge(AudioCacheMap other)
    {
        // putAll shares the other map's CacheItem objects and sends no status notifications.
        items.putAll(other.items);
    }

    void save(File file) throws IOException
    {
        // Layout: an int count, then for each entry its path, cachePath, isProtected, state name
        // and progress. load reads them in the same order, so the two must change together.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try
        {
            out.writeInt(items.size());
            for (CacheItem item : items.values())
            {
                out.writeUTF(item.path);
                out.writeUTF(item.cachePath);
                out.writeBoolean(item.isProtected);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        finally
        {
            out.close();
        }
    }

    static AudioCacheMap load(File file) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try
        {
            // A zero or negative count yields an empty map, and a duplicate path in the file keeps
            // the last entry read.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = new CacheItem(in.readUTF());
                item.cachePath = in.readUTF();
                item.isProtected = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(item.path, item);
            }
        }
        catch (IllegalArgumentException e)
        {
            // CacheState.valueOf throws IllegalArgumentException for an unknown name; wrapping it
            // gives callers one IOException for any bad file.
            throw new IOException(e);
        }
        finally
        {
            in.close();
        }
        return map;
    }

    private CacheItem find(String key)
    {
        return key != null ? items.get(key) : null;
    }

    /**
     * The entry of a key, made when the key is new; null for an empty key.
     */
    private CacheItem track(String key)
    {
        if (key == null || key.length() == 0)
        {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(CacheItem item)
    {
        // Copied to a local so a listener cleared by another thread between check and call is
        // never invoked as null.
        StatusListener listener = statusListener;
        if (listener != null)
        {
            // Only path and state are passed, so a progress change arrives as a call with the
            // unchanged state.
            listener.onStatusChanged(item.path, item.state);
        }
    }
}
