/*
 * Handles a track info result for an AudioItem. It removes dialog 3, fills the radio's trackInfo
 * fields from the item and the TrackInfo, sets showingTrackInfo and then shows dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78125$16 implements InfoCallback {
    final Radio78125 radio;
    final AudioItem $audioItem;

    Radio78125$16(Radio78125 radio, AudioItem audioItem) {
        this.radio = radio;
        this.$audioItem = audioItem;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio78125.access$5300(radio);
        radio.trackInfoTitle = $audioItem.title;
        // A null trackInfo blanks the artist, album and year, so values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = $audioItem.description;
        Radio78125.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio78125.access$5500(radio);
        radio.showDialog(2);
    }
}
