/*
 * Shows the track-info dialog with no looked-up info. Only the item's title and description are
 * used, and the other fields are blanked.
 */
package net.mivorio.dev260045.app406796;

final class Radio78138$17
	implements Runnable
{
	final Radio78138 outer;
  	final AudioItem item;

  	Radio78138$17(Radio78138 radio, AudioItem audioitem)
   {
      super();
      outer = radio;item = audioitem;
   }

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hideImageView();
		// Unlike the info callback, the album image load starts before the text fields are set.
		outer.loadAlbumImage();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
