package net.mivorio.dev260045.app406796;

/**
 * Metadata listener for one item. The result goes to the activity through access$3100.
 */
final class Radio78099$15 implements StreamMetadataLoader.LoadListener {
    final Radio78099 this$0;
    final AudioItem val$item;

    Radio78099$15(Radio78099 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onStatusUpdate(String result, int status) {
        // For status -3 or -1, the raw result text is kept in lastBadHtml.
        if (status == -3 || status == -1) {
            this$0.lastBadHtml = result;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        Radio78099.access$3100(this$0, val$item, metadata);
    }
}
