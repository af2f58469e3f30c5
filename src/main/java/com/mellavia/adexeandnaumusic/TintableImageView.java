/*
 * ImageView that tints its image with a ColorStateList, either from the imageTint attribute or
 * from setImageTint. The color for the current drawable state is applied as a color filter in
 * tintMode, and drawableStateChanged reapplies it whenever a stateful list could give a different
 * color.
 */
package com.mellavia.adexeandnaumusic;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Null means no tint, and then applyTint does nothing.
     */
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state the list does not cover falls back to TRANSPARENT, which with SRC_IN makes
            // the image invisible.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    @SuppressWarnings("deprecation")
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context == null) {
            // Do not search for attributes if you have no context to search them from.
            return;
        }

        try {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            int resourceId = a.getResourceId(R.styleable.TintableImageView_imageTint, 0);
            // A resource reference is resolved through AppCompatResources so color-state-list
            // resources load on older API levels. An inline color is read directly.
            tintList = (resourceId != 0) ? AppCompatResources.getColorStateList(context, resourceId) : a.getColorStateList(R.styleable.TintableImageView_imageTint);
            a.recycle();

            // Applies the tint once at construction. Later state changes go through
            // drawableStateChanged.
            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }
    }

    public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;

        // A null tint clears the filter outright instead of leaving the old color in place.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so reapplying it is
        // skipped.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
