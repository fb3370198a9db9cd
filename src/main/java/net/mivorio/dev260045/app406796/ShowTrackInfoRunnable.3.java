package net.mivorio.dev260045.app406796;

/**
 * Shows dialog 2 using only the item's title and description; artist, album, year and shoutcast
 * fields are blanked.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Radio78087 radio_;
    final AudioItem item_;

    ShowTrackInfoRunnable(final Radio78087 radio, final AudioItem item)
    {
        radio_ = radio;
        item_ = item;
    }

    @Override
    public final void run()
    {
        radio_.removeDialog(3);
        radio_.resetTrackInfo();
        radio_.prepareTrackInfoDialog();

        radio_.trackInfoTitle = item_.title;
        radio_.trackInfoArtist = "";
        radio_.trackInfoAlbum = "";
        radio_.trackInfoYear = "";
        radio_.trackInfoShoutcast = "";
        radio_.trackInfoDescription = item_.description;

        radio_.updateTrackInfoViews();

        radio_.showingTrackInfo = true;
        radio_.showDialog(2);
    }
}
