/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio. The constructor reads
 * fixed settings from XML attributes, and onMeasure applies them on every layout pass. Before
 * sizing, the space it may use can be capped to a fraction of a chosen ancestor's size.
 */
package com.mivorio.dev180329.app414528;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 2 of aspectFlags: width follows height. When both bits are set, the image is scaled to
	 * fit inside the available box instead.
	 */
	private final boolean widthFromHeight;
	/**
	 * Bit 1 of aspectFlags: height follows width. An aspectFlags value of 3 sets both flags.
	 */
	private final boolean heightFromWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Attributes not given in XML fall back to the defaults below: flags 0, no ancestor id,
		// and ratios of 1.0.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled once the values are copied into the final fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int px = getPaddingLeft() + getPaddingRight();
		final int py = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - px;
		double height = MeasureSpec.getSize(heightMeasureSpec) - py;

		// The ancestor cap applies only when an ancestor id is set and at least one ratio is not
		// 1.0.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View anchor = getParent() instanceof View ? (View)getParent() : null;
			// Walks up the parent chain to the first view with the matching id. If none matches,
			// the loop ends at null and no cap is applied.
			while (anchor != null && anchor.getId() != parentId) {
				anchor = anchor.getParent() instanceof View ? (View)anchor.getParent() : null;
			}
			if (anchor != null) {
				final ViewGroup.LayoutParams anchorLayoutParams = anchor.getLayoutParams();
				if (anchorLayoutParams != null) {
					// A positive layout width is a fixed size, because MATCH_PARENT and
					// WRAP_CONTENT are negative. Otherwise the anchor's last measured width is
					// used. For example, width 400 with widthRatio 0.5 and 20 px of padding gives
					// an adjustedWidth of 180.
					final double anchorWidth = anchorLayoutParams.width > 0
							? anchorLayoutParams.width : anchor.getMeasuredWidth();
					final double adjustedWidth = anchorWidth * widthRatio - px;
					final double adjustedHeight = anchorLayoutParams.height > 0
							? anchorLayoutParams.height * heightRatio - py
							: anchor.getMeasuredHeight() * heightRatio - py;
					// The cap can only shrink the space, never enlarge it. A cap of zero or below
					// is ignored.
					if (adjustedWidth > 0 && width > adjustedWidth) { width = adjustedWidth; }
					if (adjustedHeight > 0 && height > adjustedHeight) { height = adjustedHeight; }
				}
			}
		}

		final Drawable drawable = getDrawable();

		if (drawable != null) {
			if (heightFromWidth && widthFromHeight) {
				final double nativeWidth = drawable.getIntrinsicWidth();
				final double nativeHeight = drawable.getIntrinsicHeight();
				if (nativeWidth > 0 && nativeHeight > 0) {
					// Keep the aspect ratio of the image and resize it to fit in (width,height)
					final double ratio = Math.min(Math.abs(width / nativeWidth), Math.abs(height / nativeHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
					// values.
					final int setWidth = (int)(ratio * nativeWidth + 0.5);
					final int setHeight = (int)(ratio * nativeHeight + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(setWidth + px, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(setHeight + py, MeasureSpec.EXACTLY));
				} else {
					// Can't make decent estimate, use default measurement to not break wrap content
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				final double nativeWidth = drawable.getIntrinsicWidth();
				if (nativeWidth > 0) {
					final double nativeHeight = drawable.getIntrinsicHeight();
					// The incoming width spec is kept and the height is forced. For example, width
					// 300 and a 600x400 image give a height of 200 plus vertical padding.
					final int heightSpec = MeasureSpec.makeMeasureSpec((int)(nativeHeight * width / nativeWidth + 0.5) + py, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightSpec);
				} else {
					// Can't make decent estimate, use default measurement to not break wrap content
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				final double nativeHeight = drawable.getIntrinsicHeight();
				if (nativeHeight > 0) {
					final double nativeWidth = drawable.getIntrinsicWidth();
					// This mirrors the case above: the incoming height spec is kept and the width
					// is forced. For example, height 200 and a 600x400 image give a width of 300
					// plus horizontal padding.
					final int widthSpec = MeasureSpec.makeMeasureSpec((int)(nativeWidth * height / nativeHeight + 0.5) + px, MeasureSpec.EXACTLY);
					super.onMeasure(widthSpec, heightMeasureSpec);
				} else {
					// Can't make decent estimate, use default measurement to not break wrap content
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// No aspect ratio requested, use default measurement
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// No drawable, use default measurement
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
