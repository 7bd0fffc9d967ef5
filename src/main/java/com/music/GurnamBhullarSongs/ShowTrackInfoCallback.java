/*
 * Fills the parent's track-info fields from the tag and, when present, from the looked-up
 * TrackInfo, then removes dialog 3 and shows dialog 2.
 */
package com.music.GurnamBhullarSongs;

/**
 * ShowTrackInfoCallback is a listener used to display metadata 
 * info for an audio track.
 * 
 *
 */
final class ShowTrackInfoCallback implements TrackInfoListener {
    final Audio552486 parent;
    final AudioItem tag;

    ShowTrackInfoCallback(Audio552486 parent, AudioItem tag) {
        this.parent = parent;
        this.tag = tag;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        parent.removeDialog(3);
        Audio552486.resetTrackInfo(parent);

        // These fields are assigned after resetTrackInfo, so whatever it sets is overwritten by
        // the values below.
        parent.trackInfoTitle = tag.title;

        // With no TrackInfo, artist, album and year become empty strings, and dialog 2 still opens
        // with the title and description.
        if (null != trackInfo) {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        } else {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = tag.description;

        Audio552486.applyTrackInfoState(parent);

        parent.trackInfoLoaded = true;
        Audio552486.prepareTrackInfoDialog(parent);

        parent.showDialog(2);
    }
}
