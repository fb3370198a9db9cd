/*
 * Listens to a StreamInfoTask2 load bound to one AudioItem. The finished StreamMetadata goes with
 * that item to showTrackInfoDialog. Text reported for two result codes is kept on the radio as
 * lastBadHtml, and a later call overwrites an earlier one.
 */
package net.mivorio.dev260045.app406796;

final class Radio78098_TrackLoadListener implements StreamInfoTask2.LoadListener {

    final Radio78098 radio;

    final AudioItem item;

    Radio78098_TrackLoadListener(Radio78098 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void taskComplete(StreamMetadata streamMetadata) {
        radio.showTrackInfoDialog(item, streamMetadata);
    }

    @Override
    public final void onHtml(String message, int statusCode) {
        // Codes -3 and -1 both keep the message in lastBadHtml; any other status code is ignored.
        if (statusCode == -3) {
            radio.lastBadHtml = message;
        } else if (statusCode == -1) {
            radio.lastBadHtml = message;
        }
    }
}
