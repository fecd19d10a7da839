package com.brameto.lagudygtaoffline;

/**
 * Receives the track's info, or null, and shows the track info dialog.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {
    final AudioplayerActivity outer;
    final AudioItem item;
    
    AudioItemTrackInfoListener(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// 3 is the progress dialog, 2 the track info dialog
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and genre blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		// Prepared only after every field is set.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
