/*
 * StreamInfoTask runs with a url and yields a TrackInfo; StreamInfoTask2 runs with a stream uri
 * and yields a StreamMetadata. Progress is Void because neither task reports progress.
 */
package net.mivorio.dev260045.app406796;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so a station keeps whichever task runs in one field
 * and can cancel it. Results are delivered in onPostExecute, on the main thread; a cancelled task
 * delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * Told once when a task ends. Reached as StreamInfoTask2.OnCompleteListener and
     * AssetInfoTask.OnCompleteListener. Tasks that find no stream metadata pass
     * StreamMetadata.empty().
     */
    interface OnCompleteListener
    {
        void taskComplete(StreamMetadata metadata);
    }
}
