/*
 * Lays out children in a line with percentage sizes, but sizes itself exactly to the measured
 * width and height of its parent's parent instead of the specs it receives. PercentLayoutHelper
 * rewrites each child's layout params to pixels before measuring and restores them after layout.
 * PercentLayoutParams adds optional minimum and maximum Dimensions, which the lazily built layout
 * info applies after the percentage sizes.
 */
package app.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import android.support.percent.PercentLayoutHelper;

import app.secure.Dimension;

/**
 * A LinearLayout which interacts with LayoutParams and children of type
 * {@link GrandparentPercentLinearLayout.PercentLayoutParams} to define the individual children's
 * size. <p> This relies on {@link PercentLayoutHelper} to process LayoutParams and children.
 * Measuring uses the size of the grandparent view.
 */
public class GrandparentPercentLinearLayout extends LinearLayout
{

    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    public GrandparentPercentLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public PercentLayoutParams generateLayoutParams(AttributeSet attrs)
    {
        // Children inflated from XML get percent params, so the helper can read their percent
        // attributes.
        return new PercentLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Restoring after layout lets the next measure start from the original params rather than
        // the pixel values of this pass.
        percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Requires a parent whose own parent is a ViewGroup, or the cast fails; the size used is
        // whatever that grandparent last recorded as measured.
        ViewGroup viewGroup = (ViewGroup)this.getParent().getParent();
        int parentWidth = viewGroup.getMeasuredWidth();
        int parentHeight = viewGroup.getMeasuredHeight();
        // These pixel values are passed on as measure specs with mode EXACTLY.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.EXACTLY);
        // Percentages resolve against the grandparent's size. For example, with a 1000 by 600
        // grandparent, a child at 50% width gets 500 pixels.
        percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Always call this wrapper method before returning
        if(percentHelper.handleMeasuredStateTooSmall())
        {
            // The helper reports children measured smaller than they need after resetting their
            // params, so the layout is measured again with the same exact specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Per-child layout information associated with GrandparentPercentLinearLayout.
     *
     * @see PercentLayoutHelper.PercentLayoutParams
     */
    public static class PercentLayoutParams extends LinearLayout.LayoutParams implements
        PercentLayoutHelper.PercentLayoutParams
    {

        /**
         * Read from attributes and possibly null, in which case getPercentLayoutInfo builds it on
         * first use.
         */
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        /**
         * A null limit means no clamp on that side.
         */
        private Dimension maxWidth = null;
        private Dimension maxHeight = null;
        private Dimension minWidth = null;
        private Dimension minHeight = null;

        public PercentLayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo()
        {
            // Only the info built here applies the min and max limits; info read from attributes
            // does not.
            if(percentInfo == null)
            {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo()
                {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams layoutParam, int widthHint, int heightHint)
                    {
                        // Percentage sizes are filled first and then clamped, minimum before
                        // maximum, so the maximum wins a conflict. For example, a minimum of 300
                        // pixels and a maximum of 200 gives 200.
                        super.fillLayoutParams(layoutParam, widthHint, heightHint);
                        // No sign check is made here, so negative special sizes such as
                        // MATCH_PARENT (-1) fall below any positive minimum and are replaced by
                        // it.
                        if(minHeight != null && layoutParam.height < minHeight.toPixels(heightHint))
                        {
                            layoutParam.height = minHeight.toPixels(heightHint);
                        }
                        if(minWidth != null && layoutParam.width < minWidth.toPixels(widthHint))
                        {
                            layoutParam.width = minWidth.toPixels(widthHint);
                        }
                        if(maxHeight != null && layoutParam.height > maxHeight.toPixels(heightHint))
                        {
                            layoutParam.height = maxHeight.toPixels(heightHint);
                        }
                        if(maxWidth != null && layoutParam.width > maxWidth.toPixels(widthHint))
                        {
                            layoutParam.width = maxWidth.toPixels(widthHint);
                        }
                    }
                };
            }
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr)
        {
            // Reads width and height through the helper, so layouts may leave them out when
            // percentages supply the size.
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }

        public PercentLayoutParams(int width, int height)
        {
            // Params built in code carry no percent info until getPercentLayoutInfo creates it.
            super(width, height);
        }
    }
}
