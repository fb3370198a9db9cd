/*
 * When track info arrives for one AudioItem, fills Radio78138's track-info fields and rebuilds the
 * view. It then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78138$16
	implements InfoCallback
{
	final Radio78138 outer;
  	final AudioItem item;

  	Radio78138$16(Radio78138 radio, AudioItem audioitem)
   {
      super();
      outer = radio;item = audioitem;
   }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.hideImageView();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track never
		// remain.
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The view is initialised only after every field is set, and the album image load follows
		// once showingTrackInfo is true.
		outer.initTrackInfoView();
		outer.showingTrackInfo = true;
		outer.loadAlbumImage();
		outer.showDialog(2);
	}
}
