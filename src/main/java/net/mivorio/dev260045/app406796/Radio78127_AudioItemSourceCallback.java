/*
 * Passes one StreamInfoTask2 run for an item on to Radio78127. Failure reports reach lastHtml, and
 * the final metadata reaches showTrackInfo.
 */
package net.mivorio.dev260045.app406796;

// Listens for changes to metadata and HTML
final class Radio78127_AudioItemSourceCallback implements StreamInfoTask2.LoadListener {
    private final Radio78127 outer;
    private final AudioItem item;

    Radio78127_AudioItemSourceCallback(Radio78127 radio78127, AudioItem item) {
        outer = radio78127;
        this.item = item;
    }

    /**
     * Keeps the HTML only for status codes -3 and -1; any other code leaves the previous lastHtml
     * in place.
     */
    @Override
    public final void onHtml(String html, int status) {
        if (status == -3 || status == -1) {
            // StreamInfoTask2 passes the stream uri as this string, and it calls onHtml from its
            // background thread.
            outer.lastHtml = html;
        }
    }

    @Override
    public final void taskComplete(StreamMetadata metadata) {
        // Runs on the main thread, after any onHtml call for the same run.
        outer.showTrackInfo(item, metadata);
    }
}
