package net.mivorio.dev260045.app406796;

final class Radio78132$15 implements StreamMetadataFetcher.LoadListener {
  final AudioItem audioItem;
  final Radio78132 this$0;

  Radio78132$15(Radio78132 radio78132, AudioItem audioitem)
  {
    this$0 = radio78132;
    audioItem = audioitem;
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 keep the message; other codes are ignored.
    if (i == -3 || i == -1)
      this$0.metadataErrorMessage = s;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata streammetadata)
  {
    Radio78132.access$3100(this$0, audioItem, streammetadata);
  }
}
