/*
 * Forwards loaded stream metadata and its audio item to the activity's showTrackInfo. On failure,
 * it only records the URL for the two error codes checked below.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoLoadListener implements StreamInfoTask2.LoadListener
{
	final Radio78143 activity;
	
	final AudioItem audioItem;
	
	TrackInfoLoadListener(Radio78143 radio78143, AudioItem audioItem)
	{
		activity = radio78143;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		activity.showTrackInfo(audioItem, metadata);
	}
	
	@Override
	public final void onLoadError(String url, int errorCode)
	{
		// remember the url that failed with one of these error codes
		if (errorCode == -3 || errorCode == -1) {
			// Any other error code leaves the activity unchanged, and neither branch closes a
			// dialog or shows a message.
			activity.lastBadHtml = url;
		}
	}
}
