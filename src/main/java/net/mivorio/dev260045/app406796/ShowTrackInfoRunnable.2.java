/*
 * Fills the radio activity's track-info fields from an AudioItem alone: title and description come
 * from the item, and artist, album, year and Shoutcast text are cleared. It then refreshes them
 * and swaps dialog id 3 for dialog id 2.
 */
package net.mivorio.dev260045.app406796;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio247980 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio247980 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // The dialog is prepared before the fields are set here, whereas TrackInfoCallback
        // prepares it after refreshTrackInfo.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
