/*
 * Reads an asset's tags on a background thread and reports them on the main thread. doInBackground
 * points a MediaMetadataRetriever at the asset's slice of the package and builds a TrackInfo from
 * it. onPostExecute then hands the result to whichever of the two receivers the constructor was
 * given.
 */
package net.mivorio.dev260045.app406796;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. Input: one AssetFileDescriptor, which the task closes. An
 * InfoCallback gets the tags (null when the asset could not be read); an OnCompleteListener is
 * only told the task ended, with StreamMetadata.empty(), since an asset has no stream status.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final InfoCallback callback;
    private final OnCompleteListener listener;

    AssetInfoTask(final InfoCallback callback)
    {
        this.callback = callback;
        this.listener = null;
    }

    AssetInfoTask(final OnCompleteListener listener)
    {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... afds)
    {
        // Only the first descriptor is read; any others passed to execute are left open.
        final AssetFileDescriptor afd = afds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length pick the asset's bytes out of the file that the descriptor
            // opens, so the whole descriptor range must be passed and not just the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException ex)
        {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // cannot read
            ex.printStackTrace();
            return null;
        }
        finally
        {
            // This runs on success and on failure, so the descriptor is closed and the retriever
            // released whichever way the read ends.
            try
            {
                retriever.release();
                afd.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info)
    {
        // Each constructor sets exactly one of the two fields, so the listener branch always has a
        // listener.
        if (callback != null)
        {
            callback.onTrackInfo(info);
        }
        else
        {
            listener.taskComplete(StreamMetadata.empty());
        }
    }
}
