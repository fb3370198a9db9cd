/*
 * Fills the radio's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description come from the item, while artist, album and year come from info or are
 * blanked when info is null. The Shoutcast field is always cleared, and list state is saved before
 * the dialog opens.
 */
package net.mivorio.dev260045.app406796;

final class Radio247977$16
		implements InfoCallback
{
	final Radio247977 radio;
	final AudioItem item;

	Radio247977$16(Radio247977 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.saveListState();
		radio.showDialog(2);
	}

}
