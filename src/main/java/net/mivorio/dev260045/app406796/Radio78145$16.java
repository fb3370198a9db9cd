/*
 * Callback that fills Radio78145's track-info fields when info for one AudioItem is ready,
 * removing dialog 3 and then showing dialog 2. Title and description always come from the item,
 * while artist, album and year come from trackInfo, or are blanked when it is null. The Shoutcast
 * field is always cleared, and the dialog is prepared only after all the fields are set.
 */
package net.mivorio.dev260045.app406796;

final class Radio78145$16 implements InfoCallback
{
   final Radio78145 this$0;
   
   final AudioItem val$item;
   
   Radio78145$16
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
   public final void onInfoReady(TrackInfo trackInfo)
   {
       this$0.removeDialog(3);
       this$0.resetTrackInfo();
       this$0.trackInfoTitle = this.val$item.title;
       if (trackInfo != null)
       {
           this$0.trackInfoArtist = trackInfo.artist;
           this$0.trackInfoAlbum = trackInfo.album;
           this$0.trackInfoYear = trackInfo.year;
       }
       else
       {
           this$0.trackInfoArtist = "";
           this$0.trackInfoAlbum = "";
           this$0.trackInfoYear = "";
       }
       this$0.trackInfoShoutcast = "";
       this$0.trackInfoDescription = this.val$item.description;
       this$0.refreshTrackInfo();
       this$0.showingTrackInfo = true;
       this$0.prepareTrackInfoDialog();
       this$0.showDialog(2);
       return;
   }
}
