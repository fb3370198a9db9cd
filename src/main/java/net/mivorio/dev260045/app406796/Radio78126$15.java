package net.mivorio.dev260045.app406796;

final class Radio78126$15
implements StreamInfoTask.LoadListener {
    final Radio78126 radio;
    final AudioItem item;

    Radio78126$15(Radio78126 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResultCode(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        Radio78126.access$3100(this.radio, this.item, metadata);
    }
}
