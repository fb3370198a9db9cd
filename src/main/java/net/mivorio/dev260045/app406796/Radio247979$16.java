/*
 * Fills the owner's track info fields from one AudioItem and the TrackInfo result, then sets up
 * and shows dialog 2 after removing dialog 3. Title and description come from the item; a null
 * result leaves artist, album and year as empty strings, and the Shoutcast field is emptied in
 * both cases.
 */
package net.mivorio.dev260045.app406796;

final class Radio247979$16 implements InfoCallback {
	final Radio247979 owner;
	final AudioItem item;

	Radio247979$16(Radio247979 paramRadio247979, AudioItem paramAudioItem) {
		owner = paramRadio247979;
		item = paramAudioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
		owner.removeDialog(3);
		owner.resetInfoState();
		owner.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupInfoDialog();
		owner.showingTrackInfo = true;
		owner.updateInfoState();
		owner.showDialog(2);
	}
}
