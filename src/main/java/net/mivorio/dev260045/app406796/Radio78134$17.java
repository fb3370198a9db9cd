/*
 * Runnable that opens dialog 2 with only the captured item's title and description, leaving
 * artist, album, year and Shoutcast fields empty.
 */
package net.mivorio.dev260045.app406796;

final class Radio78134$17 implements Runnable {
	final Radio78134 outer;
	final AudioItem val$item;

	Radio78134$17(Radio78134 radio, AudioItem audioitem) {
		outer = radio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio78134.clearTrackInfoState(outer);
		// Here the player state is refreshed before the fields are set, unlike the info callback,
		// which refreshes after.
		Radio78134.refreshPlayerState(outer);
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		Radio78134.prepareTrackInfoView(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
