/*
 * Shows dialog 2 for one AudioItem with only its title and description filled in, after closing
 * dialog 3 and blanking the other track-info fields.
 */
package net.mivorio.dev260045.app406796;

final class Radio78103$17 implements Runnable {
    final Radio78103 radio;
    final AudioItem item;

    Radio78103$17(Radio78103 front, AudioItem audioitem) {
        radio = front;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio78103.resetTrackInfo(radio);
        // Unlike Radio78103$16, this calls prepareTrackInfoDialog before setting the fields.
        Radio78103.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio78103.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
