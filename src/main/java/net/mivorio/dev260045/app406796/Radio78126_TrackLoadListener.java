/*
 * Links one StreamInfoTask2 run for an item to the station. onHtml is called from the task's
 * background thread with the stream uri and a result code. taskComplete gets the metadata, or
 * StreamMetadata.empty(), on the main thread and passes it on.
 */
package net.mivorio.dev260045.app406796;

final class Radio78126_TrackLoadListener
implements StreamInfoTask2.LoadListener {
    final Radio78126 radio;
    final AudioItem item;

    Radio78126_TrackLoadListener(Radio78126 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onHtml(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void taskComplete(StreamMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }
}
