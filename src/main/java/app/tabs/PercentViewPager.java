/*
 * A ViewPager whose pages take percentage sizes with optional minimum and maximum Dimensions,
 * whose swiping can be switched off, and whose content is clipped to the rounded corners of its
 * background on Android N and later. Measuring gives the incoming specs to PercentLayoutHelper
 * before the pager measures, and layout restores the original child params afterwards. While
 * paging is disabled, both touch hooks return false, so the pager neither intercepts nor consumes
 * touches; setCurrentItem can still change pages.
 */
package app.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import android.support.percent.PercentLayoutHelper;
import androidx.viewpager.widget.ViewPager;

import app.secure.Dimension;

/**
 * A ViewPager which interacts with LayoutParams and children of type {@link
 * PercentViewPager.PercentViewPagerLayoutParams} to define the individual children's
 * size. <p> This relies on {@link PercentLayoutHelper} to process LayoutParams and children.
 * Swiping between pages can be turned off. <p>
 */
public class PercentViewPager extends ViewPager
{

    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);
    /**
     * Set to true in the constructor and changed only through setPagingEnabled.
     */
    private boolean pagingEnabled;

    public PercentViewPager(Context context)
    {
        super(context);
        this.pagingEnabled = true;
    }

    @Override
    public PercentViewPagerLayoutParams generateLayoutParams(AttributeSet attrs)
    {
        // Pages inflated from XML get params the helper can read percentages from.
        return new PercentViewPagerLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        // Clip the content to the rounded corners of the background shape
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // For a layer list, the layer at index 1 must be a GradientDrawable, or the cast
            // throws; its corner radius shapes the clip.
            if(this.getBackground() instanceof LayerDrawable)
            {
                GradientDrawable shape =
                    (GradientDrawable)((LayerDrawable)this.getBackground()).getDrawable(1);

                Path clipPath = new Path();
                // The clip rectangle is the canvas's current clip bounds, rounded with the same
                // radius on both axes.
                clipPath.addRoundRect(new RectF(canvas.getClipBounds()), shape.getCornerRadius(),
                    shape.getCornerRadius(), Path.Direction.CW);
                // The clip is set before super.onDraw, so the pager's own drawing is confined to
                // the rounded shape.
                canvas.clipPath(clipPath);
            } else if(this.getBackground() instanceof GradientDrawable)
            {
                // A plain GradientDrawable supplies its own radius; any other background is drawn
                // without clipping.
                GradientDrawable shape = (GradientDrawable)this.getBackground();
                Path clipPath = new Path();
                clipPath.addRoundRect(new RectF(canvas.getClipBounds()), shape.getCornerRadius(),
                    shape.getCornerRadius(), Path.Direction.CW);
                canvas.clipPath(clipPath);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Only allow swiping to switch between pages while paging is enabled
        if(this.pagingEnabled)
        {
            // While enabled, the pager may take over a drag from its pages as usual.
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Restores the params rewritten in onMeasure, so each measure pass starts from the
        // originals.
        percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Unlike GrandparentPercentLinearLayout, the incoming specs are used unchanged.
        percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        // For example, an exact width of 800 pixels gives a page at 90% width 720 pixels.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Always call this wrapper method before returning
        if(percentHelper.handleMeasuredStateTooSmall())
        {
            // The helper has reset params of children it found too small, so measuring runs again
            // with the same specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // Only allow swiping to switch between pages while paging is enabled
        if(this.pagingEnabled)
        {
            // Returning false while disabled leaves the touch unconsumed, so no drag can move
            // pages.
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Per-child layout information associated with PercentViewPager.
     *
     * @see PercentLayoutHelper.PercentLayoutParams
     */
    public static class PercentViewPagerLayoutParams extends ViewPager.LayoutParams implements
        PercentLayoutHelper.PercentLayoutParams
    {

        /**
         * Read from attributes, or built by getPercentLayoutInfo on first use when none was found.
         */
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        /**
         * A null limit means no clamp on that side.
         */
        private Dimension maxWidth = null;
        private Dimension maxHeight = null;
        private Dimension minWidth = null;
        private Dimension minHeight = null;

        /**
         * Creates a new set of layout parameters. The values are extracted from the supplied attributes set and
         * context.
         *
         * @param targetContext the application environment
         * @param attributeSet the set of attributes from which to extract the layout parameters values
         */
        public PercentViewPagerLayoutParams(Context targetContext, AttributeSet attributeSet)
        {
            super(targetContext, attributeSet);
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(targetContext, attributeSet);
        }

        /**
         * Params built in code carry no percentages; the given width and height replace the
         * defaults from the no-argument super constructor, and any null Dimension means no limit.
         */
        public PercentViewPagerLayoutParams(int width, int height, Dimension min_width,
                                            Dimension min_height, Dimension max_width, Dimension max_height)
        {
            this.maxWidth = max_width;
            this.minWidth = min_width;
            this.maxHeight = max_height;
            this.minHeight = min_height;
            this.width = width;
            this.height = height;
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo()
        {
            // Built here when neither the attributes nor the code constructor supplied percent
            // info; only this info applies the limits.
            if(percentInfo == null)
            {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo()
                {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams layoutParam, int widthHint, int heightHint)
                    {
                        super.fillLayoutParams(layoutParam, widthHint, heightHint);
                        // Minimums apply only to sizes of zero or more, so MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) stay as they are. Maximums are checked after the
                        // minimums, so a width of 150 with a minimum of 200 and a maximum of 180
                        // ends at 180.
                        if(minHeight != null && layoutParam.height >= 0 && layoutParam.height < minHeight.toPixels(heightHint))
                        {
                            layoutParam.height = minHeight.toPixels(heightHint);
                        }
                        if(minWidth != null && layoutParam.width >= 0 && layoutParam.width < minWidth.toPixels(widthHint))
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
        protected void setBaseAttributes(TypedArray typedArray, int widthAttr, int heightAttr)
        {
            // Reads width and height through the helper, so layouts may leave them out when
            // percentages supply the size.
            PercentLayoutHelper.fetchWidthAndHeight(this, typedArray, widthAttr, heightAttr);
        }
    }

    public void setPagingEnabled(boolean pagingEnabled)
    {
        // Takes effect from the next touch event; a drag already handed to the pager is not
        // cancelled here.
        this.pagingEnabled = pagingEnabled;
    }
}
