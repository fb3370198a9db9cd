/*
 * Declares only a nested callback type that loaders use to report, by file name, each change in a
 * file's cache state.
 */
package net.mivorio.dev260045.app406796;

/**
 * Implemented by components that report cache status changes of the files they load.
 */
public interface PlaylistLoader
{
    /**
     * Told each time the cache state of a file changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
