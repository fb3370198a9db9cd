/*
 * Callback that fills a Radio78141's track-info fields from the item and a looked-up TrackInfo,
 * then shows dialog 2 after removing dialog 3; a null TrackInfo leaves artist, album and year
 * blank.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoCallback implements InfoCallback {
    final Radio78141 radio;
    final AudioItem item;

    TrackInfoCallback(Radio78141 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        Radio78141.resetTrackInfoState(this.radio);
        radio.trackInfoTitle = this.item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio78141.prepareTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Unlike EmptyTrackInfoRunnable, refreshTrackInfo runs here after the fields are set and
        // the views prepared.
        Radio78141.refreshTrackInfo(this.radio);
        radio.showDialog(2);
    }
}
