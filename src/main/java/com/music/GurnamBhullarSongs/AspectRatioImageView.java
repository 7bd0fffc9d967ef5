package com.music.GurnamBhullarSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 
 * ImageView sub-class whose onscreen dimensions can be limited by an ancestor view,
 * scaled by specified width and/or height ratios. It can also override either the
 * onscreen width or height or both with dimensions adjusted to the drawable's
 * aspect ratio.
 *
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Both ratios default to 1. With both at 1 the reference view is never looked up, even when an
	 * id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust attribute is a bit set: 0x01 turns on width adjustment and 0x02 turns on
		// height adjustment, so a value of 3 turns on both.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;

		// NO_ID, the default, means no ancestor limit is applied.
		this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// determine padding
		int padding = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		// Content box is the spec size less padding. For example, 300 wide with 16 + 16 padding
		// gives 268.
		double width = View.MeasureSpec.getSize(widthMeasureSpec) - padding;
		double height = View.MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// get reference view, if set
		if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			View referenceView = null;
			// Only ancestors are searched, starting from the direct parent, up to the window's root
			// view. Siblings or descendants with the id are not found.
			View parentView = (this.getParent() instanceof View) ? (View)this.getParent() : null;
			while (null != parentView) {
				if (parentView.getId() == this.referenceViewId) {
					referenceView = parentView;
					break;
				}

				parentView = (parentView.getParent() instanceof View) ? (View)parentView.getParent() : null;
			}

			if (null != referenceView) {
				ViewGroup.LayoutParams layoutParams = referenceView.getLayoutParams();
				if (null != layoutParams) {
					double refWidth = 0;
					// A fixed layout width wins. For 0 or the negative match_parent and
					// wrap_content values, the width the reference view last recorded is used
					// instead.
					if (layoutParams.width > 0)
						refWidth = layoutParams.width;
					else
						refWidth = referenceView.getMeasuredWidth();
					// For example, a 400 px reference at ratio 0.5 with 16 px horizontal padding
					// gives 184.
					double scaledRefWidth = (refWidth * this.widthRatio) - padding;

					double scaledRefHeight = 0;
					if (layoutParams.height > 0)
						scaledRefHeight = (layoutParams.height * this.heightRatio) - paddingVertical;
					else {
						double refHeight = referenceView.getMeasuredHeight();
						scaledRefHeight = (refHeight * this.heightRatio) - paddingVertical;
					}

					// adjust width to scaled reference width, if needed
					if (scaledRefWidth > 0 && width > scaledRefWidth)
						width = scaledRefWidth;
					// adjust height to scaled reference height, if needed
					if (scaledRefHeight > 0 && height > scaledRefHeight)
						height = scaledRefHeight;
				}
			}
		}

		Drawable d = getDrawable();

		if (null != d) {
			// Fits the drawable inside width x height, keeping its ratio. For example, with a
			// 268x500 box and a 100x50 image the scales are 2.68 and 10, the minimum 2.68 wins,
			// giving 268x134 plus padding.
			if (this.adjustWidth && this.adjustHeight) {
				double imgWidth = d.getIntrinsicWidth();
				double imgHeight = d.getIntrinsicHeight();

				// Drawables with no intrinsic size, which report -1, fall back to the normal
				// measure.
				if (imgWidth > 0 && imgHeight > 0) {
					double dScaleWidth = Math.abs(width / imgWidth);
					double dScaleHeight = Math.abs(height / imgHeight);
					// An unspecified height with no size, as inside a vertical scroll container,
					// does not limit the scale.
					if ((View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) && (height <= 0))
						dScaleHeight = dScaleWidth;

					double dScale = Math.min(dScaleWidth, dScaleHeight);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(imgWidth * dScale + 0.5) + padding, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec((int)(imgHeight * dScale + 0.5) + paddingVertical, View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				double imgWidth = d.getIntrinsicWidth();
				double imgHeight = d.getIntrinsicHeight();

				if (imgWidth > 0) {
					double dScale = width / imgWidth;
					double adjustedHeight = (imgHeight * dScale);

					// Width keeps the incoming spec. Only height is forced, to match the
					// drawable's ratio at that width.
					super.onMeasure(widthMeasureSpec,
							View.MeasureSpec.makeMeasureSpec((int)(adjustedHeight + 0.5) + paddingVertical, View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				double imgWidth = d.getIntrinsicWidth();
				double imgHeight = d.getIntrinsicHeight();

				if (imgHeight > 0) {
					double dScale = height / imgHeight;
					double adjustedWidth = (imgWidth * dScale);

					// Height keeps the incoming spec. Only width is forced, to match the
					// drawable's ratio at that height.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(adjustedWidth + 0.5) + padding, View.MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
