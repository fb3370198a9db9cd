/*
 * Receives the result of a stream info load for one AudioItem on behalf of a Radio78145: metadata
 * from a successful load goes with the item to showTrackInfo, while errors -1 and -3 keep the
 * message in lastBadHtml.
 */
package net.mivorio.dev260045.app406796;

final class Radio78145$15 implements StreamInfoTask2.LoadListener
{
   final Radio78145 this$0;
   
   final AudioItem val$item;
   
   Radio78145$15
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
   public final void onError(final String msg, final int error)
   {
       // Any other error code is ignored.
       if ((error == -3) || (error == -1))
       {
           this$0.lastBadHtml = msg;
       }
       return;
   }
   
   @Override
   public final void onLoaded(StreamMetadata metadata)
   {
       this$0.showTrackInfo(this.val$item, metadata);
       return;
   }
}
