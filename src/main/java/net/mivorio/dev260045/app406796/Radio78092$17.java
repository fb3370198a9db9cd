/*
 * Shows the track-info dialog in place of dialog 3, filled only with the audio item's title and
 * description.
 */
package net.mivorio.dev260045.app406796;

/** Anonymous inner class
 * that shows the track info dialog of an audio item without further track info.
 */
final class Radio78092$17 implements Runnable {
    final Radio78092 this$0;
    final AudioItem val$item;

    Radio78092$17(Radio78092 radio78092, AudioItem audioitem) {
        this.this$0 = radio78092;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio78092.clearTrackInfoState(this.this$0);
        // Here the dialog is prepared before the fields are filled; artist, album, year and
        // shoutcast are always set empty.
        Radio78092.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio78092.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
