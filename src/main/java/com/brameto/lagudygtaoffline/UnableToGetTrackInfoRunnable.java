/*
 * Closes the getting-track-info dialog on the Audio594828 instance and shows a long toast saying
 * the track info could not be fetched.
 */
package com.brameto.lagudygtaoffline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio594828 outer;
	
	UnableToGetTrackInfoRunnable(Audio594828 outer)
	{
		this.outer = outer;
	}

	@Override
public final void run() {
		outer.removeDialog(Audio594828.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
