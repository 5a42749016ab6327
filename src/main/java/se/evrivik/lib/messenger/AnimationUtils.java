/*
 * Animation helpers: one reads the system animator and transition scale settings to tell whether
 * animations are turned off, and the other builds a combined fade-and-scale animator that shows or
 * hides a view.
 */
package se.evrivik.lib.messenger;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

public class AnimationUtils {
    public static boolean isAnimationEnabled(Context context) {
        float animationScale = 1.0F, transitionScale = 1.0F;
        int currentApiVersion = Build.VERSION.SDK_INT;
        // From API 17 both scales come from Settings.Global; each keeps its 1.0 default when the
        // setting is absent.
        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            animationScale = Settings.Global.getFloat(
                    context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    animationScale);
            transitionScale = Settings.Global.getFloat(
                    context.getContentResolver(),
                    Settings.Global.TRANSITION_ANIMATION_SCALE,
                    transitionScale);
        } else {
            // Below API 17 both are read from Settings.System, with the animator scale only from
            // API 16; below that it stays 1.0.
            if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                animationScale = Settings.System.getFloat(
                        context.getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE,
                        animationScale);
            }
            transitionScale = Settings.System.getFloat(
                    context.getContentResolver(),
                    Settings.Global.TRANSITION_ANIMATION_SCALE,
                    transitionScale);
        }
        // Either scale at zero counts as disabled, e.g. animator 1.0 with transition 0 returns
        // false.
        return animationScale != 0 && transitionScale != 0;
    }

    /**
     * With expand true, alpha, scaleX and scaleY all go from 0 to 1; with false they go from 1 to
     * 0. All three run together over duration milliseconds.
     */
    public static AnimatorSet createFadeAnimator(View v, int duration, boolean expand) {
        float initialAlpha = (expand) ? 0.0f : 1.0f;
        float finalAlpha = (expand) ? 1.0f : 0.0f;
        float initialScale = (expand) ? 0.0f : 1.0f;
        float finalScale = (expand) ? 1.0f : 0.0f;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(v, "alpha", initialAlpha, finalAlpha),
                ObjectAnimator.ofFloat(v, "scaleX", initialScale, finalScale),
                ObjectAnimator.ofFloat(v, "scaleY", initialScale, finalScale)
        );
        set.setDuration(duration);
        return set;
    }
}
