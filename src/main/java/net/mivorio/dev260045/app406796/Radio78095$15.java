/*
 * A load listener bound to a Radio78095 and one AudioItem. On an audio error with code -3 or -1,
 * it records the message in lastBadHtml and ignores other codes. A ready stream's metadata is
 * forwarded, together with the item, through access$3100.
 */
package net.mivorio.dev260045.app406796;

final class Radio78095$15 implements StreamInfoTask2.LoadListener {
    final Radio78095 radio;
    final AudioItem item;

    Radio78095$15(Radio78095 radiostation, AudioItem audioitem)
    {
        super();
        this.radio = radiostation;
        this.item = audioitem;
    }

    @Override
    public final void onAudioError(String s, int j)
    {
		if (j == -3 || j == -1) {
			radio.lastBadHtml = s;
		}
    }

    @Override
    public final void onStreamReady(StreamMetadata streammetadata)
    {
        Radio78095.access$3100(radio, item, streammetadata);
    }
}
