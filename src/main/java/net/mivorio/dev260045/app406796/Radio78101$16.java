/*
 * Fills the Radio78101 track-info fields for one AudioItem when lookup finishes, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from trackInfo, or are empty strings when it is null, and the shoutcast field is
 * always cleared before showingTrackInfo is set.
 */
package net.mivorio.dev260045.app406796;

//anonymous class implements InfoCallback

final class Radio78101$16 implements InfoCallback
{

    final Radio78101 this$0;
    final AudioItem item;

    Radio78101$16(Radio78101 radio, AudioItem item)
    {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Radio78101.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            String s = "";
            this$0.trackInfoArtist = s;
            this$0.trackInfoAlbum = s;
            this$0.trackInfoYear = s;
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio78101.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio78101.access$5500(this$0);
        this$0.showDialog(2);
    }
}
