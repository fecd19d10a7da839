package com.brameto.lagudygtaoffline;

/**
 * Receives the track's info, or null, and shows the track info dialog.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {
    final Audio594828 outer;
    final AudioItem item;
    
    AudioItemTrackInfoListener(Audio594828 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio594828.DIALOG_GETTING_TRACK_INFO);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		// Prepared only after every field is set.
		outer.resetDialogState();
		outer.showDialog(Audio594828.DIALOG_TRACK_INFO);
	}
}
