package com.brameto.lagudygtaoffline;

/**
 * Shows the track info dialog with only the audio item's own details.
 */
final class AudioItemShowRunnable implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioItemShowRunnable(AudioplayerActivity outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
public final void run() {
		// 3 is the progress dialog, 2 the track info dialog
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled. Artist, album, genre and
		// comment are always blank.
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
