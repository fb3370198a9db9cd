/*
 * Shows track details after a lookup: artist, album and year come from the TrackInfo, or are
 * blanked when it is null, while title and description always come from the item. Dialog 3 and the
 * progress dialog are removed first, and dialog 2 opens last, after updateTrackInfo and
 * finishTrackInfoLookup.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoCallback implements InfoCallback {

    final Radio247978 radio;
    final AudioItem item;
    
    TrackInfoCallback(Radio247978 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.dismissProgressDialog();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.finishTrackInfoLookup();
        radio.showDialog(2);
    }
}
