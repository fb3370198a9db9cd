/*
 * Listens to a stream-info lookup for one item. When the status is -3 or -1, it keeps the returned
 * HTML in the radio's lastBadHtml; a loaded result goes to showTrackInfo for the item.
 */
package net.mivorio.dev260045.app406796;

final class Radio247977$15
		implements StreamInfoTask2.LoadListener
{
	final Radio247977 radio;
	final AudioItem item;

	Radio247977$15(Radio247977 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(String html, int status)
	{
		if (status == -3 || status == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onLoaded(StreamMetadata result)
	{
		radio.showTrackInfo(item, result);
	}

}
