/*
 * Checks how AspectRatioImageView sizes itself. Inside the main layout it stays square and is
 * bounded by the header. Standalone, with a reference it can't resolve, its width alone decides
 * and the height follows the drawable's ratio.
 */
package com.music.GurnamBhullarSongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * Exact width and an exact 800 px height, then layout, so every view has a measured and
	 * laid-out size for the next pass to read.
	 */
	private static void measure(View root, int width) {
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, 800);
	}

	@Test
	public void coverKeepsItsRatioWithinTheScaledHeader() {
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.main, null);
		AspectRatioImageView cover = root.findViewById(R.id.cover);
		View header = root.findViewById(R.id.header);
		int padding = cover.getPaddingLeft() + cover.getPaddingRight();

		// first pass: the header has no measured width yet, so only its fixed height, times 0.9, limits
		measure(root, 300);
		// Scales the header's layout height, removes the padding, rounds half up and adds the
		// padding back; for example, height 100 and padding 10 give 90 - 10 = 80, so 90.
		int side = (int) (header.getLayoutParams().height * 0.9 - padding + 0.5) + padding;
		assertEquals(side, cover.getMeasuredWidth());
		assertEquals(side, cover.getMeasuredHeight());

		// then half the header's measured width is the tighter limit
		cover.requestLayout();
		// requestLayout marked the cover dirty, so this pass measures it again rather than reusing
		// the first result.
		measure(root, 300);
		// 300 / 2 = 150, which here lies below the height-based limit.
		assertEquals(150, cover.getMeasuredWidth());
		assertEquals(150, cover.getMeasuredHeight());
	}

	@Test
	public void aReferenceThatIsNoAncestorAndAnUnspecifiedHeightLeaveTheWidthToLimit() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Built in code so only these attributes apply; @id/songs is not in this view's hierarchy.
		AspectRatioImageView cover = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@drawable/cover")
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.referenceView, "@id/songs")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		activity.setContentView(cover);
		cover.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Drawable drawable = cover.getDrawable();
		assertEquals(300, cover.getMeasuredWidth());
		// The height follows the drawable's aspect, rounded half up; a 400×200 drawable would give
		// 150.
		assertEquals((int) (300.0 * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() + 0.5), cover.getMeasuredHeight());
	}
}
