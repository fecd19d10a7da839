package com.brameto.lagudygtaoffline;

/**
 * Download listener for one track. Results go to showTrackInfo, and only statuses -3 and -1 record
 * their URL in lastBadHtml.
 */
final class Audio594828$16 implements TrackDownloader.DownloadListener
{
   final Audio594828 outer;
   final AudioItem item;
   
   Audio594828$16(final Audio594828 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(final DownloadResult downloadResult)
   {
      outer.showTrackInfo(item, downloadResult);
   }

   @Override
   public final void onStatus(final String downloadUrl, final int responseStatus)
   {
      // Remember the URL for these two statuses:
      if ((responseStatus == -3) || (responseStatus == -1))
      {
         outer.lastBadHtml = downloadUrl; // Stash 
      }
   }
};
