/*
 * Runnable that fills a Radio78141's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package net.mivorio.dev260045.app406796;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio78141 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio78141 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Radio78141.resetTrackInfoState(this.radio);
        Radio78141.refreshTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are prepared only after every field has been set, and showingTrackInfo is set
        // before showDialog runs.
        Radio78141.prepareTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
