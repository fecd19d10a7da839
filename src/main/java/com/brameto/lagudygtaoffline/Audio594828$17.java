package com.brameto.lagudygtaoffline;

/**
 * A listener for getting notified when the track info has finished being got.
 */
final class Audio594828$17 implements TrackInfoListener
{
   final Audio594828 outer;
   final AudioItem item;
   
   Audio594828$17(final Audio594828 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info)
   {
      outer.removeDialog(3); // Always remove this dialog
      outer.clearTrackInfo();
      outer.trackInfoTitle = item.title;
      // A null info still opens the dialog, with empty artist, album and year instead of values
      // left from an earlier track.
      if (info != null)
      {
         outer.trackInfoArtist = info.artist;
         outer.trackInfoAlbum = info.album;
         outer.trackInfoYear = info.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      // No shoutcast info here:
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // The fields are all set and refreshed before showingTrackInfo is raised and dialog 2 opens.
      outer.refreshTrackInfo();
      outer.showingTrackInfo = true;
      outer.resetDialogState();
      outer.showDialog(2);
   }
};
