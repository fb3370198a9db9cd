/*
 * Passes loaded stream metadata for one audio item to the outer activity's showTrackInfo, and on
 * some error codes stores the returned html there.
 */
package net.mivorio.dev260045.app406796;

/** Anonymous inner class
 * that receives the stream metadata of an audio item.
 */
final class Radio78092$15 implements StreamMetadataLoader.LoadListener {
    final Radio78092 this$0;
    final AudioItem val$item;

    Radio78092$15(Radio78092 radio78092, AudioItem audioitem) {
        this.this$0 = radio78092;
        this.val$item = audioitem;
    }

    @Override
    public final void onError(String html, int error) {
        // Only codes -3 and -1 keep the html in lastBadHtml; any other code is ignored.
        if (error == -3 || error == -1) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Radio78092.showTrackInfo(this.this$0, this.val$item, metadata);
    }
}
