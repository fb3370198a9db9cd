/*
 * Forwards stream-metadata results for one AudioItem to a Radio78155, which shows them as track
 * info, and keeps the HTML from some failures.
 */
package net.mivorio.dev260045.app406796;

final class TrackLoadListener implements StreamMetadataLoader.LoadListener {
	final Radio78155 radio;
	final AudioItem item;
	
	TrackLoadListener(Radio78155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void onError(final String html, final int errorCode) {
    	// Only these two error codes keep the HTML in lastBadHtml; any other error is ignored.
    	if (errorCode == -3 || errorCode == -1) {
        	radio.lastBadHtml = html;
        }
	}
	   
	@Override
	public final void onMetadata(final StreamMetadata streamMetadata) {
		radio.showTrackInfo(item, streamMetadata);
    }
}
