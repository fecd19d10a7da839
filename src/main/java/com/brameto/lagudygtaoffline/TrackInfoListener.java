package com.brameto.lagudygtaoffline;

/**
 * Gets the tag info of a track; info is null when there is none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
