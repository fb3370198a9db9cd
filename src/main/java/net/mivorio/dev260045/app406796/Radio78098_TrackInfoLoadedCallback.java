/*
 * Receives lookup results for one AudioItem in Radio78098. It ends the lookup by clearing
 * trackInfoTask and pendingTrackInfoItem. It then copies the item's title and description, plus
 * any looked-up artist, album and year, into the radio's trackInfo fields. Finally it sets
 * showingTrackInfo and shows dialog 2 scrolled to the top. Every field is written before
 * showDialog(2), so the dialog reads this item's values.
 */
package net.mivorio.dev260045.app406796;

final class Radio78098_TrackInfoLoadedCallback implements InfoCallback {

    final Radio78098 radio;

    final AudioItem item;

    Radio78098_TrackInfoLoadedCallback(Radio78098 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;

        radio.trackInfoTitle = item.title;

        // Without info, artist, album and year are blanked so values from an earlier track are not
        // shown.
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
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
