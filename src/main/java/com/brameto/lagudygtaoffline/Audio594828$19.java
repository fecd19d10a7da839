package com.brameto.lagudygtaoffline;

import android.widget.Toast;

final class Audio594828$19 implements Runnable
{
   final Audio594828 outer;
   
   Audio594828$19(final Audio594828 outer)
   {
      this.outer = outer;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is closed before the failure toast is shown.
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
};
