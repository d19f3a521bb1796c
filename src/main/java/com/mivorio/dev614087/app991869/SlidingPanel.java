/*
 * Horizontal LinearLayout panel that reads a fade animation and a duration attribute (300 ms if
 * unset) when it is inflated. SavedState carries the panel's visibility through a Parcel, and
 * animationListener sets the panel to GONE once an animation it is attached to ends.
 */
package com.mivorio.dev614087.app991869;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Reads the superclass state before the visibility int, the same order writeToParcel writes
     * them; swapping either side would corrupt restored state.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static CREATOR so the framework can rebuild SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
}

    /**
     * Fallback of 300 used when the panelAnimationDuration attribute is absent.
     */
    private int animationDuration = 300;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        animationDuration = a.getInt(R.styleable.SlidingPanel_panelAnimationDuration, 300);

        a.recycle();

        // Loaded once per panel from R.anim.fade and kept in fadeAnimation.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    private boolean animating = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the panel and drops it from layout once the animation finishes.
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
