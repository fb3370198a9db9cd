package net.mivorio.dev260045.app406796;

final class ShowTrackDialogTask implements Runnable {

    final Radio78098 radio;

    final AudioItem item;

    ShowTrackDialogTask(Radio78098 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as TrackInfoLoadedCallback without fetched info: only title and description
        // are filled before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.updateTrackInfoPanel();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
