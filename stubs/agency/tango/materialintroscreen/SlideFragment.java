/*
 * Stand-in for the material-intro-screen library's SlideFragment, which no registry serves here:
 * one slide of a MaterialIntroActivity, with the members that the app's slides override.
 */
package agency.tango.materialintroscreen;

import android.support.v4.app.Fragment;

/**
 * One intro slide; all four members are abstract here, so every slide must supply them.
 */
public abstract class SlideFragment extends Fragment
{
    /** Colour resource the intro shows behind this slide. */
    public abstract int backgroundColor();

    /** Colour resource of the intro's button while this slide shows. */
    public abstract int buttonsColor();

    /** Whether the intro may leave this slide. */
    public abstract boolean canMoveFurther();

    /** Shown instead of moving on while canMoveFurther() is false. */
    public abstract String cantMoveFurtherErrorMessage();
}
