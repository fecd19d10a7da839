package com.brameto.lagudygtaoffline;

/**
 * Shows the track-info dialog with only the item's own title and description. Artist, album and
 * year are left empty.
 */
final class Audio594828$18 implements Runnable
{
   final Audio594828 outer;
   final AudioItem item;
   
   Audio594828$18(final Audio594828 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3); // Always remove this dialog
      outer.clearTrackInfo();
      outer.resetDialogState();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      // No shoutcast info here:
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.refreshTrackInfo();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
};
