/*
 * An ImageView that sizes itself from its drawable's own proportions while being measured. The
 * constructor reads mode bits, an optional ancestor id and width and height fractions from XML
 * attributes. onMeasure first narrows the space it may use to those fractions of the matching
 * ancestor's size. It then forces the width, the height or both to EXACTLY specs derived from the
 * drawable's intrinsic size. With no drawable, no mode bit or a non-positive intrinsic dimension,
 * it falls back to the plain ImageView measurement.
 */
package com.mivorio.dev842139.app956582;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean ratioFromWidth;
	private final boolean ratioFromHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int relativeToId;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of aspectMode derives height from width and bit 2 derives width from height; a
		// value of 3 sets both, so the drawable is scaled to fit inside both limits.
		this.ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		this.ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// -1 means no ancestor is referenced, which turns off the ancestor limit in onMeasure.
		this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		final int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
		// The space left for content is the spec size minus padding, kept as a double so the ratio
		// arithmetic below does not truncate.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

		// Limit the available space to a fraction of the referenced ancestor's size
		if (this.relativeToId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// Walks up the parent chain until a view with relativeToId is found; only the first
			// match is used.
			ViewParent parent = this.getParent();
			while (parent != null) {
				View parentView = (View) parent;
				if (parentView.getId() == this.relativeToId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout size takes priority over the ancestor's last measured
						// size, because MATCH_PARENT and WRAP_CONTENT are negative. Example: width
						// 400, widthRatio 0.5 and 20 px of padding give a limit of 180.
						double parentWidth = layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth(); 
						double newWidth = parentWidth * this.widthRatio - widthPadding;
						double parentHeight = layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight(); 
						double newHeight = parentHeight * this.heightRatio - heightPadding;
						// This can only tighten the limit; a non-positive result is ignored.
						if (newWidth > 0 && maxWidth > newWidth) {
							maxWidth = newWidth;
						}
						if (newHeight > 0 && maxHeight > newHeight) {
							maxHeight = newHeight;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}
		
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.ratioFromWidth && this.ratioFromHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The drawable is scaled by the smaller of the two fitting factors. Example:
					// limits of 300x200 and a drawable of 100x50 give factors 3 and 4, so it
					// measures 300x150 plus padding.
					double finalScale = Math.abs(maxWidth / drawableWidth);
					finalScale = Math.min(finalScale, Math.abs(maxHeight / drawableHeight));
					double newWidth = drawableWidth * finalScale;
					double newHeight = drawableHeight * finalScale;
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthPadding + (int) (newWidth + 0.5), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightPadding + (int) (newHeight + 0.5), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.ratioFromWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight(); 
					// Example: maxWidth 300 and a drawable of 200x100 give a height of 150; the
					// incoming width spec is passed through unchanged.
					double newHeight = maxWidth * drawableHeight / drawableWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightPadding + (int) (newHeight + 0.5), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.ratioFromHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth(); 
					// This mirrors the width case: maxHeight 150 and a 200x100 drawable give a
					// width of 300, and the height spec is kept.
					double newWidth = maxHeight * drawableWidth / drawableHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthPadding + (int) (newWidth + 0.5), MeasureSpec.EXACTLY), heightMeasureSpec);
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
