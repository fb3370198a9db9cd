/*
 * StreamInfoTask calls onTrackInfo on the main thread with the file's tags, or with null when it
 * could not read the file. The station's pending item and task are dropped first. Then each
 * trackInfo field is filled, and showingTrackInfo is set before showDialog(2).
 */
package net.mivorio.dev260045.app406796;

/**
 * Fills the activity's track-info fields from a lookup result and shows dialog 2 in place of
 * dialog 3.
 */
final class Radio78127_AudioItemInfoCallback implements InfoCallback {
    private final Radio78127 outer;
    private final AudioItem item;

    Radio78127_AudioItemInfoCallback(Radio78127 radio78127, AudioItem item) {
        outer = radio78127;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);

        outer.pendingTrackItem = null;
        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            // A non-null trackInfo can still carry null tags for tags the file lacks.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // A tag lookup never gives Shoutcast text, so the field is blanked to keep an earlier
        // value from showing.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
