/*
 * Receives the result of a tag lookup for one item and shows it in dialog 2. StreamInfoTask calls
 * onTrackInfo on the main thread with the file's tags, or with null when the file could not be
 * read. The method then removes dialog 3, drops the station's task and pending item, and fills the
 * trackInfo fields.
 */
package net.mivorio.dev260045.app406796;

final class Radio78126_TrackInfoCallback
implements InfoCallback {
    final Radio78126 radio;
    final AudioItem item;

    Radio78126_TrackInfoCallback(Radio78126 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // With no info, artist, album and year are blanked so values from an earlier track are not
        // shown. Title and description always come from the item.
        if (info != null) {
            // A non-null info can still hold null tags for tags the file lacks, so these fields
            // may be null even here.
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // Set before showDialog(2), which shows the track info dialog.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
