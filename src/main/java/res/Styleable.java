package res;

import com.mellavia.adexeandnaumusic.R;

/**
 * Attribute sets read by the controls. Index 0 of each array is the attribute the control reads.
 */
public class Styleable {
    /** The tint: a color or a color state list resource. */
    public static final int[] TintableImageView = {R.attr.imageTint};
    /** The slide animation duration in milliseconds. */
    public static final int[] SlidingPanel = {R.attr.slideDuration};
}
