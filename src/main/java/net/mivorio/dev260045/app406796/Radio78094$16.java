/*
 * Once track info for an AudioItem arrives, fills the player's track-info fields and replaces
 * dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78094$16 implements InfoCallback
{
	final Radio78094 player;
	final AudioItem audioItem;

	Radio78094$16(Radio78094 player, AudioItem audioItem)
	{
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
        this.player.removeDialog(3);
        player.resetTrackInfo();
        this.player.trackInfoTitle = this.audioItem.title;
        // A null info still shows the dialog, with artist, album and year left blank. The title
        // and description always come from the AudioItem.
        if (info != null)
        {
            this.player.trackInfoArtist = info.artist;
            this.player.trackInfoAlbum = info.album;
			this.player.trackInfoYear = info.year;
        }
        else
        {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
			this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.audioItem.description;
        // The views are updated and the dialog prepared after all fields are set and before
        // showDialog(2).
        this.player.updateTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
	}
}
