package com.music.GurnamBhullarSongs;

/**
 * AudioTrackCallback is a callback used to display metadata info for an audio track,
 * keeping the response text of a failed lookup.
 * 
 *
 */
final class AudioTrackCallback implements TrackInfoRequest.Callback {
	final Audio552486 	parent;
	final AudioItem		tag;

	AudioTrackCallback(Audio552486 parent, AudioItem tag) {
		this.parent = parent;
		this.tag = tag;
	}

	@Override
	public void onResult(TrackResult result) {
		Audio552486.showTrackInfo(parent, tag, result);
	}

	/**
	 * Codes -3 and -1 keep the response text on the parent as lastBadHtml. Any other code is
	 * ignored.
	 */
	@Override
	public void onError(String html, int rc) {
		switch (rc) {
			case -3:
				// fall through
			case -1:
				parent.lastBadHtml = html;
				break;
		}
	}
}
