/*
 * Callback that fills the activity's track-info fields for one item, then shows dialog 2 after
 * removing dialog 3. Title and description come from the item, artist, album and year come from
 * the TrackInfo or are blanked when it is null, and the shoutcast field is blanked in every case.
 */
package net.mivorio.dev260045.app406796;

final class Radio78142$16 implements InfoCallback {

    Radio78142$16(Radio78142 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        // Clearing first means no field from a previous item survives; list state is saved after
        // binding and before the dialog is shown.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        activity.saveListState();
        activity.showDialog(2);
    }

    final Radio78142 activity;
    final AudioItem item;
}
