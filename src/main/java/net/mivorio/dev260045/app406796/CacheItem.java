/*
 * A mutable, serializable record of one cached track: its state, whether the downloaded copy is
 * current, the copy's file name, and its download size and progress. The fields are public and
 * unchecked, so any holder can change them.
 */
package net.mivorio.dev260045.app406796;

import java.io.Serializable;

/**
 * What the audio cache knows about one track, kept by AudioCacheMap under the track's uri.
 */
public class CacheItem implements Serializable
{
    /**
     * Download and play state of a cached track; its name is broadcast as the STATUS extra.
     */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts at NONE, so empty() needs to set nothing.
     */
    public CacheState state = CacheState.NONE;
    /**
     * True while the downloaded copy is current; cleared when offline or when the file is gone.
     */
    public boolean inExternalCache;
    /**
     * Name of the downloaded copy, resolved with AudioCacheService.getCacheFilePath.
     */
    public String externalFileName;
    /**
     * Size of the download in bytes, and how far it has come in percent.
     */
    public int size;
    public int progress;

    /**
     * An item for a key the cache does not hold: state NONE, no file.
     */
    public static CacheItem empty()
    {
        // Each call makes a new instance, so a caller can change the result without touching any
        // other item.
        return new CacheItem();
    }
}
