/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and Shoutcast cleared. List state is saved right after clearing, before the new
 * fields are filled.
 */
package net.mivorio.dev260045.app406796;

final class Radio247977$17
		implements Runnable
{
	final Radio247977 radio;
	final AudioItem item;

	Radio247977$17(Radio247977 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.saveListState();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
