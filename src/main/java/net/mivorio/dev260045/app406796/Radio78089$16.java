/*
 * Fills the radio's track-info fields from one AudioItem plus optional metadata, then swaps dialog
 * 3 for dialog 2. The fields are cleared first and assigned before refreshTrackInfo and
 * prepareTrackInfoDialog run.
 */
package net.mivorio.dev260045.app406796;

final class Radio78089InfoCallback implements TrackMetadataCallback
{
	final Radio78089 radio;
	final AudioItem item;

	Radio78089InfoCallback(Radio78089 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackMetadata info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings.
		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
