/*
 * A stream-info listener for one item. Statuses -3 and -1 store their text in the owner's
 * lastBadHtml, and loaded metadata is handed back with the item through access$3100.
 */
package net.mivorio.dev260045.app406796;

final class Radio78154$15 implements StreamInfoTask2.LoadListener
{
    final Radio78154 owner;
    final AudioItem item;

    Radio78154$15(Radio78154 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata)
    {
        Radio78154.access$3100(owner, item, streammetadata);
    }
}
