/*
 * Runnable that shows dialog 2 for one AudioItem after removing dialog 3. It fills in only the
 * item's title and description and blanks artist, album, year and Shoutcast. Unlike Radio78145$16,
 * it calls prepareTrackInfoDialog before it assigns the fields.
 */
package net.mivorio.dev260045.app406796;

final class Radio78145$17 implements Runnable
{
   final Radio78145 this$0;
   
   final AudioItem val$item;
   
   Radio78145$17
   (
       final Radio78145 this$0, 
       AudioItem val$item
   )
   {
       super();
       this.this$0 = this$0;
       this.val$item = val$item;
   }
   
   @Override
   public final void run()
   {
       this$0.removeDialog(3);
       this$0.resetTrackInfo();
       this$0.prepareTrackInfoDialog();
       this$0.trackInfoTitle = this.val$item.title;
       this$0.trackInfoArtist = "";
       this$0.trackInfoAlbum = "";
       this$0.trackInfoYear = "";
       this$0.trackInfoShoutcast = "";
       this$0.trackInfoDescription = this.val$item.description;
       this$0.refreshTrackInfo();
       this$0.showingTrackInfo = true;
       this$0.showDialog(2);
       return;
   }
}
