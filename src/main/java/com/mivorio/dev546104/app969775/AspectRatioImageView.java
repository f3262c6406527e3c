/*
 * Custom ImageView that can size itself to its drawable's aspect ratio, optionally capped to a
 * fraction of a chosen ancestor's size. The constructor reads the adjust flags, the ancestor id
 * and the two ratios once, from styled attributes into final fields, and every measure pass uses
 * them. onMeasure first works out the space left inside the padding and shrinks it to the ancestor
 * cap when one is set. It then either passes exact specs computed from the drawable's intrinsic
 * size or hands the incoming specs to ImageView unchanged.
 */
package com.mivorio.dev546104.app969775;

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
     * Id of the ancestor whose size caps this view; -1 when the attribute is absent, which turns
     * the cap off.
     */
    private final int ratioSourceId;
    /**
     * Fraction of the ancestor's width this view may use; 1.0 by default, and the cap is skipped
     * only when both ratios stay at 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Indices 0 to 3 below are positions in the AspectRatioImageView styleable array, and
        // every read must come before recycle.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the adjust flags enables width adjustment, bit 2 height adjustment
        adjustWidth = (styledAttrs.getInt(0, 0) & 1) == 1;
        adjustHeight = (styledAttrs.getInt(0, 0) & 2) == 2;
        ratioSourceId = styledAttrs.getResourceId(2, -1);
        widthRatio = styledAttrs.getFloat(3, 1.0f);
        heightRatio = styledAttrs.getFloat(1, 1.0f);

        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        double newWidth, newHeight;

        // Calculate how much space is used by padding
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Start from the space we've been given, less the padding
        newWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        newHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Limit the size to a fraction of the size of an ancestor view
        if (ratioSourceId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View ratioSource = (View) getParent();
            while (ratioSource != null) {
                if (ratioSource.getId() == ratioSourceId) {
                    ViewGroup.LayoutParams layoutParams = ratioSource.getLayoutParams();

                    if (layoutParams != null) {
                        double sourceWidth;
                        double sourceHeight;

                        // A positive layout width is a fixed size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the ancestor's measured
                        // width. Example: ancestor 1000 px, widthRatio 0.5 and padding 20 give a
                        // cap of 480.
                        if (layoutParams.width > 0) {
                            sourceWidth = layoutParams.width;
                        } else {
                            sourceWidth = ratioSource.getMeasuredWidth();
                        }

                        sourceWidth = (sourceWidth * widthRatio) - horizontalPadding;

                        if (layoutParams.height > 0) {
                            sourceHeight = layoutParams.height;
                        } else {
                            sourceHeight = ratioSource.getMeasuredHeight();
                        }

                        sourceHeight = (sourceHeight * heightRatio) - verticalPadding;

                        // The cap only ever shrinks the space, and a cap of zero or less, as from
                        // an unmeasured ancestor, is ignored.
                        if (sourceWidth > 0 && newWidth > sourceWidth) {
                            newWidth = sourceWidth;
                        }

                        if (sourceHeight > 0 && newHeight > sourceHeight) {
                            newHeight = sourceHeight;
                        }
                    }

                    break;
                }

                ratioSource = (View) ratioSource.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double imageWidth = d.getIntrinsicWidth();
                double imageHeight = d.getIntrinsicHeight();

                if (imageWidth > 0 && imageHeight > 0) {
                    // Math.abs keeps the scale positive when the padding exceeds the given size.
                    // The smaller scale fits the whole image: 400x300 of space for a 200x100 image
                    // gives scales 2 and 3, so scale 2 and an exact 400x200 plus padding, where
                    // adding 0.5 before the cast rounds to the nearest pixel.
                    double widthScale = Math.abs(newWidth / imageWidth);
                    double heightScale = Math.abs(newHeight / imageHeight);

                    double scale = Math.min(widthScale, heightScale);

                    imageWidth *= scale;
                    imageHeight *= scale;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (imageWidth + 0.5) + horizontalPadding,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                            (int) (imageHeight + 0.5) + verticalPadding,
                            MeasureSpec.EXACTLY));
                } else {
                    // The image has no intrinsic size.
                    // Use whatever we've been given.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double imageWidth = d.getIntrinsicWidth();

                // The width spec passes through unchanged and the height is derived from newWidth:
                // 300 px for a 200x100 image gives 150 px plus vertical padding. Drawables without
                // an intrinsic width report -1, which this check skips.
                if (imageWidth > 0) {
                    double imageHeight = d.getIntrinsicHeight();
                    imageHeight = newWidth * imageHeight / imageWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            (int) (imageHeight + 0.5) + verticalPadding,
                            MeasureSpec.EXACTLY));
                } else {
                    // The image has no intrinsic width.
                    // Use whatever we've been given.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double imageHeight = d.getIntrinsicHeight();

                // Mirror of the width case: 200 px of height for a 200x100 image gives an exact
                // width of 400 px plus horizontal padding.
                if (imageHeight > 0) {
                    double imageWidth = d.getIntrinsicWidth();
                    imageWidth = newHeight * imageWidth / imageHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (imageWidth + 0.5) + horizontalPadding,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // The image has no intrinsic height.
                    // Use whatever we've been given.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No adjusting is required.
                // Use whatever we've been given.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // This view has no drawable, so we have no intrinsic size or aspect
            // ratio.
            // Use whatever we've been given.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
