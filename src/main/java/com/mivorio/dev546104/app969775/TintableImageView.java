/*
 * An ImageView that tints its image with a color taken from a ColorStateList for the view's
 * current drawable state, applied as a color filter with a PorterDuff mode (SRC_IN unless
 * setTintList passes another). The list comes from the first attribute of the TintableImageView
 * styleable when the view is inflated. setTintList replaces it at runtime, and
 * drawableStateChanged reapplies it so that pressed or focused states change the color.
 */
package com.mivorio.dev546104.app969775;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * Used by both updateTint and setTintList; only setTintList changes it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        loadAttributes(context, attributeSet, defaultStyle);
    }

    private void updateTint() {
        if (tintList != null) {
            int[] stateSet = getDrawableState();
            // If no state in the list matches, the default is 0, which is fully transparent, so
            // SRC_IN makes the image invisible.
            int color = tintList.getColorForState(stateSet, 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defaultStyle) {
        // Without a context the attributes cannot be read, so the view keeps no tint.
        if (context == null) return;
        try {
            TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defaultStyle, 0);
            // A resource reference is resolved through AppCompatResources so that color-selector
            // XML works. Otherwise the attribute is read as a literal color, which yields null
            // when the attribute is absent.
            int attributeId = ta.getResourceId(0, 0);
            if (attributeId != 0) {
                tintList = AppCompatResources.getColorStateList(context, attributeId);
            } else {
                tintList = ta.getColorStateList(0);
            }
            ta.recycle();
            // Runs after recycle because it only needs the stored list. When nothing was loaded,
            // tintList stays null and no filter is set.
            updateTint();
        } catch (Resources.NotFoundException e) {
            // no-op
        }
    }

    /**
     * A null list clears any existing filter. A non-null list is applied at once for the current
     * state and the view is redrawn.
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        if (tint != null) {
            int[] stateSet = getDrawableState();
            int color = tintList.getColorForState(stateSet, 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives one color for every state, so it is not reapplied on
        // each state change.
        if (tintList != null && tintList.isStateful()) {
            updateTint();
        }
    }
}
