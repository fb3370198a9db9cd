/*
 * Runnable that shows the same track-info dialog as the TrackInfo callback but with only the
 * item's title and description, blanking artist, album, year and shoutcast.
 */
package net.mivorio.dev260045.app406796;

final class Radio78142$17 implements Runnable {

    Radio78142$17(Radio78142 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike the TrackInfo callback, list state is saved here before the fields are filled.
        activity.saveListState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio78142 activity;
    final AudioItem item;
}
