package com.music.GurnamBhullarSongs;

/**
 * ShowTrackInfoTask is a custom Runnable callback used to display metadata 
 * info for an audio track without track details.
 * 
 *
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio552486 	parent;
	final AudioItem		tag;

	ShowTrackInfoTask(Audio552486 parent, AudioItem tag) {
		this.parent = parent;
		this.tag = tag;
	}

	@Override
	public void run() {
		parent.removeDialog(3);
		Audio552486.resetTrackInfo(parent);
		Audio552486.prepareTrackInfoDialog(parent);

		parent.trackInfoTitle = tag.title;

		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = tag.description;

		Audio552486.applyTrackInfoState(parent);

		parent.trackInfoLoaded = true;
		parent.showDialog(2);
	}
}
