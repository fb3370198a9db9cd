/*
 * The constructor used decides how the result is delivered: exactly one of callback and listener
 * is set, and onPostExecute checks callback first. doInBackground opens the url with a
 * MediaMetadataRetriever, copies the tags into a TrackInfo and releases the retriever whether or
 * not that worked.
 */
package net.mivorio.dev260045.app406796;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. Input: one String, the file's url. An InfoCallback gets
 * the tags (null when the file could not be read); an OnCompleteListener is only told the task
 * ended, with StreamMetadata.empty(), since a file has no stream status.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final InfoCallback callback;
    private final OnCompleteListener listener;

    StreamInfoTask(final InfoCallback callback)
    {
        this.callback = callback;
        this.listener = null;
    }

    StreamInfoTask(final OnCompleteListener listener)
    {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The empty headers map adds no request headers. An empty uris array throws
            // ArrayIndexOutOfBoundsException, which is a RuntimeException, so that case also ends
            // in null.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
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
            try
            {
                // release runs after TrackInfo has read every tag in its constructor, so the
                // result no longer needs the retriever.
                retriever.release();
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
