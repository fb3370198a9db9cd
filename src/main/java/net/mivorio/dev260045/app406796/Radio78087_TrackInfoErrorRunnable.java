/*
 * Runnable that ends a pending track-info lookup on the radio and opens the track-info dialog
 * filled only from the given item's own fields.
 */
package net.mivorio.dev260045.app406796;

/**
 * Shows dialog 2 using only the item's title and description; artist, album, year and shoutcast
 * fields are blanked.
 */
final class Radio78087_TrackInfoErrorRunnable implements Runnable
{
    final Radio78087 radio_;
    final AudioItem item_;

    Radio78087_TrackInfoErrorRunnable(final Radio78087 radio, final AudioItem item)
    {
        radio_ = radio;
        item_ = item;
    }

    @Override
    public final void run()
    {
        radio_.removeDialog(3);
        // Both lookup references are cleared before the fields are rewritten, so the radio holds
        // no task or item for this finished lookup.
        radio_.trackInfoTask = null;
        radio_.trackInfoItem = null;

        radio_.trackInfoTitle = item_.title;
        radio_.trackInfoArtist = "";
        radio_.trackInfoAlbum = "";
        radio_.trackInfoYear = "";
        radio_.trackInfoShoutcast = "";
        radio_.trackInfoDescription = item_.description;

        // Resets scrolling so the new text starts at its top.
        radio_.trackInfoScrollY = 0;

        radio_.showingTrackInfo = true;
        // Fields are filled before showDialog, so the dialog opens with this item's values.
        radio_.fillInTrackInfoDialog();
        radio_.showDialog(2);
    }
}
