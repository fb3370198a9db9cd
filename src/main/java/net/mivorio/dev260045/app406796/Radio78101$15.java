/*
 * Receives stream-info results for one AudioItem on behalf of a Radio78101. The text of status
 * codes -3 and -1 is stored in lastHtml, and each metadata result is passed with the item to
 * Radio78101.access$3100.
 */
package net.mivorio.dev260045.app406796;

//anonymous class implements StreamInfoTask2.LoadListener

final class Radio78101$15 implements StreamInfoTask2.LoadListener
{

    final Radio78101 this$0;
    final AudioItem item;

    Radio78101$15(Radio78101 radio, AudioItem item)
    {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastHtml = s;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata)
    {
        Radio78101.access$3100(this$0, item, streamMetadata);
    }
}
