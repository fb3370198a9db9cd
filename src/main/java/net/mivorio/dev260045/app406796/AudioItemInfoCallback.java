package net.mivorio.dev260045.app406796;

/**
 * Fills the activity's track-info fields from a lookup result and shows dialog 2 in place of
 * dialog 3.
 */
final class AudioItemInfoCallback implements InfoCallback {
    private final Radio78127 outer;
    private final AudioItem item;

    AudioItemInfoCallback(Radio78127 radio78127, AudioItem item) {
        outer = radio78127;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.dismissInfoDialogs();
        outer.showDialog(2);
    }
}
