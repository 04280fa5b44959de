/*
 * LinearLayout whose children can be sized as percentages of its measure specs through
 * PercentLayoutHelper, with optional per-child minimum and maximum limits, and whose drawing is
 * clipped to its background's rounded corners. onMeasure lets the helper write pixel sizes into
 * the child params before measuring, and onLayout restores the original params afterwards, so the
 * percentages are recomputed against the current size on every pass. The limits can be set only
 * through the six-argument PercentLayoutParams constructor.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import android.support.percent.PercentLayoutHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.secure.Dimension;

public class PercentLinearLayout extends LinearLayout {
    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    /**
     * Depth-first search of v and all of its descendants that stops at the first RecyclerView.
     * onMeasure runs it over the whole tree on every measure pass.
     */
    private boolean hasRecyclerView(View v) {
        if (v instanceof RecyclerView) {
            return true;
        }

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasRecyclerView(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    public PercentLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public PercentLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping happens only from API 24 on. With a layered background, the corner radius comes
        // from layer index 1, which is cast to GradientDrawable, and the same radius rounds both
        // axes of the canvas clip bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (getBackground() instanceof LayerDrawable) {
                GradientDrawable shape = (GradientDrawable) ((LayerDrawable)getBackground()).getDrawable(1);
                Path path = new Path();
                path.addRoundRect(new RectF(canvas.getClipBounds()), shape.getCornerRadius(), shape.getCornerRadius(), Path.Direction.CW);
                canvas.clipPath(path);
            } else if (getBackground() instanceof  GradientDrawable) {
                GradientDrawable shape = (GradientDrawable) getBackground();
                Path path = new Path();
                path.addRoundRect(new RectF(canvas.getClipBounds()), shape.getCornerRadius(), shape.getCornerRadius(), Path.Direction.CW);
                canvas.clipPath(path);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after the children are laid out and undoes the pixel sizes that adjustChildren
        // wrote during onMeasure.
        percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        // With a RecyclerView anywhere inside, the height spec becomes 0, which is MeasureSpec
        // UNSPECIFIED with size 0, so the parent does not limit the height.
        super.onMeasure(widthMeasureSpec,  hasRecyclerView(this) ? 0 : heightMeasureSpec);
        // The second pass runs when the helper reports a child measured too small. It uses the
        // original height spec, even if the first pass used 0.
        if (percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public static class PercentLayoutParams extends LinearLayout.LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        /**
         * Null when a code constructor was used or when the helper found no percent info in the
         * attributes. In that case getPercentLayoutInfo supplies the clamping info instead.
         */
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;
        private Dimension maxWidth = null;
        private Dimension maxHeight = null;
        private Dimension minWidth = null;
        private Dimension minHeight = null;

        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams layoutParams, int parentWidth, int parentHeight) {
                        // The helper first fills in pixel sizes from the percentages, and then the
                        // limits are applied, minimums before maximums, so a maximum wins when the
                        // two conflict. For example, if the helper sets the height to 150 and
                        // minHeight resolves to 200, the height becomes 200; if maxHeight then
                        // resolves to 180, it ends at 180.
                        super.fillLayoutParams(layoutParams, parentWidth, parentHeight);

                        // The minimum checks skip negative sizes, so MATCH_PARENT and WRAP_CONTENT
                        // are left untouched.
                        if (minHeight != null && layoutParams.height >= 0 && layoutParams.height < minHeight.resolve(parentHeight)) {
                            layoutParams.height = minHeight.resolve(parentHeight);
                        }

                        if (minWidth != null && layoutParams.width >= 0 && layoutParams.width < minWidth.resolve(parentWidth)) {
                            layoutParams.width = minWidth.resolve(parentWidth);
                        }

                        if (maxHeight != null && layoutParams.height > maxHeight.resolve(parentHeight)) {
                            layoutParams.height = maxHeight.resolve(parentHeight);
                        }

                        if (maxWidth != null && layoutParams.width > maxWidth.resolve(parentWidth)) {
                            layoutParams.width = maxWidth.resolve(parentWidth);
                        }
                    }
                };
            }

            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray ta, int widthAttr, int heightAttr) {
            PercentLayoutHelper.fetchWidthAndHeight(this, ta, widthAttr, heightAttr);
        }

        public PercentLayoutParams(int width, int height) {
            super(width, height);
        }

        public PercentLayoutParams(int width, int height, Dimension minWidth, Dimension minHeight, Dimension maxWidth, Dimension maxHeight) {
            super(width, height);

            this.maxWidth = maxWidth;
            this.minWidth = minWidth;
            this.maxHeight = maxHeight;
            this.minHeight = minHeight;
        }

    }
}
