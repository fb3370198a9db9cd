/*
 * Handles the result of a track info lookup on the activity: it closes dialog 3 and fills the
 * activity's track-info fields from the audio item and the returned info. It then refreshes the
 * views and opens dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoCallback implements InfoCallback
{

    final Radio78143 activity;
    final AudioItem audioItem;

    TrackInfoCallback(Radio78143 radio78143, AudioItem audioitem)
    {
        activity = radio78143;
        audioItem = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.hideTrackInfoProgress();
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank and the title
        // and description taken from the audio item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
