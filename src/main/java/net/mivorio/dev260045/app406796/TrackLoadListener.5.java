/*
 * Passes stream-load events on to the owner: onStatus keeps the html only for status -3 or -1 and
 * ignores every other status, and onLoaded hands the item and its metadata to showTrackInfo.
 */
package net.mivorio.dev260045.app406796;

final class TrackLoadListener implements StreamInfoTask2.LoadListener {
    final Radio78152 owner;
    final AudioItem item;

    TrackLoadListener(Radio78152 o, AudioItem audioItem) {
        owner = o;
        item = audioItem;
    }

    @Override
    public final void onStatus(String html, int status) {
        if (status == -3 || status == -1) {
            owner.lastHtml = html;
        }
    }

    @Override
    public final void onLoaded(StreamMetadata m) {
        owner.showTrackInfo(item, m);
    }
}
