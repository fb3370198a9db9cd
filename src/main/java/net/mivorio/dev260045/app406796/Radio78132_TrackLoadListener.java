/*
 * Links one StreamInfoTask2 run for an item to Radio78132. onHtml gets the stream uri and a result
 * code on the task's background thread, and taskComplete passes the metadata to
 * showTrackInfoDialog on the main thread.
 */
package net.mivorio.dev260045.app406796;

final class Radio78132_TrackLoadListener implements StreamInfoTask2.LoadListener {
  final AudioItem audioItem;
  final Radio78132 this$0;

  Radio78132_TrackLoadListener(Radio78132 radio78132, AudioItem audioitem)
  {
    this$0 = radio78132;
    audioItem = audioitem;
  }

  @Override
  public final void onHtml(String s, int i)
  {
    // Only codes -3 and -1 keep the message; other codes are ignored.
    if (i == -3 || i == -1)
      this$0.lastBadHtml = s;
  }

  @Override
  public final void taskComplete(StreamMetadata streammetadata)
  {
    this$0.showTrackInfoDialog(audioItem, streammetadata);
  }
}
