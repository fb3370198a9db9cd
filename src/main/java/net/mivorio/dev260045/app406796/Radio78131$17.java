/*
 * Runnable that shows dialog 2 for an item using only its title and description, with artist,
 * album, year and the shoutcast field cleared instead of filled from a lookup.
 */
package net.mivorio.dev260045.app406796;

final class Radio78131$17 implements Runnable
{

	final Radio78131 this$0;
	final net.mivorio.dev260045.app406796.AudioItem val$item;

	Radio78131$17(Radio78131 radio, net.mivorio.dev260045.app406796.AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLoad();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Here the panel is updated before refreshTrackInfo, the reverse of the InfoCallback path.
		this$0.updateTrackInfoPanel();
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
