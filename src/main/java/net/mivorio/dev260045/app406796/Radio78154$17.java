/*
 * A Runnable that removes dialog 3 and shows dialog 2 for one item using only its title and
 * description, blanking artist, album, year and shoutcast. Unlike Radio78154$16, it calls
 * access$5500 before it sets the fields.
 */
package net.mivorio.dev260045.app406796;

final class Radio78154$17 implements Runnable
{
    final Radio78154 owner;
    final AudioItem item;

    Radio78154$17(Radio78154 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio78154.access$5300(owner);
        Radio78154.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio78154.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
