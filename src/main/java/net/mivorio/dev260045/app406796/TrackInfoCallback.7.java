/*
 * Fills the owner's track-info fields from an AudioItem and an optional TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app406796;

//InfoCallback that supplies track info for display
final class TrackInfoCallback implements InfoCallback {
    final Radio78148 owner;
    final AudioItem item;
    
    TrackInfoCallback(Radio78148 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings, so values from an earlier
        // track are not shown; unlike TrackInfoRunnable, resetTrackInfoState runs here after the
        // fields are refreshed.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
