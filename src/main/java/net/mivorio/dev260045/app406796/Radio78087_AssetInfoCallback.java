/*
 * Receives a track info lookup result for one AudioItem and passes it to Radio78087 by writing the
 * radio's trackInfo fields directly. It first clears trackInfoTask and trackInfoItem so the radio
 * no longer holds the finished lookup. fillInTrackInfoDialog runs only after every field is set,
 * so the dialog reads the new values before showDialog(2).
 */
package net.mivorio.dev260045.app406796;

/**
 * Fills the radio's track info fields from a lookup result, then removes dialog 3 and shows dialog
 * 2.
 */
final class Radio78087_AssetInfoCallback implements InfoCallback
{
    final Radio78087 radio_;
    final AudioItem item_;

    Radio78087_AssetInfoCallback(final Radio78087 radio, final AudioItem item)
    {
        radio_ = radio;
        item_ = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio_.removeDialog(3);
        radio_.trackInfoTask = null;
        radio_.trackInfoItem = null;

        radio_.trackInfoTitle = item_.title;

        if (trackInfo != null)
        {
            radio_.trackInfoArtist = trackInfo.artist;
            radio_.trackInfoAlbum = trackInfo.album;
            radio_.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result still shows dialog 2, with blank artist, album and year fields.
            radio_.trackInfoArtist = "";
            radio_.trackInfoAlbum = "";
            radio_.trackInfoYear = "";
        }

        // The shoutcast field is blanked in both cases because this lookup never supplies it.
        radio_.trackInfoShoutcast = "";
        radio_.trackInfoDescription = item_.description;
        radio_.trackInfoScrollY = 0;
        radio_.showingTrackInfo = true;
        radio_.fillInTrackInfoDialog();
        radio_.showDialog(2);
    }
}
