/*
 * Shows the track-info dialog using only the audio item's title and description, with the artist,
 * album, year and shoutcast fields blank.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoFallbackRunnable implements Runnable
{

    final Radio78143 activity;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Radio78143 radio78143, AudioItem audioitem)
    {
        activity = radio78143;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideTrackInfoProgress();
        // The dialog is reset here before the fields are filled, whereas TrackInfoCallback resets
        // it after refreshing the views.
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
