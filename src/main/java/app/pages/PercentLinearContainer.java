/*
 * Wraps LinearLayout measuring in three steps. First the percent helper rewrites each child's
 * layout params from the incoming measure specs, then a normal measure runs, and a second measure
 * follows when the helper reports a child measured too small. After layout the helper restores the
 * params each child declared, so the next measure starts from those declared values again. Layout
 * params inflated from attributes carry the percent info read from them. When there is none, a
 * lazily built info clamps sizes to optional min and max dimensions.
 */
package app.pages;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.secure.Dimension;

/**
 * LinearLayout whose children may use percent-based sizes, resolved against the measure specs
 * this container receives from its parent.
 */
public class PercentLinearContainer extends LinearLayout {

    private android.support.percent.PercentLayoutHelper percentHelper;

    public PercentLinearContainer(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
        percentHelper = new android.support.percent.PercentLayoutHelper(this);

    }

    @Override
    public PercentLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Put back the declared sizes after layout; without this, the next pass would read the
        // pixel sizes written during measuring as if they were the declared ones.
        percentHelper.restoreOriginalParams();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run before super.onMeasure, so children are measured with their percent sizes
        // already turned into pixels.
        percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // True when the helper changed params because a child's measured state was too small; the
        // layout is then measured again with the adjusted values.
        if (percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public static class PercentLayoutParams extends LinearLayout.LayoutParams implements android.support.percent.PercentLayoutHelper.PercentLayoutParams {

        /**
         * Optional bounds, each turned into pixels against the matching measure spec; null leaves
         * that bound off.
         */
        private Dimension maxWidth = null;
        private Dimension maxHeight = null;
        private Dimension minWidth = null;
        private Dimension minHeight = null;

        private android.support.percent.PercentLayoutHelper.PercentLayoutInfo percentInfo;


        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // The helper returns null when the attributes carry no percent values, which leaves
            // getPercentLayoutInfo to build the clamping info.
            percentInfo = android.support.percent.PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        @Override
        public android.support.percent.PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            if (percentInfo == null) {
                // Built once per params object and reused on every measure pass that asks for it.
                percentInfo = new android.support.percent.PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int widthMeasureSpec, int heightMeasureSpec) {
                        // Clamps run after the base fill. Minimums are applied before maximums, so
                        // the maximum wins when they conflict. Example: height 50, min 80, max 60
                        // gives 80 and then 60.
                        super.fillLayoutParams(params, widthMeasureSpec, heightMeasureSpec);
                        if (minHeight != null) {
                            if (params.height < minHeight.toPixels(heightMeasureSpec))
                                params.height = minHeight.toPixels(heightMeasureSpec);
                        }
                        if (minWidth != null) {
                            if (params.width < minWidth.toPixels(widthMeasureSpec))
                                params.width = minWidth.toPixels(widthMeasureSpec);
                        }
                        if (maxHeight != null) {
                            if (params.height > maxHeight.toPixels(heightMeasureSpec))
                                params.height = maxHeight.toPixels(heightMeasureSpec);
                        }
                        if (maxWidth != null) {
                            if (params.width > maxWidth.toPixels(widthMeasureSpec))
                                params.width = maxWidth.toPixels(widthMeasureSpec);
                        }

                    }
                };
            }
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // Reads width and height through the percent helper, which accepts attributes where
            // those two values are missing instead of failing the way the default implementation
            // does.
            android.support.percent.PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }

        /**
         * Params made in code start with no percent info and get the clamping info on first
         * request.
         */
        public PercentLayoutParams(int width, int height) {
            super(width, height);

        }
    }


}
