/*
 * Ties one StreamInfoTask2 load to Radio78099 and the AudioItem it is for, keeping no state beyond
 * these two references.
 */
package net.mivorio.dev260045.app406796;

/**
 * Metadata listener for one item. The result goes to the activity through showTrackInfo.
 */
final class Radio78099_MetadataCallback implements StreamInfoTask2.LoadListener {
    final Radio78099 this$0;
    final AudioItem val$item;

    Radio78099_MetadataCallback(Radio78099 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onHtml(String result, int status) {
        // For status -3 or -1, the raw result text is kept in lastBadHtml.
        if (status == -3 || status == -1) {
            // Each matching call overwrites lastBadHtml, so the radio keeps only the most recent
            // such text.
            this$0.lastBadHtml = result;
        }
    }

    @Override
    public final void taskComplete(StreamMetadata metadata) {
        this$0.showTrackInfo(val$item, metadata);
    }
}
