package com.mivorio.dev614087.app991869;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView being able to be constrained to the aspect ratio of its drawable and,
 * optionally, to a fraction of the size of one of its ancestor views.
 */
public class AspectRatioImageView extends ImageView {

    /** The width of the image proportional to the 'parentId' view (scale factor). */
    private final double widthRatio;
    /** The height of the image proportional to the 'parentId' view (scale factor). */
    private final double heightRatio;
    /** The id of the ancestor view we want to be proportional to. */
    private final int parentId;
    /** Whether we want constrain the width or not. */
    private final boolean fixedWidth;
    /** Whether we want constrain the height or not. */
    private final boolean fixedHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * constrainedDimensions is a bit mask, so a value of 3 constrains both width and height, 1 only width and 2
     * only height.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The constrained dimension flags: 1 = width, 2 = height.
        fixedWidth = (arr.getInt(R.styleable.AspectRatioImageView_constrainedDimensions, 0) & 1) == 1;
        fixedHeight = (arr.getInt(R.styleable.AspectRatioImageView_constrainedDimensions, 0) & 2) == 2;

        // With no parentId the ancestor lookup is skipped, and both ratios default to 1, which
        // also skips it.
        parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio,  1);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Every attribute must be read before this line, because the TypedArray cannot be used
        // after recycle().
        arr.recycle();

    }

    /**
     * Drawable and ancestor limits are turned into EXACTLY specs, padding is added back, and the
     * framework does the rest.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int swp = getPaddingLeft() + getPaddingRight();
        int shp = getPaddingTop() + getPaddingBottom();

        // Max dimensions we can afford; an UNSPECIFIED spec sets none, though an ancestor may:
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - swp;
        // These are content sizes without padding, so they go negative when the padding is larger
        // than the spec size.
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - shp;

        // We can exit if we don't have to take care of the parent first:
        if(parentId != View.NO_ID && !((widthRatio == 1) && (heightRatio == 1))) {

            // Walks up to the first ancestor with parentId and stops there; if none matches, the
            // limits stay unchanged.
            View parent = (View) getParent();
            while(parent != null) {
                if(parent.getId() == parentId) {
                    android.view.ViewGroup.LayoutParams plp = parent.getLayoutParams();
                    // Explicit layout sizes above 0 win; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the last measured size (possibly 0) is used.
                    if(plp != null) {
                        // Trying to get width and height dimensions of our parent:
                        double pw = plp.width > 0 ? plp.width : parent.getMeasuredWidth();
                        double ph = plp.height > 0 ? plp.height : parent.getMeasuredHeight();

                        // Then, applying the ratio and the padding:
                        pw = pw * widthRatio - swp;
                        ph = ph * heightRatio - shp;

                        // Re-adjusting the maximum dimensions:
                        if(pw > 0 && maxWidth > pw)
                            maxWidth = pw;
                        // This only ever lowers a limit: parent 400 wide, ratio 0.5 and padding 20
                        // give 180, and results of 0 or less are ignored.
                        if(ph > 0 && maxHeight > ph)
                            maxHeight = ph;
                    }
                    break;
                }

                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        // Without a drawable there is no aspect ratio to keep, so default measuring applies.
        if(d != null) {
            if(fixedWidth && fixedHeight) {
                double w0 = d.getIntrinsicWidth();
                double h0 = d.getIntrinsicHeight();

                if(w0 > 0 && h0 > 0) {
                    // abs keeps the factor positive when padding made a limit negative.
                    double multiW = Math.abs(maxWidth / w0);
                    double multiH = Math.abs(maxHeight / h0);

                    // If the ratios of the image are preserved, the two factors must be equal.
                    // Otherwise, the smallest one is preferred.
                    double factor = Math.min(multiW, multiH);
                    // With no limit either way the drawable keeps its own size.
                    if(Double.isInfinite(factor))
                        factor = 1;

                    // Adding 0.5 before the int cast rounds to nearest: limits 300x200 with a
                    // 100x50 drawable give factors 3 and 4, so 3 is used and the size is 300x150.
                    int w = (int) ((w0 * factor) + 0.5);
                    int h = (int) ((h0 * factor) + 0.5);

                    // Set a measure spec...
                    int hSpecs = MeasureSpec.makeMeasureSpec(w + swp, MeasureSpec.EXACTLY);
                    int vSpecs = MeasureSpec.makeMeasureSpec(h + shp, MeasureSpec.EXACTLY);
                    super.onMeasure(hSpecs, vSpecs);
                } else {
                    // No image found, or nothing to set:
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(fixedWidth) {
                double w0 = d.getIntrinsicWidth();
                if(w0 > 0 && !Double.isInfinite(maxWidth)) {
                    // Height follows the drawable ratio while the width spec passes through
                    // unchanged: maxWidth 200 with a 100x60 drawable gives 120.
                    int h = (int) (0.5 + maxWidth * d.getIntrinsicHeight() / w0);

                    // Set a measure spec...
                    int vSpecs = MeasureSpec.makeMeasureSpec(h + shp, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, vSpecs);
                } else {
                    // No image found, or nothing to set:
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(fixedHeight) {
                double h0 = d.getIntrinsicHeight();
                if(h0 > 0 && !Double.isInfinite(maxHeight)) {
                    // Mirror of the width case: maxHeight 120 with a 100x60 drawable gives 200.
                    int w = (int) (0.5 + maxHeight * d.getIntrinsicWidth() / h0);

                    // Set a measure spec...
                    int hSpecs = MeasureSpec.makeMeasureSpec(w + swp, MeasureSpec.EXACTLY);
                    super.onMeasure(hSpecs, heightMeasureSpec);
                } else {
                    // No image found, or nothing to set:
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Nothing to do: the two components are not fixed, thus the ImageView is free...
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No image found, or nothing to set:
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
