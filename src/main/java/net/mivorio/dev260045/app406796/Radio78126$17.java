package net.mivorio.dev260045.app406796;

final class Radio78126$17
implements Runnable {
    final Radio78126 radio;
    final AudioItem item;

    Radio78126$17(Radio78126 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio78126.access$5300(this.radio);
        Radio78126.access$5500(this.radio);
        // Used when no track info is available. Only the item's title and description are shown,
        // and every other field is cleared.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio78126.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
