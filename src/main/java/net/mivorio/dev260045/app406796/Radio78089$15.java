/*
 * Forwards a successful track load for one AudioItem to the radio's showTrackInfo; on failure it
 * only records the error string in lastBadHtml for codes -1 and -3 and ignores every other code.
 */
package net.mivorio.dev260045.app406796;

final class Radio78089TrackLoadListener implements TrackLoader.Listener
{
	final Radio78089 radio;
	final AudioItem item;

	Radio78089TrackLoadListener(Radio78089 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoadSuccess(final Track track)
	{
		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onLoadError(final String string, final int error)
	{
		// Keep the returned markup for these two error codes.
		if(error == -3 || error == -1)
		{
			radio.lastBadHtml = string;
		}
	}
}
