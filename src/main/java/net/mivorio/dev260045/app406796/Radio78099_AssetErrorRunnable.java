/*
 * Closes dialog 3, clears trackInfoTask and pendingTrackItem, and fills the radio's trackInfo
 * fields from the item it was built with.
 */
package net.mivorio.dev260045.app406796;

final class Radio78099_AssetErrorRunnable implements Runnable {
    final Radio78099 this$0;
    final AudioItem val$item;

    Radio78099_AssetErrorRunnable(Radio78099 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    /**
     * Shows dialog 2 using only the item's title and description. Artist, album, year and
     * shoutcast are always cleared.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        // trackInfoScroll is reset so the dialog opens at the top rather than where the last
        // track's text was scrolled.
        this$0.trackInfoScroll = 0;
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
