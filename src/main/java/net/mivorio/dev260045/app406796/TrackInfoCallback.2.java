/*
 * Receives the result of a track-info lookup and shows it in the radio activity's track-info
 * dialog. Title and description come from the AudioItem; artist, album and year come from the
 * TrackInfo, or are empty strings when the result is null.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoCallback implements InfoCallback {
    final Radio247980 radio;
    final AudioItem item;

    TrackInfoCallback(Radio247980 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with only the title and description filled.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
