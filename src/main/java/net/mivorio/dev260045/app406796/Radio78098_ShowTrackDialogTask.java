/*
 * Shows dialog 2 for one AudioItem when no lookup data is available, after clearing the radio's
 * pending task and item. It writes the trackInfo fields directly, blanking artist, album, year and
 * shoutcast so values from an earlier track are not shown, and resets the scroll to the top.
 */
package net.mivorio.dev260045.app406796;

final class Radio78098_ShowTrackDialogTask implements Runnable {

    final Radio78098 radio;

    final AudioItem item;

    Radio78098_ShowTrackDialogTask(Radio78098 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as Radio78098_TrackInfoLoadedCallback without fetched info: only title and description
        // are filled before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
