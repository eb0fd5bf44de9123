/*
 * Exposes the generated R class's fall-down layout animation ID as a static int.
 */
package app.common;

public abstract class AnimRes {

	public static int layoutAnimationFallDown = com.pririza.ealimi.R.anim.layout_animation_fall_down;
}
