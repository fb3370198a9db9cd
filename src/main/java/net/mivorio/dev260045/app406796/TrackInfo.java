/*
 * StreamInfoTask builds a TrackInfo on its background thread from a retriever whose source it has
 * just set, and then releases that retriever. That is why every tag is read here in the
 * constructor.
 */
package net.mivorio.dev260045.app406796;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(final MediaMetadataRetriever retriever)
    {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the text the file holds; it is not parsed.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
