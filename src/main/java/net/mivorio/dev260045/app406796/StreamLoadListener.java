/*
 * Passes the result of a StreamInfoTask2 load for one item back to the radio. Loaded metadata goes
 * to onStreamMetadataLoaded with that item, and on status -3 or -1 the returned HTML is kept in
 * lastBadHtml; other error statuses are ignored.
 */
package net.mivorio.dev260045.app406796;

final class StreamLoadListener implements StreamInfoTask2.LoadListener {

    final Radio247978 radio;
    final AudioItem item;
    
    StreamLoadListener(Radio247978 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(String html, int status) {
        if (status == -3 || status == -1)
            radio.lastBadHtml = html;
    }
    
    @Override
    public final void onLoaded(StreamMetadata metadata) {
        radio.onStreamMetadataLoaded(item, metadata);
    }
}
