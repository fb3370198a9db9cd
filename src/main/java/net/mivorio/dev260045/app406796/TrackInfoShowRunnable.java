package net.mivorio.dev260045.app406796;

/**
 * Shows the track info dialog with only the item's own details
 */
final class TrackInfoShowRunnable implements Runnable {

	private final Radio78086 owner;
	private final AudioItem item;

	TrackInfoShowRunnable(Radio78086 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Used when no lookup result exists; only the item's title and description are shown.
	 */
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// These are blanked so values from an earlier track do not appear.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		// Show the track info dialog
		owner.showDialog(2);
	}

}
