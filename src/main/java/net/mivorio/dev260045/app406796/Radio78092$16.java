/*
 * Fills the outer activity's track-info fields from the audio item and the received info, then
 * closes dialog 3 and opens dialog 2 to display them.
 */
package net.mivorio.dev260045.app406796;

/** Anonymous inner class
 * that shows the track info dialog once the track info of an audio item arrives.
 */
final class Radio78092$16 implements InfoCallback {
    final Radio78092 this$0;
    final AudioItem val$item;

    Radio78092$16(Radio78092 radio78092, AudioItem audioitem) {
        this.this$0 = radio78092;
        this.val$item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio78092.clearTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo leaves artist, album and year as empty strings; shoutcast is always
        // cleared, and title and description always come from the item.
        if (null != trackInfo) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Views are refreshed and the dialog prepared only after the fields are set, so dialog 2
        // opens with the new values.
        Radio78092.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio78092.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
