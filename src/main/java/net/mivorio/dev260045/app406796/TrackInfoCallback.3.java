package net.mivorio.dev260045.app406796;

/**
 * Just a callback to use when loading the extra info of a track - show it for user
 */
final class TrackInfoCallback implements InfoCallback {
	
	private final Radio78086 owner;
	private final AudioItem item;

	TrackInfoCallback(Radio78086 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null result still shows the dialog, with artist, album and year blank.
	 */
	@Override
	public void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);	// It will be recreated next time we show it
		owner.clearTrackInfo();
		// The fields must be set before populateTrackInfo reads them.
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		// Show the track info dialog
		owner.showDialog(2);
	}

}
