/*
 * Keeps a size-bounded, least-recently-used table from track uri to CacheItem for one cache file.
 * Lookups and updates run under the map's lock. Inserting past capacity evicts the oldest entry
 * and deletes its downloaded file. Paths are stored as bare file names and resolved against the
 * shared static directory that init sets. writeTo and readFrom serialize the table with Java
 * object streams, keeping its order, so a saved map comes back with the same eviction order.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.webkit.URLUtil;

import net.mivorio.dev260045.app406796.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem per key (the track's uri), least recently used
 * first. When more than capacity keys are held, the eldest is dropped and its downloaded file
 * deleted, which deleteListener hears of. Every state change is told to statusListener.
 * The methods are synchronized, since the loader, saver and updater use maps on their own threads.
 */
public class AudioCacheMap {
	interface DeleteListener {
		void onFileDeleted(String key, String filePath, boolean success);
	}

	// Placeholder for "no map yet"; AudioCacheService replaces it in onCreate.
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// Where downloads are stored, shared by all maps: "audio" in the app's external cache directory.
	private static String directory = "";

	PlaylistLoader.StatusListener statusListener;
	DeleteListener deleteListener;

	/**
	 * Holds downloads and also tracks that are only in progress; getState, isDownloaded and
	 * getItem all count a lookup as a use.
	 */
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order, so the eldest entry is the one least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with capacity 2 and keys a and b, where a was read last, putting c
				// makes the size 3, so b is evicted. Since each put adds at most one entry, one
				// eviction per put keeps the size at capacity. With capacity 0, as in EMPTY, every
				// new key is evicted at once.
				if (size() <= capacity) {
					return false;
				}
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	static void init(Context context) {
		directory = new File(context.getExternalCacheDir(), "audio").getPath();
	}

	private void deleteFile(String key, CacheItem item) {
		// Entries not flagged as downloaded, or without a file name, are dropped without touching
		// the disk and without calling the listener.
		if (item.inExternalCache && (item.externalFileName != null) && (item.externalFileName.length() > 0)) {
			String path = new File(directory, item.externalFileName).getPath();
			boolean success = new File(path).delete();
			if (deleteListener != null) {
				deleteListener.onFileDeleted(key, path, success);
			}
		}
	}

	// The item for key, added when missing.
	private CacheItem item(String key) {
		// In access order this get also marks the key as most recently used.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	void setState(String key, CacheState state) {
		synchronized (this) {
			item(key).state = state;
		}
		// The listener runs after the synchronized block ends, so the map's lock is not held while
		// it runs.
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	synchronized CacheState getState(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheState.NONE;
	}

	// The flag says the downloaded copy is current.
	synchronized void setFlag(String key, boolean flag) {
		item(key).inExternalCache = flag;
	}

	synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.inExternalCache;
	}

	synchronized void setSize(String key, int size) {
		item(key).size = size;
	}

	void setProgress(String key, int progress, CacheState state) {
		synchronized (this) {
			item(key).progress = progress;
		}
		// setState notifies the listener, so every progress update reaches it together with the
		// state.
		setState(key, state);
	}

	// Items keep the file name only; the path is that name in the cache directory.
	synchronized void setPath(String key, String path) {
		item(key).externalFileName = new File(path).getName();
	}

	synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if ((item == null) || (item.externalFileName == null) || (item.externalFileName.length() == 0)) {
			return "";
		}
		return new File(directory, item.externalFileName).getPath();
	}

	/**
	 * A new path in the cache directory for uri: its file name after a hash of the whole uri, so
	 * "http://host/a/track.wav" and "http://host/b/track.wav" get different files.
	 */
	String buildPath(String uri) {
		// Integer.toHexString writes a negative hash code as its unsigned two's-complement value,
		// so the prefix is always a plain run of hex digits.
		String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
		return new File(directory, name).getPath();
	}

	String getDirectory() {
		return directory;
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Never returns null; a missing key gets CacheItem.empty() and is not added to the map.
		return (item != null) ? item : CacheItem.empty();
	}

	synchronized boolean hasKey(String key) {
		// Unlike get, containsKey does not change the least-recently-used order.
		return items.containsKey(key);
	}

	// The key whose file is at path, or "" if none.
	synchronized String getKey(String path) {
		String name = new File(path).getName();
		// A linear scan over all entries that compares only file names, so any directory part of
		// path is ignored.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (name.equals(entry.getValue().externalFileName)) {
				return entry.getKey();
			}
		}
		return "";
	}

	// The other map's entries are added, replacing this map's entries for the same keys.
	synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			// Entries are copied in the other map's iteration order, least recently used first, so
			// the other map's most recent keys end up most recent here.
			items.putAll(other.items);
		}
	}

	synchronized void writeTo(File file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			// The anonymous subclass holds a reference to this AudioCacheMap, which is not
			// Serializable, so a plain copy is written instead. The copy iterates in access order,
			// and readFrom's putAll restores that order.
			out.writeObject(new LinkedHashMap<>(items));
		} finally {
			out.close();
		}
	}

	@SuppressWarnings("unchecked")
	synchronized void readFrom(File file) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			// Entries are added to those already held, not swapped in for them, and are subject to
			// the capacity limit as they are inserted.
			items.putAll((Map<String, CacheItem>) in.readObject());
		} catch (ClassNotFoundException e) {
			// Wrapped so that callers handle a single IOException for every way the read can fail.
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
