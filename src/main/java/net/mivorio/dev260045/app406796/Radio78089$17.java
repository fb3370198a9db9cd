/*
 * Shows the track-info dialog for one AudioItem with only its title and description and every
 * other field blank; unlike the metadata callback, it calls prepareTrackInfoDialog before the
 * fields are assigned.
 */
package net.mivorio.dev260045.app406796;

final class Radio78089ShowInfoRunnable implements Runnable
{
	final Radio78089 radio;
	final AudioItem item;

	Radio78089ShowInfoRunnable(Radio78089 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
