/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, chosen by XML flag bits, and can
 * cap that size at a fraction of a named ancestor's size. The constructor reads every setting once
 * into final fields. onMeasure takes the content space from the measure specs minus padding and
 * shrinks it to the ancestor limit when one applies. It then hands super.onMeasure EXACTLY specs
 * for the derived side or sides. With no drawable, no flag set, or a drawable lacking the
 * intrinsic size a branch needs, measuring falls back to ImageView's default.
 */
package com.talmebex.music.smratdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set from bits 1 and 2 of aspectRatioFlags; with both set, onMeasure scales the drawable to
     * fit within both sides rather than deriving one side from the other.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * Id of the ancestor whose size caps this view; -1 when the attribute is absent, which turns
     * the cap off.
     */
    private final int ratioParentId;
    
    /**
     * Fractions of the ancestor's width and height used as the cap; both default to 1.0, and with
     * both at 1.0 the ancestor is not consulted even when ratioParentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
        final TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // flag bit 1: derive height from width, bit 2: derive width from height
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;

        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycled only after every attribute has been copied into fields, since the TypedArray
        // must not be read after recycle.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // Content space inside the padding; the ancestor cap below may lower it, and every branch
        // that derives a size starts from it.
        double resizedWidth = widthSpecSize - paddingHorizontal;
        double resizedHeight = heightSpecSize - paddingVertical;

        if (ratioParentId != -1 &&
            (widthRatio != 1.0 || heightRatio != 1.0)) {

            // Walks upward from the direct parent until a view whose id is ratioParentId is found;
            // only the first match is used.
            View currentView = (View) getParent();
            while(currentView != null) {

                if (currentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams params = currentView.getLayoutParams();
                    if (params != null) {

                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative constants, so those fall back to the ancestor's last
                        // measured width. Example: ancestor width 400, widthRatio 0.5 and
                        // horizontal padding 20 give a limit of 180.
                        double upperLimitWidth = -1.0;
                        if (params.width > 0) {
                            upperLimitWidth = params.width;
                        } else {
                            upperLimitWidth = currentView.getMeasuredWidth();
                        }
                        upperLimitWidth = upperLimitWidth * widthRatio - paddingHorizontal;

                        double upperLimitHeight = -1.0;
                        if (params.height > 0) {
                            upperLimitHeight = params.height * heightRatio - paddingVertical;
                        } else {
                            upperLimitHeight = currentView.getMeasuredHeight() * heightRatio - paddingVertical;
                        }

                        // A cap only ever lowers the size, and a non-positive limit, such as from
                        // an ancestor with no measured size yet, is ignored.
                        if (upperLimitWidth > 0.0 &&
                            resizedWidth > upperLimitWidth) {
                            resizedWidth = upperLimitWidth;
                        }

                        if (upperLimitHeight > 0.0 &&
                            resizedHeight > upperLimitHeight) {
                            resizedHeight = upperLimitHeight;
                        }

                    }

                    break;
                }

                // The root's parent is not a View: the walk ends there.
                currentView = (currentView.getParent() instanceof View) ? (View)currentView.getParent() : null;
            }

        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                // If we've got a drawable, let's try to resize our width and
                //  height to maximize the img's size within its parent's desirable bounds.

                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();

                // A missing intrinsic size (zero or negative), or no limit on either side, falls
                // back to default measuring.
                if (drawableWidth > 0.0 && drawableHeight > 0.0 &&
                    (widthSpecMode != MeasureSpec.UNSPECIFIED || heightSpecMode != MeasureSpec.UNSPECIFIED)) {
                    // Scales the drawable to fit both limits. Example: content 300x200 and
                    // drawable 100x50 give min(3, 4) = 3, so the content is 300x150. An
                    // UNSPECIFIED side sets no limit, so the other side alone gives the scale.
                    final double resizePct =
                        Math.min(widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(resizedWidth / drawableWidth),
                                 heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(resizedHeight / drawableHeight));

                    int scaledWidth =
                        (int)((drawableWidth * resizePct) + 0.5) +
                        paddingHorizontal;

                    int scaledHeight =
                        (int)((drawableHeight * resizePct) + 0.5) +
                        paddingVertical;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                // only resize the height based on width...
                final double drawableWidth = drawable.getIntrinsicWidth();

                // Height follows the width: 300 px of content width and a 100x50 drawable give
                // finalHeight 150, sent as an EXACTLY spec plus vertical padding while the width
                // spec passes through unchanged.
                if (drawableWidth > 0.0) {
                    final double drawableHeight = drawable.getIntrinsicHeight();
                    final double finalHeight = (resizedWidth * drawableHeight / drawableWidth);

                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(((int)(finalHeight + 0.5))+paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                // only resize the width based on height...
                final double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0.0) {
                    final double drawableWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: 200 px of content height and a 100x50 drawable
                    // give a width of 400 plus horizontal padding.
                    final double finalWidth = (resizedHeight * drawableWidth / drawableHeight);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(finalWidth + 0.5))+paddingHorizontal, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
