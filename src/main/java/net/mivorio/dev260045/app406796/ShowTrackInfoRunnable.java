/*
 * Fills the radio's track-info fields from the AudioItem alone, keeping its title and description
 * and blanking artist, album, year and the Shoutcast field. It first removes dialog 3 and the
 * progress dialog, then updates the view, marks the info as shown and opens dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio247978 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio247978 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissProgressDialog();
        radio.finishTrackInfoLookup();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
