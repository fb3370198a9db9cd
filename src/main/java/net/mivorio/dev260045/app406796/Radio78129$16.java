/*
 * Callback for one item's track-info lookup: it removes dialog 3, fills the radio's trackInfo
 * fields from the result, using empty strings when trackInfo is null, and takes title and
 * description from the item. It then sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78129$16 implements TrackInfoRetriever.InfoCallback {

	final Radio78129 radio;
	final AudioItem item;

	Radio78129$16(final Radio78129 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio78129.access$5300(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) 
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio78129.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio78129.access$5500(radio);
		radio.showDialog(2);
	}
}
