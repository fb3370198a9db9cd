/*
 * Callback that fills the outer activity's track-info fields for one captured AudioItem, then
 * shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev260045.app406796;

final class Radio78134$16 implements InfoCallback {
	final Radio78134 outer;
	final AudioItem val$item;

	Radio78134$16(Radio78134 radio, AudioItem item) {
		outer = radio;
		val$item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		Radio78134.clearTrackInfoState(outer);
		outer.trackInfoTitle = val$item.title;
		// A null info still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		// The fields must be set before the view is prepared and dialog 2 is shown, or it would
		// show the cleared state.
		Radio78134.prepareTrackInfoView(outer);
		outer.showingTrackInfo = true;
		Radio78134.refreshPlayerState(outer);
		outer.showDialog(2);
	}
}
