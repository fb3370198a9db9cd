package net.mivorio.dev260045.app406796;

final class Radio78099$16 implements InfoCallback {
    final Radio78099 this$0;
    final AudioItem val$item;

    Radio78099$16(Radio78099 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    /**
     * Fills the track info fields and shows dialog 2. A null info leaves artist, album and year
     * empty. The shoutcast field is always cleared.
     */
    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this$0.removeDialog(3);
        Radio78099.access$5300(this$0);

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

        Radio78099.access$5000(this$0);
        // Set before access$5500 runs.
        this$0.trackInfoShowing = true;
        Radio78099.access$5500(this$0);

        this$0.showDialog(2);
    }
}
