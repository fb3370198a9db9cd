/*
 * When track info arrives for one AudioItem, this callback closes dialog 3, fills the activity's
 * track-info fields and shows dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78103$16 implements InfoCallback {
    final Radio78103 radio;
    final AudioItem item;

    Radio78103$16(Radio78103 front, AudioItem audioitem) {
        radio = front;
        item = audioitem;
    }

    @Override
    public final void onInfoReceived(TrackInfo info) {
        radio.removeDialog(3);
        Radio78103.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // With null info, artist, album and year are blanked; the title and description always
        // come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are set before the views are updated and dialog 2 is shown, so both see the
        // new values.
        Radio78103.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio78103.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
