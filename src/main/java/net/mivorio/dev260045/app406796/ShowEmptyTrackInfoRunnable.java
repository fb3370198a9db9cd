package net.mivorio.dev260045.app406796;

/**
 * Shows the track-info dialog with only the item's title and description, leaving every looked-up
 * field blank.
 */
final class ShowEmptyTrackInfoRunnable implements Runnable {
    private final Radio78127 outer;
    private final AudioItem item;

    ShowEmptyTrackInfoRunnable(Radio78127 radio78127, AudioItem item) {
        outer = radio78127;
        this.item = item;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed before dialog 2 is shown, as in AudioItemInfoCallback.
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.dismissInfoDialogs();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
