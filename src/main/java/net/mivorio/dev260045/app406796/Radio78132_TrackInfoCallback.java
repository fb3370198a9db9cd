/*
 * StreamInfoTask calls onTrackInfo on the main thread with the file's tags, or with null when it
 * could not read the file. The method removes dialog 3, drops Radio78132's infoTask and
 * pendingTrackItem, fills the trackInfo fields and shows dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78132_TrackInfoCallback implements InfoCallback {
  final AudioItem audioItem;
  final Radio78132 this$0;

  Radio78132_TrackInfoCallback(Radio78132 radio78132, AudioItem audioitem)
  {
    this$0 = radio78132;
    audioItem = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = audioItem.title;
    // A null TrackInfo blanks artist, album and year, so values left from an earlier track are not
    // shown.
    if (trackinfo != null)
    {
      // Tags the file lacks are null even in a non-null trackinfo.
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The Shoutcast text is always cleared here.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = audioItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
