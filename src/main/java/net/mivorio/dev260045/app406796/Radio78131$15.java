/*
 * Listener for a stream-info lookup on one audio item. Status codes -3 and -1 store their text in
 * lastBadHtml on the Radio78131 instance, and a loaded StreamMetadata goes with the item to
 * showTrackInfo.
 */
package net.mivorio.dev260045.app406796;

final class Radio78131$15
		implements net.mivorio.dev260045.app406796.StreamInfoTask2.LoadListener {

	final Radio78131						this$0;
	final net.mivorio.dev260045.app406796.AudioItem			val$item;

	Radio78131$15(Radio78131 radio, net.mivorio.dev260045.app406796.AudioItem audioitem) {
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void onStatusUpdate(String s, int i) {
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}

	@Override
	public final void onResultLoaded(net.mivorio.dev260045.app406796.StreamMetadata streammetadata) {
		this$0.showTrackInfo(val$item, streammetadata);
	}
}
