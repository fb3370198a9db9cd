package net.mivorio.dev260045.app406796;

/**
 * Shows the track info dialog once track details for an audio item arrive.
 */
final class ItemInfoCallback implements InfoCallback {
    final Radio78090 owner;
    final AudioItem item;

    ItemInfoCallback(Radio78090 p_outer, AudioItem item) {
        this.owner = p_outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replace the progress dialog with the track info dialog
        owner.removeDialog(3);
        Radio78090.clearPendingTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog. Artist, album and year are blanked so values
        // from an earlier item do not remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are updated and showingTrackInfo is set before the fields are refreshed and the
        // dialog is shown.
        Radio78090.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Radio78090.updateTrackInfoFields(owner);
        owner.showDialog(2);
    }

}
