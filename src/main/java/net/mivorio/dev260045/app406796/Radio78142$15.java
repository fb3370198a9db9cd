/*
 * Listener for one stream metadata request: on success it asks the activity to show track info for
 * the given item, and on error it records the message in the activity's lastHtmlError for the two
 * codes checked, leaving other errors unrecorded.
 */
package net.mivorio.dev260045.app406796;

final class Radio78142$15 implements StreamMetadataLoader.LoadListener {

    Radio78142$15(Radio78142 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only these codes keep their message
        if (code == -3 || code == -1) {
            activity.lastHtmlError = message;
        }
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    final Radio78142 activity;
    final AudioItem item;
}
