/*
 * Sizes an ImageView to the aspect ratio of its drawable. It can also cap the box at a fraction of
 * an ancestor view's size. The constructor reads the layout attributes once into final fields.
 * onMeasure first shrinks the available box using the matching ancestor. It then derives the
 * width, the height or both from the drawable's intrinsic size and hands exact specs to
 * ImageView.onMeasure. Any case it cannot compute falls back to the incoming specs.
 */
package com.dravabex.diamondplatnumzsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Resource id of the ancestor used as a size cap; -1 means none. Only ancestors are searched,
	 * starting at the parent.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1.0. The ancestor cap applies only when a reference id is set and at
	 * least one ratio differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bitmask. Bit 1 sets adjustWidth and bit 2 sets adjustHeight.
		// With both set, the drawable is fitted inside the available box.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled once every attribute is read into the fields above.
		a.recycle();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Only the spec size is used; the spec mode is ignored. A size smaller than the padding
		// makes the available size negative.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		View referenceView;
		ViewGroup.LayoutParams layoutParams;

		// Limit the available size to a fraction of the reference ancestor's size
		if(referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			referenceView = (View)getParent();
			while(referenceView != null) {
				if(referenceView.getId() == referenceViewId) {
					layoutParams = referenceView.getLayoutParams();

					if(layoutParams != null) {
						// A positive explicit layout size wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the ancestor's measured size from its
						// last measure pass. That can be 0, which leaves the cap unused because of
						// the maxWidth > 0 checks.
						double referenceWidth = layoutParams.width > 0 ? layoutParams.width : referenceView.getMeasuredWidth();
						double referenceHeight = layoutParams.height > 0 ? layoutParams.height : referenceView.getMeasuredHeight();
						// Example: a reference width of 1000, widthRatio 0.5 and 20 px of padding
						// give maxWidth 480, so an available width of 700 drops to 480.
						double maxWidth = referenceWidth * widthRatio - horizontalPadding;
						double maxHeight = referenceHeight * heightRatio - verticalPadding;
						if(maxWidth > 0 && availableWidth > maxWidth)
							availableWidth = maxWidth;
						if(maxHeight > 0 && availableHeight > maxHeight)
							availableHeight = maxHeight;
					}
					// The search stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}
				// The walk ends when the parent is not a View, which happens at the top of the
				// hierarchy.
				referenceView = referenceView.getParent() instanceof View ? (View)referenceView.getParent() : null;
			}
		}
		Drawable drawable = getDrawable();
		if(drawable != null) {
			if(adjustWidth && adjustHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if(drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale keeps the drawable inside both limits. Example: available
					// 300x400 and a 100x50 drawable give factors 3 and 8; the result is 3, so the
					// content is 300x150. Math.abs keeps the factor positive when padding makes an
					// available size negative.
					double factor = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					width = horizontalPadding + (int)((drawableWidth * factor) + 0.5);
					height = verticalPadding + (int)((drawableHeight * factor) + 0.5);
					// EXACTLY specs force ImageView to take the computed size, with padding
					// already included.
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(adjustWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();

				if(drawableWidth > 0) {
					// The incoming width spec is kept and the height is derived from it. For
					// availableWidth = 200 and a 100x50 drawable, the height is 100 plus vertical padding.
					height = verticalPadding + (int)(((availableWidth * drawable.getIntrinsicHeight()) / drawableWidth) + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(adjustHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if(drawableHeight > 0) {
					// This mirrors the adjustWidth case. The height spec is kept and the width is
					// derived. Example: availableHeight 100 and a 100x50 drawable give a width of
					// 200 plus horizontal padding.
					width = horizontalPadding + (int)(((availableHeight * drawable.getIntrinsicWidth()) / drawableHeight) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
