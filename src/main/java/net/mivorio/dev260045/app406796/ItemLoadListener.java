package net.mivorio.dev260045.app406796;

/**
 * Passes stream info results for an audio item on to Radio78090.
 */
final class ItemLoadListener implements
        StreamInfoTask2.LoadListener {

    final Radio78090 owner;
    final AudioItem item;

    ItemLoadListener(Radio78090 p_outer, AudioItem item) {
        this.owner = p_outer;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metaData) {
        Radio78090.showTrackInfoDialog(owner, item, metaData);
    }

    @Override
    public final void onLoadFinished(String html, int result) {
        // Remember the HTML of a failed result
        if (result == -3 || result == -1) {
            // Only results -3 and -1 keep their HTML. Any other result leaves lastBadHtml
            // unchanged.
            owner.lastBadHtml = html;
        }
    }
}
