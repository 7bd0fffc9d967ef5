/*
 * Unlike the tests it asserts nothing and only waits for the list to fill, so it captures whatever
 * the first launch produces. Native graphics mode lets drawing the decor view give real pixels,
 * and the Host is closed even when drawing or writing fails.
 */
package com.music.GurnamBhullarSongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start (README): launches Audio552486 with the Host, waits for its songs, writes a PNG of
 * the screen to target/screen.png and prints the listed songs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		try {
			Audio552486 activity = host.launch();
			final ListView list = activity.findViewById(R.id.songs);
			// Any listed row is enough; the screen is drawn as soon as the list is non-empty.
			host.runUntil(() -> list.getCount() > 0);
			View decor = activity.getWindow().getDecorView();
			// The decor view has its size from setup, so the bitmap matches the screen.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// FileOutputStream needs the target directory to exist already.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: target/screen.png");
			for (int i = 0; i < list.getCount(); i++) {
				Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
				System.out.println(row.get("title") + " | " + row.get("description"));
			}
		} finally {
			host.close();
		}
	}
}
