/*
 * Listens for a stream-info load tied to one AudioItem and passes loaded metadata with that item
 * to showTrackInfo. For error codes -3 or -1 it keeps the error string in lastBadHtml and ignores
 * every other code.
 */
package net.mivorio.dev260045.app406796;

final class Radio78138$15
	implements StreamInfoTask2.LoadListener
{
	final Radio78138 outer;
	final AudioItem item;

	Radio78138$15(Radio78138 radio, AudioItem audioitem)
	{
	  super();
	  outer = radio;item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata streammetadata)
	{
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onLoadError(String s, int i)
	{
		if(-3 == i || -1 == i)
			outer.lastBadHtml = s;
	}
}
