/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and blanking
 * the other track info fields. Here updateInfoState runs before those fields and showingTrackInfo
 * are set, the reverse of the order in Radio247979$16.
 */
package net.mivorio.dev260045.app406796;

final class Radio247979$17 implements Runnable {
	final Radio247979 owner;
	final AudioItem item;

	Radio247979$17(Radio247979 paramRadio247979, AudioItem paramAudioItem) {
		owner = paramRadio247979;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetInfoState();
		owner.updateInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
