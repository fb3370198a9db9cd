package net.mivorio.dev260045.app406796;

final class Radio78132$17 implements Runnable {
  final AudioItem audioItem;
  final Radio78132 this$0;

  Radio78132$17(Radio78132 radio78132, AudioItem audioitem)
  {
    this$0 = radio78132;
    audioItem = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio78132.access$5300(this$0);
    Radio78132.access$5500(this$0);
    // Sets the same fields as a null TrackInfo in the callback, but access$5500 runs before they
    // are set rather than after.
    this$0.trackInfoTitle = audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = audioItem.description;
    Radio78132.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
