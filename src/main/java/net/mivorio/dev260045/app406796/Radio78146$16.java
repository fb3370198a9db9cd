/*
 * Callback that refills the outer object's track-info fields for one AudioItem and shows them:
 * clearTrackInfo runs first so nothing from an earlier track survives, the title and description
 * come from the item, and artist, album and year come from the result or become empty strings when
 * it is null.
 */
package net.mivorio.dev260045.app406796;

final class Radio78146$16 implements InfoCallback {
	Radio78146$16(Radio78146  outer, AudioItem p1) {
		this.outer = outer;
		this.item = p1;
	}

	final Radio78146  outer;
	final AudioItem item;

	public final void onInfo( TrackInfo result ) {
		this.outer.removeDialog( 3 );
		this.outer.clearTrackInfo();

		this.outer.trackInfoTitle = this.item.title;
		if (result != null) {
    		this.outer.trackInfoArtist = result.artist;
    		this.outer.trackInfoAlbum = result.album;
    		this.outer.trackInfoYear = result.year;
		}
		else {
		    this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.refreshTrackInfoDialog();
		this.outer.showDialog( 2 );
	}
}
