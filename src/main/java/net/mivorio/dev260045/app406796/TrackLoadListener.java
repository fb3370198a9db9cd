/*
 * Passes stream metadata for an AudioItem to the radio activity when loading succeeds; on failure
 * it keeps the returned text in lastBadHtml for reason codes -3 and -1.
 */
package net.mivorio.dev260045.app406796;

final class TrackLoadListener implements StreamMetadataLoader.LoadListener {
    final Radio247980 radio;
    final AudioItem item;

    TrackLoadListener(Radio247980 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata md) {
        radio.showTrackInfo(item, md);
    }

    @Override
    public final void onFailed(String result, int reason) {
        // Any other failure code is ignored and leaves lastBadHtml unchanged.
        if (reason == -3
                || reason == -1)
            radio.lastBadHtml = result;
    }
}
