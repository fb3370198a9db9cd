/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and the last field blanked after clearTrackInfo, and then opens dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78146$17 implements Runnable {
	Radio78146$17(Radio78146  outer, AudioItem p1) {
		this.outer = outer;
		this.item = p1;
	}

	final Radio78146  outer;
	final AudioItem item;

	public final void run() {
		this.outer.removeDialog( 3 );
		this.outer.clearTrackInfo();
		this.outer.refreshTrackInfoDialog();
		this.outer.trackInfoTitle = item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog( 2 );
	}
}
