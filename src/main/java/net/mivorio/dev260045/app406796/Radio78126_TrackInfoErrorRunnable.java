/*
 * Shows dialog 2 for one item that has no looked-up tags. It removes dialog 3, drops the station's
 * task and pending item, and ends in the same state as Radio78126_TrackInfoCallback does when
 * given null info.
 */
package net.mivorio.dev260045.app406796;

final class Radio78126_TrackInfoErrorRunnable
implements Runnable {
    final Radio78126 radio;
    final AudioItem item;

    Radio78126_TrackInfoErrorRunnable(Radio78126 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        // Used when no track info is available. Only the item's title and description are shown,
        // and every other field is cleared.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), as in the callback.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
