/*
 * StreamInfoTask hands onTrackInfo the file's tags on the main thread, or null when it could not
 * read the file. This callback stores them in Radio78128's trackInfo fields and releases the
 * station's infoTask and pendingTrackItem.
 */
package net.mivorio.dev260045.app406796;

final class Radio78128_TrackInfoCallback implements InfoCallback {
	final Radio78128 radio;
	final AudioItem item;

	Radio78128_TrackInfoCallback(final Radio78128 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and then shows dialog 2. A null info clears artist, album and year to empty
	 * strings, while title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingTrackItem = null;
		this.radio.trackInfoTitle = this.item.title;
		if (info != null) {
			// A non-null info may still hold null tags for tags the file lacks.
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// A tag lookup never supplies Shoutcast text, so the field is reset; otherwise text from
		// an earlier lookup would remain.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
