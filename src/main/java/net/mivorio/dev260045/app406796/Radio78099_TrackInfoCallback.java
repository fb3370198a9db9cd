/*
 * Ends a track info lookup for one AudioItem. It closes dialog 3 and clears trackInfoTask and
 * pendingTrackItem on the radio. It then writes the title, description and any looked-up artist,
 * album and year into the radio's trackInfo fields, and shows dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78099_TrackInfoCallback implements InfoCallback {
    final Radio78099 this$0;
    final AudioItem val$item;

    Radio78099_TrackInfoCallback(Radio78099 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    /**
     * Fills the track info fields and shows dialog 2. A null info leaves artist, album and year
     * empty. The shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;

        this$0.trackInfoTitle = val$item.title;

        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        // Every field, including the scroll and trackInfoShowing, is written before showDialog(2),
        // so the dialog sees this item's values and not a previous one's.
        this$0.trackInfoScroll = 0;
        this$0.trackInfoShowing = true;

        this$0.showDialog(2);
    }
}
