package net.mivorio.dev260045.app406796;

/**
 * Just a callback to use when loading the extra info of a track - show it for user
 */
final class TrackLoadListener implements LoadListener {

	private final Radio78086 owner;
	private final AudioItem item;
	
	TrackLoadListener(Radio78086 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Only codes -3 and -1 store the html; other codes leave the previous lastBadHtml in place.
	 */
	@Override
	public void onLoadError(String html, int message) {
		// Keep the html for these error codes
		if (message == -3 || message == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public void onLoaded(StreamMetadata metaData) {
		owner.showTrackInfo(item, metaData);
	}

}
