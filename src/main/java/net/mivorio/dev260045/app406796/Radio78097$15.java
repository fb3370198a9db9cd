/*
 * Receives a stream-info request's outcome for one audio item: on success it opens the activity's
 * track info dialog with the returned metadata, and on error codes -3 or -1 it keeps the response
 * body on the activity.
 */
package net.mivorio.dev260045.app406796;

final class Radio78097$15 implements StreamInfoTask2.LoadListener {
	final Radio78097 radio;
	final AudioItem item;
	
	Radio78097$15(Radio78097 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String responseBody, int statusCode) {
		if(statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = responseBody;
		}
	}
	
	@Override
	public final void onLoaded(StreamMetadata metadata) {
		radio.showTrackInfoDialog(item, metadata);
	}
}
