/*
 * Shows dialog 2 for an AudioItem without looked-up details. It removes dialog 3, takes title and
 * description from the item, and blanks artist, album, year and shoutcast. Unlike Radio78101$16,
 * it calls access$5500 before filling the fields.
 */
package net.mivorio.dev260045.app406796;

//anonymous class implements Runnable

final class Radio78101$17 implements Runnable
{

    final Radio78101 this$0;
    final AudioItem item;

    Radio78101$17(Radio78101 radio, AudioItem item)
    {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio78101.access$5300(this$0);
        Radio78101.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        String s = "";
        this$0.trackInfoAlbum = s;
        this$0.trackInfoYear = s;
        this$0.trackInfoShoutcast = s;
        this$0.trackInfoDescription = item.description;
        Radio78101.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
