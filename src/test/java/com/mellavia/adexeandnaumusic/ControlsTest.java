/*
 * Robolectric tests for three custom views, all built on one Activity: TintableImageView's color
 * filter, SlidingPanel's slide animations and visibility, and the span count
 * ColumnGridLayoutManager picks. TintableImageView's filter follows its tint attribute, its
 * pressed state and setImageTint. SlidingPanel's visibility changes as its slide-in and fade-out
 * animations run. idle() moves the main looper's clock forward so that animations and layout
 * passes actually finish.
 */
package com.mellavia.adexeandnaumusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a freshly created,
     * started and resumed Activity to host and inflate its views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle(long ms) {
        // Runs every task and animation frame that falls due within the given number of
        // milliseconds on the paused main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ColorFilter filter(int color, Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }

    private TintableImageView tinted(String tint) {
        // The only attribute is imageTint, so the constructor must read the tint from attributes;
        // the value may be a literal color or a @color reference.
        return new TintableImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.imageTint, tint).build());
    }

    @Test
    public void tintFollowsStateAndSetImageTint() {
        // PorterDuffColorFilter equality compares color and mode, so a literal tint is expected to
        // become a SRC_IN filter of exactly that color.
        assertEquals(filter(0xff00ff00, Mode.SRC_IN), tinted("#ff00ff00").getColorFilter());
        TintableImageView view = tinted("@color/control_tint");
        // The control_tint state list gives 0xff808080 in the default state and 0xffffffff when
        // pressed, so the filter must update on a state change without any other call.
        assertEquals(filter(0xff808080, Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(filter(0xffffffff, Mode.SRC_IN), view.getColorFilter());
        // A single-color list yields the same color in every state, and the mode passed here
        // replaces SRC_IN.
        view.setImageTint(ColorStateList.valueOf(0xffff0000), Mode.MULTIPLY);
        assertEquals(filter(0xffff0000, Mode.MULTIPLY), view.getColorFilter());
        // A null tint removes the filter entirely rather than keeping the last one.
        view.setImageTint(null, Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void panelSlidesInAndFadesOut() {
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        // The attribute string "500" is expected to become the animation duration in milliseconds.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "500").build());
        panel.setMinimumHeight(100);
        // Starting from GONE checks that slide(true, ...) makes the panel visible itself.
        panel.setVisibility(View.GONE);
        parent.addView(panel);
        panel.slide(true, true);
        // Visibility becomes VISIBLE at once, before the slide-in animation has run.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(500, panel.getAnimation().getDuration());
        // 600 ms passes the 500 ms duration, so the slide-in is over before the slide-out starts.
        idle(600);
        panel.slide(false, true);
        AnimationSet set = (AnimationSet) panel.getAnimation();
        assertEquals(500, set.getDuration());
        assertTrue(set.getAnimations().get(0) instanceof AlphaAnimation);
        // While fading out, the panel stays VISIBLE; only after the 500 ms set ends does it turn
        // GONE.
        assertEquals(View.VISIBLE, panel.getVisibility());
        idle(600);
        assertEquals(View.GONE, panel.getVisibility());
    }

    // Landscape 1920x1080: the portrait width 1080 sets the ideal column width.
    @Test
    @Config(qualifiers = "w640dp-h360dp-xxhdpi")
    public void gridAdaptsColumnsToWidth() {
        // At 1600 px wide the manager chooses 4 columns under the normal resources, instead of the
        // 3 it was constructed with.
        assertEquals(4, spans(activity));
        // Every boolean resource reads false through this wrapper, and the count then stays at the
        // configured 3.
        assertEquals(3, spans(new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                // Reusing the same assets, metrics and configuration means getBoolean is the only
                // lookup that differs.
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return false;
                    }
                };
            }
        }));
    }

    /**
     * Lays the list out twice at a fixed width and returns the span count after the second layout.
     */
    private int spans(Context context) {
        RecyclerView view = new RecyclerView(context);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(context, 3);
        view.setLayoutManager(grid);
        // The fixed 1600 by 100 pixel params make the measured width independent of the
        // qualifier's screen size.
        activity.setContentView(view, new LayoutParams(1600, 100));
        // Lets the layout pass queued by setContentView run before the view is detached.
        idle(100);
        // attached again, the span is computed from the configured 3 columns once more
        activity.setContentView(new View(activity));
        activity.setContentView(view, new LayoutParams(1600, 100));
        idle(100);
        return grid.getSpanCount();
    }
}
