/*
 * A track-info callback for one item. It removes dialog 3, fills the owner's track-info fields and
 * shows dialog 2. Title and description always come from the item, while artist, album and year
 * come from trackinfo, or become empty strings when it is null. The shoutcast field is always
 * blanked.
 */
package net.mivorio.dev260045.app406796;

final class Radio78154$16 implements InfoCallback
{
    final Radio78154 owner;
    final AudioItem item;

    Radio78154$16(Radio78154 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio78154.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio78154.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio78154.access$5500(owner);
        owner.showDialog(2);
    }
}
