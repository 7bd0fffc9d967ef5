package com.music.GurnamBhullarSongs;

import android.widget.Toast;

/**
 * TrackInfoErrorTask is a custom Runnable callback used when we can't get metadata 
 * info for an audio track.
 * 
 *
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio552486 parent;

    TrackInfoErrorTask(Audio552486 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.removeDialog(3);
        Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
