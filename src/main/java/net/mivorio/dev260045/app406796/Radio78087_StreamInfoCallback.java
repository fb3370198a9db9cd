/*
 * Listens to a StreamInfoTask2 load tied to one AudioItem. For two result codes, the text from
 * onHtml is kept on the radio as lastBadHtml. The final StreamMetadata goes to showTrackInfo
 * together with the item it was requested for.
 */
package net.mivorio.dev260045.app406796;

/**
 * Passes stream info results for one AudioItem on to the given Radio78087.
 */
final class Radio78087_StreamInfoCallback implements StreamInfoTask2.LoadListener
{
    final Radio78087 radio_;
    final AudioItem item_;

    Radio78087_StreamInfoCallback(final Radio78087 radio, final AudioItem item)
    {
        radio_ = radio;
        item_ = item;
    }

    @Override
    public final void onHtml(final String html, final int responseCode)
    {
        // Only these two response codes store the returned text on the radio; all other codes are
        // ignored.
        if ((responseCode == -3) || (responseCode == -1))
        {
            // keep the text returned with these result codes
            radio_.lastBadHtml = html;
        }
    }

    @Override
    public final void taskComplete(final StreamMetadata metadata)
    {
        radio_.showTrackInfo(item_, metadata);
    }
}
