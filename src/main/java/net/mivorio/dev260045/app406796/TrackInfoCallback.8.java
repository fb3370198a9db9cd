/*
 * Fills the owner's track-info fields when track info arrives and shows dialog 2 again: the title
 * and description always come from the AudioItem, while artist, album and year come from info, or
 * are empty strings when info is null.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoCallback implements InfoCallback {
    final Radio78152 owner;
    final AudioItem item;

    TrackInfoCallback(Radio78152 o, AudioItem audioItem) {
        owner = o;
        item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        owner.removeDialog(3);
        Radio78152.access$5300(owner);
        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear  = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio78152.access$5000(owner);

        owner.showingTrackInfo = true;
        Radio78152.access$5500(owner);
        owner.showDialog(2);
    }
}
