/*
 * ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads a
 * keepAspect bit mask, an optional ancestor ID and width/height ratios from XML attributes.
 * onMeasure first limits the content space to a fraction of that ancestor's size, then picks exact
 * sizes according to the flags.
 */
package com.calralix.ins;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean keepAspectHeight;
	private final boolean keepAspectWidth;
	private final int ratioParentId;  // when set (not -1), the parent view with this ID is used for ratio calculations
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 keeps the width and bit 2 keeps the height. The value 3 sets both, which selects
		// the fit-inside mode in onMeasure.
		keepAspectWidth = (a.getInt(R.styleable.AspectRatioImageView_keepAspect, 0) & 1) == 1;
		keepAspectHeight = (a.getInt(R.styleable.AspectRatioImageView_keepAspect, 0) & 2) == 2;
		// NO_ID when the attribute is absent, which skips the ancestor search.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Padding totals are removed to get the content space and added back when building exact
		// specs.
		int availWidth = getPaddingLeft() + getPaddingRight();
		int availHeight = getPaddingTop() + getPaddingBottom();
		double availW = MeasureSpec.getSize(widthMeasureSpec) - availWidth;
		double availH = MeasureSpec.getSize(heightMeasureSpec) - availHeight;
		double bestW = -1.0;
		double bestH = -1.0;
		// The ancestor is used only when one of the two ratios differs from 1.0; with both at 1.0
		// it is ignored.
		if(ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// use parent-based ratio
			View p = (View)getParent();
			// Walks up the parents and stops at the first one whose ID matches.
			while(p != null) {
				if(p.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if(lp != null) {
						double pW;
						double pH;
						// A positive explicit layout size wins; otherwise the measured size is
						// used. For example, width 400, ratio 0.5 and padding 20 give pW = 180.
						if(lp.width > 0) pW = (lp.width * widthRatio) - availWidth;
						else pW = (p.getMeasuredWidth() * widthRatio) - availWidth;
						if(lp.height > 0) pH = (lp.height * heightRatio) - availHeight;
						else pH = (p.getMeasuredHeight() * heightRatio) - availHeight;
						// These checks can only shrink the space, never widen it, and non-positive
						// results are ignored.
						if(pW > 0 && availW > pW) availW = pW;
						if(pH > 0 && availH > pH) availH = pH;
					}
					break;
				}
				p = (View)p.getParent();
			}
		}
		Drawable d = getDrawable();
		if(d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			if(keepAspectWidth && keepAspectHeight) {
				// Fill container, maintain aspect ratio
				double iW = d.getIntrinsicWidth();
				double iH = d.getIntrinsicHeight();
				if(iW > 0 && iH > 0) {
					// The smaller scale lets the image fit both axes. For example, 300x300 space
					// and a 600x400 drawable give f = min(0.5, 0.75) = 0.5, so the size is
					// 300x200.
					double f = Math.min(Math.abs(availW / iW), Math.abs(availH / iH));
					bestW = (iW * f);
					bestH = (iH * f);
					// Adding 0.5 rounds to the nearest pixel, padding is added back, and EXACTLY
					// fixes both sizes.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(bestW + 0.5) + availWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(bestH + 0.5) + availHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(keepAspectWidth) {
				// constrain to width, maintain aspect ratio
				double iW = d.getIntrinsicWidth();
				if(iW > 0) {
					// The full width is used and the height follows the ratio: 300 wide with a
					// 600x400 drawable gives 200 high. The width spec is passed on unchanged.
					bestW = availW;
					bestH = bestW * d.getIntrinsicHeight() / iW;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(bestH + 0.5) + availHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(keepAspectHeight) {
				// constrain to height, maintain aspect ratio
				double iH = d.getIntrinsicHeight();
				if(iH > 0) {
					bestH = availH;
					// The mirror case: the full height is used and the width is derived from the
					// drawable's ratio.
					bestW = bestH * d.getIntrinsicWidth() / iH;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(bestW + 0.5) + availWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With no flags set, normal ImageView measuring applies.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
