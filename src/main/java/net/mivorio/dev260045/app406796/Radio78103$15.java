/*
 * Handles a StreamInfoTask2 load for one AudioItem: on success it passes the metadata to
 * Radio78103.showTrackInfo.
 */
package net.mivorio.dev260045.app406796;

final class Radio78103$15 implements StreamInfoTask2.LoadListener {
    final Radio78103 radio;
    final AudioItem item;

    Radio78103$15(Radio78103 front, AudioItem audioitem) {
        radio = front;
        item = audioitem;
    }

    @Override
    public final void onLoadError(String description, int response) {
        // Only codes -3 and -1 keep the description, in radio.lastBadHtml; other errors are
        // ignored.
        if (response == -3 || response == -1) {
            radio.lastBadHtml = description;
        }
    }

    @Override
    public final void onLoadSuccess(StreamMetadata meta) {
        Radio78103.showTrackInfo(radio, item, meta);
    }
}
