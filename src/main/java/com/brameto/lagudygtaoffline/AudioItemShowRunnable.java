package com.brameto.lagudygtaoffline;

/**
 * Shows the track info dialog with only the audio item's own details.
 */
final class AudioItemShowRunnable implements Runnable {
	final Audio594828 outer;
	final AudioItem item;
	
	AudioItemShowRunnable(Audio594828 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
public final void run() {
		outer.removeDialog(Audio594828.DIALOG_GETTING_TRACK_INFO);
		outer.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled. Artist, album, year and
		// stream info are always blank.
		outer.resetDialogState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio594828.DIALOG_TRACK_INFO);
	}
}
