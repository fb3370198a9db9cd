/*
 * Handles a track-info result for one AudioItem on a Radio78095. It removes dialog 3, fills the
 * trackInfo fields and then shows dialog 2. Title and description always come from the item.
 * Artist, album and year come from trackinfo, or become empty strings when it is null.
 */
package net.mivorio.dev260045.app406796;

final class Radio78095$16 implements InfoCallback {

	final Radio78095 radio;
	final AudioItem item;

	Radio78095$16(Radio78095 radiostation, AudioItem audioitem)
	{
		super();
		this.radio = radiostation;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio78095.access$5300(radio);
		radio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both branches.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio78095.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio78095.access$5500(radio);
		radio.showDialog(2);
	}
}
