/*
 * Shows track info built from the AudioItem alone: the item gives the title and description, and
 * the artist, album, year and shoutcast fields are blanked. It makes the same owner calls as
 * TrackInfoCallback, but calls access$5500 before the fields are set.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoFallback implements Runnable {
    final Radio78152 owner;
    final AudioItem item;

    TrackInfoFallback(Radio78152 o, AudioItem audioItem) {
        owner = o;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio78152.access$5300(owner);
        Radio78152.access$5500(owner);
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio78152.access$5000(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
