/*
 * Shows dialog 2 for one item without looked-up tags, after removing dialog 3 and dropping
 * Radio78132's infoTask and pendingTrackItem. Title and description come from the item, and every
 * other field is blank.
 */
package net.mivorio.dev260045.app406796;

final class Radio78132_TrackInfoErrorRunnable implements Runnable {
  final AudioItem audioItem;
  final Radio78132 this$0;

  Radio78132_TrackInfoErrorRunnable(Radio78132 radio78132, AudioItem audioitem)
  {
    this$0 = radio78132;
    audioItem = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.pendingTrackItem = null;
    // Sets the same fields as a null TrackInfo in the callback.
    this$0.trackInfoTitle = audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = audioItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
