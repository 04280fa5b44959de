/*
 * Helpers that drive UiComponent views: animateText counts a number between two values and shows
 * each step as text, slideX moves a view along X, and getAnimationResId maps case-insensitive
 * names to animation resources that loadAnimation inflates. Unknown names give 0 from
 * getAnimationResId and null from loadAnimation, so callers must handle both.
 */
package app.ui.dynamic;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaridor.ccmd.ui.TextComponent;
import com.quaridor.ccmd.ui.UiComponent;
import com.quaridor.coremark.R;

public class ViewAnimations {
    /**
     * Does nothing for components that are not TextComponent; otherwise a float animator runs for
     * the given duration in milliseconds.
     */
    public static void animateText(float from, float to, final UiComponent component, int duration) {
        if (!(component instanceof TextComponent))
            return;

        AnimatorSet animXY = new AnimatorSet();
        ValueAnimator animFloat = ValueAnimator.ofFloat(from, to);
        animFloat.setDuration(duration);
        animFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames are skipped while the component has no view holder or view. Otherwise the
                // float's toString, e.g. 2.5 shown as "2.5", is written into the first child of
                // the component's LinearLayout view, which must be a TextView.
                if (component.getViewHolder() == null || component.getViewHolder().getView() == null)
                    return;
                ((TextComponent) component).displayText(animation.getAnimatedValue().toString(), (TextView)((LinearLayout) component.getViewHolder().getView()).getChildAt(0));
            }
        });
        // The set holds only this one animator, so starting the set starts it at once.
        animXY.playTogether(animFloat);
        animXY.start();
    }

    public static void slideX(float value, final UiComponent component, int duration) {
        AnimatorSet animXY = new AnimatorSet();
        // Animates the view's absolute X from its current value to the given one; the view holder
        // must already hold a view.
        ObjectAnimator animX = ObjectAnimator.ofFloat(component.getViewHolder().getView(), View.X, new float[]{value});
        animX.setDuration(duration);
        animXY.playTogether(animX);
        animXY.start();
    }

    /**
     * Returns null when the name is unknown, the fade resources are unavailable on this API level,
     * or loading throws.
     */
    public static Animation loadAnimation(Activity activity, String animationName){
        int resourceID = getAnimationResId(animationName);
        if (resourceID == 0)
            return null;
        try {
            return AnimationUtils.loadAnimation(activity, resourceID);
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Names match regardless of case, so "zoomin" and "ZoomIn" give the same resource; 0 means no
     * animation.
     */
    public static int getAnimationResId(String animationName){
        int resourceId;
        if      (animationName.equalsIgnoreCase("Rotate")) resourceId = R.anim.rotate_slow;
        else if (animationName.equalsIgnoreCase("Shrink")) resourceId = R.anim.zoom_out_fast;
        else if (animationName.equalsIgnoreCase("Grow")) resourceId = R.anim.zoom_in_fast;
        else if (animationName.equalsIgnoreCase("ZoomIn")) resourceId = R.anim.zoom_in;
        else if (animationName.equalsIgnoreCase("ZoomOut")) resourceId = R.anim.zoom_out;
        else if (animationName.equalsIgnoreCase("ZoomInOut")) resourceId = R.anim.zoom_in_out;
        else if (animationName.equalsIgnoreCase("FadeOut") || animationName.equalsIgnoreCase("Dissolve")) {
            // The fade resources are returned only from API level M up; older levels get 0, which
            // loadAnimation turns into null. "Dissolve" maps to the same resource as FadeOut.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0;
            resourceId = R.anim.fade_out;
        }
        else if (animationName.equalsIgnoreCase("FadeIn")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0;
            resourceId = R.anim.fade_in;
        }
        else if (animationName.equalsIgnoreCase("InFromLeft")) resourceId = R.anim.slide_in_from_left;
        else if (animationName.equalsIgnoreCase("InFromRight")) resourceId = R.anim.slide_in_from_right;
        else if (animationName.equalsIgnoreCase("InFromTop")) resourceId = R.anim.slide_in_from_top;
        else if (animationName.equalsIgnoreCase("InFromBottom")) resourceId = R.anim.slide_in_from_bottom;
        else if (animationName.equalsIgnoreCase("OutToLeft")) resourceId = R.anim.slide_out_to_left;
        else if (animationName.equalsIgnoreCase("OutToRight")) resourceId = R.anim.slide_out_to_right;
        else if (animationName.equalsIgnoreCase("OutToTop")) resourceId = R.anim.slide_out_to_top;
        else if (animationName.equalsIgnoreCase("OutToBottom")) resourceId = R.anim.slide_out_to_bottom;
        else
            return 0;
        return resourceId;
    }

}
