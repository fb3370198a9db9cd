/*
 * Listens for the stream-info load of one AudioItem and, on success, passes the metadata to the
 * player's showTrackInfo.
 */
package net.mivorio.dev260045.app406796;

final class Radio78094$15 implements StreamInfoTask2.LoadListener
{
	final Radio78094 player;
	final AudioItem audioItem;

	Radio78094$15(Radio78094 player, AudioItem audioItem)
	{
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoadError(String html, int errorType)
	{
		// Only error types -3 and -1 keep the returned HTML in lastBadHtml; every other error is
		// ignored.
		if ((errorType == -3) || (errorType == -1))
        {
            this.player.lastBadHtml = html;
        }
	}

	@Override
	public final void onLoaded(StreamMetadata streamMetadata)
	{
		this.player.showTrackInfo(this.audioItem, streamMetadata);
	}
}
