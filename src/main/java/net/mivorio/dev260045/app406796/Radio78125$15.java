/*
 * Listener for loading stream info for an AudioItem on a Radio78125. Loaded metadata is passed to
 * Radio78125.access$3100, and html from error types -3 or -1 is kept in radio.lastBadHtml.
 */
package net.mivorio.dev260045.app406796;

final class Radio78125$15 implements StreamInfoTask2.LoadListener {
    final Radio78125 radio;
    final AudioItem $audioItem;

    Radio78125$15(Radio78125 radio, AudioItem audioItem) {
        this.radio = radio;
        this.$audioItem = audioItem;
    }

    @Override
    public final void onError(final String html, final int errorType) {
        if (errorType == -3
                || errorType == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(final StreamMetadata metadata) {
        Radio78125.access$3100(radio, $audioItem, metadata);
    }
}
