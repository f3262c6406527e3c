/*
 * A LinearLayout panel that reads an animation duration from its XML attributes, with 300 as the
 * default, and loads a fade animation when it is built. Its animation listener hides the panel
 * with GONE once an animation ends, so the panel stops taking part in layout. SavedState parcels
 * one integer after the view's base state, and it must read back in the same order it writes.
 */
package com.mivorio.dev546104.app969775;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean isAnimating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Reads the first entry of the SlidingPanel styleable; if the attribute is absent, the
        // value is 300.
        this.duration = styledAttributes.getInt(0, 300);
        styledAttributes.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {

        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also gives up its layout space.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }
    };

    static class SavedState extends View.BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        int savedValue;

        private SavedState(Parcel in)
        {
            // The base state is read first, in the same order that writeToParcel wrote it.
            super(in);

            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);

            dest.writeInt(savedValue);
        }
    }
}
