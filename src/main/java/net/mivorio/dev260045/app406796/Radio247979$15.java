/*
 * Listens to a StreamInfoTask2 load for one AudioItem: a successful load hands the item and its
 * metadata to the owner's showTrackInfo, and on error the text is kept in lastBadHtml only for
 * codes -3 and -1.
 */
package net.mivorio.dev260045.app406796;

final class Radio247979$15 implements StreamInfoTask2.LoadListener {
    final Radio247979 owner;
    final AudioItem item;

    Radio247979$15(Radio247979 paramRadio247979, AudioItem paramAudioItem) {
        owner = paramRadio247979;
        item = paramAudioItem;
    }

    @Override
    public final void onLoadError(String paramString, int paramInt) {
        if ((paramInt != -3) && (paramInt != -1)) return;
        owner.lastBadHtml = paramString;
    }

	@Override
    public final void onLoaded(StreamMetadata output) {
		this.owner.showTrackInfo(this.item, output);
	}

}
