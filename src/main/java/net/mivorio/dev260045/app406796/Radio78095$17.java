/*
 * Shows dialog 2 for an AudioItem without looked-up track data. After removing dialog 3, it takes
 * the title and description from the item and clears artist, album, year and shoutcast. Unlike
 * Radio78095$16, it calls access$5500 before the fields are filled.
 */
package net.mivorio.dev260045.app406796;

final class Radio78095$17 implements Runnable {

	final Radio78095 radio;
	final AudioItem item;

	Radio78095$17(Radio78095 radiostation, AudioItem audioitem)
	{
		super();
		this.radio = radiostation;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio78095.access$5300(radio);
		Radio78095.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio78095.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
