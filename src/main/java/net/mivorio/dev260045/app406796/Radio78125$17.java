/*
 * Shows track info with no lookup result. It removes dialog 3, takes the title and description
 * from the item, blanks the other trackInfo fields, and shows dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78125$17 implements Runnable {
    final Radio78125 radio;
    final AudioItem item;

    Radio78125$17(Radio78125 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio78125.access$5300(radio);
        Radio78125.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio78125.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
