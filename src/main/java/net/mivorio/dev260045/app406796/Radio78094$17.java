/*
 * Shows the track-info dialog 2 for an AudioItem with only its title and description, removing
 * dialog 3 first.
 */
package net.mivorio.dev260045.app406796;

final class Radio78094$17 implements Runnable
{
	final Radio78094 player;
	final AudioItem audioItem;

	Radio78094$17(Radio78094 player, AudioItem audioItem)
	{
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		this.player.resetTrackInfo();
		// Here the dialog is prepared before the fields are set, and updateTrackInfoViews then
		// fills the views.
		this.player.prepareTrackInfoDialog();
		this.player.trackInfoTitle = this.audioItem.title;
		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoYear = "";
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.audioItem.description;
		this.player.updateTrackInfoViews();
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
