/*
 * Measures an ImageView so that its size follows the aspect ratio of its drawable. The aspectMode
 * attribute picks whether width, height or both are derived from the drawable's intrinsic size. An
 * optional ratioSource ancestor can first shrink the available width and height to a fraction of
 * that ancestor's size. The constructor reads all settings once into final fields, and onMeasure
 * then turns the limits into EXACTLY specs for ImageView.
 */
package com.mivorio.dev677517.app711689;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean	scaleWidth;
	private final boolean	scaleHeight;
	private final int		ratioSourceId;
	private final double	widthRatio;
	private final double	heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMode is read as a bit set: bit value 1 sets scaleWidth and bit value 2 sets
		// scaleHeight, so 3 sets both and 0 leaves plain ImageView measuring.
		scaleWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		scaleHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// View.NO_ID means no ancestor is used as a size source.
		ratioSourceId = a.getResourceId(R.styleable.AspectRatioImageView_ratioSource, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// Limits are content sizes, so padding is taken off first: a spec size of 320 with 10 + 10
		// padding gives 300. The spec mode is not looked at, so an UNSPECIFIED spec of size 0
		// gives a limit of minus the padding.
		double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The ancestor search is skipped when both ratios are 1.0, even if a source id is set.
		if (ratioSourceId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// limit the size by a fraction of the ancestor with the given id
			ViewParent p = getParent();
			while (p instanceof View)
			{
				View v = (View)p;
				if (v.getId() == ratioSourceId)
				{
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null)
					{
						double thisWidthLimit = 0.0;
						// A fixed layout width is used first. MATCH_PARENT and WRAP_CONTENT are
						// negative, so those fall back to the measured width. Example: width 400,
						// widthRatio 0.5 and padding 20 give a limit of 180.
						if (params.width > 0)
						{
							thisWidthLimit = params.width * widthRatio - hPadding;
						}
						else
						{
							thisWidthLimit = v.getMeasuredWidth() * widthRatio - hPadding;
						}
						double thisHeightLimit = 0;
						if (params.height > 0)
						{
							thisHeightLimit = params.height * heightRatio - vPadding;
						}
						else
						{
							thisHeightLimit = v.getMeasuredHeight() * heightRatio - vPadding;
						}
						// The ancestor can only tighten a limit. A non-positive result, such as
						// from an ancestor not yet measured, is ignored.
						if (thisWidthLimit > 0 && widthLimit > thisWidthLimit)
						{
							widthLimit = thisWidthLimit;
						}
						if (thisHeightLimit > 0 && heightLimit > thisHeightLimit)
						{
							heightLimit = thisHeightLimit;
						}
					}
					// Only the nearest ancestor with a matching id is used, even when it has no
					// layout params.
					break;
				}
				p = v.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null)
		{
			if (scaleWidth && scaleHeight)
			{
				// scale both width and height
				double origWidth = d.getIntrinsicWidth();
				double origHeight = d.getIntrinsicHeight();
				if (origWidth > 0 && origHeight > 0)
				{
					// The smaller scale keeps the whole drawable inside both limits. Example: a
					// 200x100 drawable with limits 300x300 gives scales 1.5 and 3, so it is
					// measured as 300x150 plus padding, with +0.5 rounding to the nearest pixel.
					double widthScale = Math.abs(widthLimit / origWidth);
					double heightScale = Math.abs(heightLimit / origHeight);
					double scale = Math.min(widthScale, heightScale);
					double scaledWidth = origWidth * scale;
					double scaledHeight = origHeight * scale;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (scaleWidth)
			{
				// keep width and scale height
				double origWidth = d.getIntrinsicWidth();
				if (origWidth > 0)
				{
					double origHeight = d.getIntrinsicHeight();
					// The incoming width spec is kept and only the height is forced. Example: a
					// width limit of 300 and a 200x100 drawable give a height of 150 plus vertical
					// padding.
					double scaledHeight = widthLimit * origHeight / origWidth;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (scaleHeight)
			{
				// keep height and scale width
				double origHeight = d.getIntrinsicHeight();
				if (origHeight > 0)
				{
					double origWidth = d.getIntrinsicWidth();
					// This mirrors the width case: a height limit of 150 and a 200x100 drawable
					// give a width of 300 plus horizontal padding.
					double scaledWidth = heightLimit * origWidth / origHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// just go with the width and height we have been given
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			// if we have no drawable, behave as standard ImageView
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
