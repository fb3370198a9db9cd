/*
 * Listener that passes loaded stream metadata with its item to Radio78141.showStationInfo; on a
 * load error it stores the returned HTML in lastBadHtml, but only for codes -3 and -1.
 */
package net.mivorio.dev260045.app406796;

final class StationLoadListener implements StreamMetadataLoader.LoadListener {
    final Radio78141 radio;
    final AudioItem item;

    StationLoadListener(Radio78141 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(StreamMetadata metadata) {
        radio.showStationInfo(this.item, metadata);
    }

    @Override
    public void onLoadError(String html, int code) {
        if (code == -3 || code == -1)
            radio.lastBadHtml = html;
    }
}
