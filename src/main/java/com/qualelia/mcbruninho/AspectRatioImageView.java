/*
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally capped by a fraction
 * of an ancestor view's size. The constructor reads the flags, reference id and ratios from styled
 * attributes once, and onMeasure uses them on every pass. onMeasure starts from the measure spec
 * sizes minus padding, may shrink them to the scaled size of the nearest ancestor with the
 * reference id, and then replaces one or both specs with EXACTLY sizes derived from the drawable's
 * intrinsic size.
 */
package com.qualelia.mcbruninho;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Holds -1 when the referenceView attribute is absent, and onMeasure treats -1 as "no
	 * reference view".
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1.0, and onMeasure skips the ancestor lookup when both are still 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
								int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs,
												R.styleable.AspectRatioImageView,
												defStyle,
												0);
		// aspectFlags: bit 1 = height from width, bit 2 = width from height
		heightFromWidth = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
		widthFromHeight = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2);
		referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

		// The ancestor walk runs only when a reference id is set and at least one ratio differs
		// from 1.0.
		if ((referenceViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Walk up the view hierarchy looking for the reference view
			ViewParent p = getParent();
			while (p instanceof View) {
				View parentView = (View)p;
				if (parentView.getId() == referenceViewId) {
					double parentWidth = 0.0;
					double parentHeight = 0.0;
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's measured
						// width. Example: layout width 400, widthRatio 0.5, paddingW 20 gives 180,
						// so a widthLimit of 300 drops to 180.
						if (layoutParams.width > 0) {
							parentWidth = layoutParams.width;
						} else {
							parentWidth = parentView.getMeasuredWidth();
						}
						parentWidth *= widthRatio;
						parentWidth -= paddingW;
						if (layoutParams.height > 0) {
							parentHeight = layoutParams.height * heightRatio;
						} else {
							parentHeight = parentView.getMeasuredHeight() * heightRatio;
						}
						parentHeight -= paddingH;
						// The ancestor can only lower a limit, never raise it, and a non-positive
						// scaled size is ignored.
						if ((parentWidth > 0) && (widthLimit > parentWidth)) {
							widthLimit = parentWidth;
						}
						if ((parentHeight > 0) && (heightLimit > parentHeight)) {
							heightLimit = parentHeight;
						}
					}
					// Only the nearest ancestor with the id counts.
					break;
				}
				p = parentView.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if ((iw > 0) && (ih > 0)) {
					// One scale keeps the aspect ratio while fitting both limits. Example: a
					// 200x100 drawable with limits 300x300 gives min(1.5, 3.0) = 1.5, so 300x150.
					double scale = Math.min(Math.abs(widthLimit / iw), Math.abs(heightLimit / ih));
					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					int finalWidth = (int)((iw * scale) + 0.5);
					int finalHeight = (int)((ih * scale) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth + paddingW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(finalHeight + paddingH, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so measuring falls back to
					// the default.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				if (heightFromWidth) {
					double iw = d.getIntrinsicWidth();
					if (iw > 0) {
						double ih = d.getIntrinsicHeight();
						// Example: widthLimit 300 and a 200x100 drawable give a height of 150; the
						// width spec passes through unchanged.
						double dh = (widthLimit * ih / iw);
						int finalHeight = (int)(0.5 + dh);
						super.onMeasure(widthMeasureSpec,
								MeasureSpec.makeMeasureSpec(finalHeight + paddingH,
															 MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (widthFromHeight) {
					double ih = d.getIntrinsicHeight();
					if (ih > 0) {
						double iw = d.getIntrinsicWidth();
						double dw = (heightLimit * iw / ih);
						int finalWidth = (int)(0.5 + dw);
						super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth + paddingW,
																	MeasureSpec.EXACTLY),
								        heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
