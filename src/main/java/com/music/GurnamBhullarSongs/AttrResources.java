package com.music.GurnamBhullarSongs;

/**
 * The attributes that the app's own views read, as aapt declares them in R.
 */
final class AttrResources {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
