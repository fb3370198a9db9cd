/*
 * Shows track info built only from the AudioItem's title and description, with artist, album, year
 * and the Shoutcast field empty, and replaces dialog 3 with dialog 2; track-info state is reset
 * before the fields are filled.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoRunnable implements Runnable {
    final Radio78148 owner;
    final AudioItem item;
    
    TrackInfoRunnable(Radio78148 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
