package net.mivorio.dev260045.app406796;

/**
 * Shows the track info dialog with only the audio item's own details.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio78090 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio78090 p_outer, AudioItem item) {
        this.owner = p_outer;
        this.item = item;
    }

    // Runnable
    @Override
    public final void run() {
        // Replace the progress dialog with the track info dialog
        owner.removeDialog(3);
        Radio78090.clearPendingTrackInfo(owner);
        Radio78090.updateTrackInfoFields(owner);
        // Only the item's own title and description are known here. The other fields are cleared
        // so no earlier item's values remain.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio78090.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
