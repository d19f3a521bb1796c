/*
 * An ImageView that tints its image with a ColorStateList, applied as a color filter whose color
 * follows the view's current drawable state. The constructors read the tint from XML and apply it
 * at once. drawableStateChanged reapplies it on each state change when the list is stateful, and
 * setTint swaps list and mode at runtime.
 */
package com.mivorio.dev614087.app991869;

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
     * Blend mode used with the tint color; SRC_IN keeps the image's alpha and replaces its color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTintAttributes(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Non-stateful lists give one color for every state, so the filter set at construction
        // stays valid and no reapply is needed.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (this.tintList != null) {
            // If no entry in the list matches the current state, color 0 (fully transparent) is
            // used.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            // A missing tint resource raises NotFoundException, which leaves the view untinted
            // instead of failing inflation.
            try {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int tintResId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources so color selector files
                // load the same way on every API level; an inline color falls back to the typed
                // array.
                if (tintResId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    this.tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                }
                array.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tintList = tint;
        this.tintMode = mode;
        // A null tint clears the filter instead of setting one.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }
}
