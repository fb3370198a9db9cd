/*
 * Callback for a track-info lookup on one item. It removes dialog 3, cancels the pending load,
 * fills the Radio78131 track-info fields from the item and the result, refreshes the panel and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78131$16 implements InfoCallback
{

	final Radio78131 this$0;
	final net.mivorio.dev260045.app406796.AudioItem val$item;

	Radio78131$16(Radio78131 radio, net.mivorio.dev260045.app406796.AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLoad();
		this$0.trackInfoTitle = val$item.title;
		// A null result sets artist, album and year to empty strings, so no values from a previous
		// track remain.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoPanel();
		this$0.showDialog(2);
	}
}
