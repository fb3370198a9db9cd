/*
 * A single-method callback, so an anonymous class or lambda can take the result.
 */
package net.mivorio.dev260045.app406796;

/**
 * Receives the tags that StreamInfoTask or AssetInfoTask read, on the main thread. info is null
 * when the file could not be read.
 */
interface InfoCallback
{
    void onTrackInfo(TrackInfo info);
}
