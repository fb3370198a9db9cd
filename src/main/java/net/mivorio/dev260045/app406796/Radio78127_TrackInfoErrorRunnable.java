/*
 * Ends a lookup for one item that has no tags. It drops the station's pending item and task and
 * fills the fields as Radio78127_AudioItemInfoCallback does for a null result.
 */
package net.mivorio.dev260045.app406796;

/**
 * Shows the track-info dialog with only the item's title and description, leaving every looked-up
 * field blank.
 */
final class Radio78127_TrackInfoErrorRunnable implements Runnable {
    private final Radio78127 outer;
    private final AudioItem item;

    Radio78127_TrackInfoErrorRunnable(Radio78127 radio78127, AudioItem item) {
        outer = radio78127;
        this.item = item;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed before dialog 2 is shown, as in Radio78127_AudioItemInfoCallback.
        outer.removeDialog(3);

        outer.pendingTrackItem = null;
        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position goes back to 0, and showingTrackInfo is set before showDialog(2).
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
