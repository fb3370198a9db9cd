/*
 * Passes stream metadata for an AudioItem to the owner's showTrackInfo, and on failure keeps the
 * returned HTML for some error categories.
 */
package net.mivorio.dev260045.app406796;

//StreamInfoTask2.LoadListener that displays track info
final class TrackLoadListener implements StreamInfoTask2.LoadListener {
    final Radio78148 owner;
    final AudioItem item;
    
    TrackLoadListener(Radio78148 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata m) {
        owner.showTrackInfo(item, m);
    }

    @Override
    public final void onLoadFailed(final String html, final int errorCategory) {
        // Only categories -3 and -1 store the HTML in lastBadHtml; any other failure leaves it
        // unchanged.
        if (errorCategory == -3 || errorCategory == -1) {
            owner.lastBadHtml = html;
        }
    }
}
