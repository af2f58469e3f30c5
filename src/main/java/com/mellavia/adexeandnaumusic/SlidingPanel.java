/*
 * A LinearLayout that slides itself up from the bottom of a RelativeLayout parent to show, and
 * down out of view to hide. slide() is the only entry point. The visible flag records the state
 * the panel was last asked for, so repeated calls with the same target do nothing. A hide
 * animation ends through hideListener, which sets the visibility to GONE. Otherwise visibility
 * changes at once. The slide length comes from the current height, and the duration comes from a
 * layout attribute.
 */
package com.mellavia.adexeandnaumusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Slide length in milliseconds, replaced in the constructor by slideDuration when that
     * attribute is set.
     */
    private int animationDuration = 300;
    /**
     * Target state from the last slide() call, which may differ from the real visibility while a
     * hide animation is still running.
     */
    private boolean visible = false;
    private Animation fadeAnimation = null;

    /**
     * Parcelable holder for the panel's visibility. writeToParcel writes it after the superclass
     * state, and the Parcel constructor reads it back in that same order.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    }

    /**
     * Delays GONE until the hide slide finishes, so the panel stays drawn while it moves out.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        final public void onAnimationStart(Animation animation) {
            // Do nothing
        }

        @Override
        final public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }

        @Override
        final public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    @SuppressWarnings("WeakerAccess")
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Adjust the animation duration.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The duration is in milliseconds. It falls back to 300 when the attribute is absent.
        animationDuration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    @SuppressWarnings({"SameParameterValue", "UnusedDeclaration"})
    public final void slide(boolean show, boolean animated) {
        if (show == visible) {
            return;
        }

        // getLocalVisibleRect returns false when no part of the view is visible, and then the hide
        // animation is skipped.
        boolean onScreen = getLocalVisibleRect(new Rect());
        Animation anim = null;
        AnimationSet set = new AnimationSet(true);

        // Updated before any animation starts, so a second call with the same target during the
        // animation returns at the check above.
        visible = show;
        if (visible) {
            // Show.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The panel is pinned to the parent's bottom edge at full width, which only takes
            // effect inside a RelativeLayout.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);
            setVisibility(View.VISIBLE);

            if (animated) {
                // Starts one panel height below its resting place and moves up. If the view has
                // not been laid out yet, getHeight() is 0 and nothing visibly moves.
                anim = new TranslateAnimation(0, 0, getHeight(), 0);
            }
        } else {
            // Only a panel that is on screen gets the slide-and-fade. Otherwise it is hidden at
            // once.
            if (animated && onScreen) {
                // Hide.
                anim = new TranslateAnimation(0, 0, 0, getHeight());
                anim.setAnimationListener(hideListener);
                set.addAnimation(fadeAnimation);
            } else {
                setVisibility(View.GONE);
            }
        }

        // Covers non-animated calls and the hide case where no animation was created.
        if (!animated || anim == null) {
            return;
        }

        // The set shares one interpolator, and its duration is applied to each child, so on hide
        // the fade and the slide run together.
        set.addAnimation(anim);
        set.setDuration(animationDuration);
        set.setInterpolator(new AccelerateInterpolator(1.0f));
        startAnimation(set);
    }

}
