/*
 * Draws a round progress indicator: an empty disc, a filled bottom segment whose height tracks a
 * fraction from 0 to 1, and a border ring on top. Size changes, the first pre-draw pass and
 * setFillPercentage all feed updateGeometry, which recomputes center, radius, arc path and paints
 * and then invalidates, so onDraw only renders the cached shapes. The border width comes from the
 * Dimension mapper applied to the view's smaller side, and onMeasure pushes AT_MOST specs toward a
 * square.
 */
package app.ui.dynamic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.secure.Dimension;

public class CircleProgressView extends View {
    private static final String TAG = CircleProgressView.class.getSimpleName();
    private PointF center = new PointF();
    private RectF bounds = new RectF();
    private boolean sizeReady;
    /**
     * Set when updateGeometry is asked to run before sizeReady; markReady then runs that deferred
     * update once.
     */
    private boolean pendingUpdate;
    private Path fillPath = new Path();
    private Paint borderPaint = new Paint();
    private Paint emptyPaint = new Paint();
    private Paint fillPaint = new Paint();
    private int radius;
    private int viewWidth;
    private int viewHeight;
    private int borderWidth = 0;
    private int borderColor = Color.BLACK;
    private int emptyColor = Color.TRANSPARENT;
    /**
     * Kept in the range 0 to 1, since both the constructor and the setter pass it through clamp.
     */
    private float fillPercentage = 0;
    private int fillColor = Color.BLACK;
    private Dimension sizeMapper;


    public CircleProgressView(Context context, int emptyColor, int fillColor, int borderColor, float fillPercentage, Dimension sizeMapper) {
        super(context);
        this.sizeMapper = sizeMapper;
        this.borderColor = borderColor;
        this.emptyColor = emptyColor;
        this.fillColor = fillColor;
        // Clamped here, so 1.3 is stored as 1 and -0.2 as 0.
        this.fillPercentage = clamp(fillPercentage);
        // The flag is set before any geometry work, so later updateGeometry calls run at once
        // instead of being deferred.
        markReady();

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this body run only on the first pre-draw pass.
                getViewTreeObserver().removeOnPreDrawListener(this);
                // The geometry uses the view's own size; the border follows its smaller dimension.
                viewWidth = getWidth();
                viewHeight = getHeight();
                borderWidth = sizeMapper.toPixels(Math.min(viewWidth, viewHeight));
                updateGeometry();
                return true; // let the current drawing pass proceed
            }
        });
    }

    /**
     * Bounds the value to 0..1, e.g. 1.5 gives 1 and -0.5 gives 0.
     */
    private static float clamp(float value) {
        return Math.min(1f, Math.max(0, value));
    }

    private void markReady() {
        sizeReady = true;
        if (pendingUpdate) {
            updateGeometry();
            pendingUpdate = false;
        }
    }

    private void updateGeometry() {
        if (!sizeReady) {
            pendingUpdate = true;
            return;
        }

        // Integer division: a view 201 px wide puts the center at x = 100.
        center.x = viewWidth / 2;
        center.y = viewHeight / 2;
        // Subtracting the border keeps the stroke, which is centered on the circle, inside the
        // view. Example: a 200x100 view with border 10 gives center (100, 50) and radius 40, so
        // bounds span 60..140 by 10..90.
        radius = Math.min(viewWidth, viewHeight) / 2 - borderWidth;

        bounds.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

        emptyPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setAntiAlias(true);
        emptyPaint.setColor(emptyColor);

        // The fill line rises from the bottom of the circle by the filled share of the diameter.
        // With radius 40, center y 50 and fill 0.5: fillY = 90 - (40 - 1) = 51, and fillX = 100 -
        // sqrt(1600 - 1) ≈ 60.01, the left point where that line meets the circle.
        float fillY = (center.y + radius) - (((2 * radius) * fillPercentage) - 1);
        float fillX = (float) (center.x - Math.sqrt(Math.pow(radius, 2) - Math.pow(fillY - center.y, 2)));

        // For that example theta = atan(-1 / -39.99) ≈ 1.43 degrees, so the arc starts near 178.57
        // degrees and sweeps about -177.14 degrees counter-clockwise through the bottom to the
        // matching right point; closing the path adds the chord.
        double theta = Math.atan((center.y - fillY) / (fillX - center.x));

        float startAngle = 180 - (float) Math.toDegrees(theta);
        float sweepAngle = (float) (Math.toDegrees(theta) * 2) - 180;
        // Rewinding clears the previous segment so repeated updates don't stack arcs.
        fillPath.rewind();
        fillPath.addArc(bounds, startAngle, sweepAngle);
        fillPath.close();

        fillPaint.setColor(fillColor);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getEmptyColor() {
        return emptyColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getFillPercentage() {
        return fillPercentage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The empty disc goes first, the fill segment over it, and the border stroke last so it
        // covers the fill's edge.
        canvas.drawCircle(center.x, center.y, radius, emptyPaint);
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawCircle(center.x, center.y, radius, borderPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The whole specs, mode included, are copied, so the branches below can hand one side's
        // spec to the other.
        int desiredWidth = widthMeasureSpec;
        int desiredHeight = heightMeasureSpec;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // When only one side is bounded, its spec is reused for the other so the view asks for a
        // square.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.UNSPECIFIED) {
            desiredHeight = desiredWidth;
        } else if (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.UNSPECIFIED) {
            desiredWidth = desiredHeight;
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            if (widthSize < heightSize) {
                desiredHeight = desiredWidth;
            } else if (heightSize < widthSize) {
                desiredWidth = desiredHeight;
            }
        }
        super.onMeasure(desiredWidth, desiredHeight);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // The geometry follows the new size of the view.
        viewWidth = newWidth;
        viewHeight = newHeight;
        // Recomputed on every size change, so the border scales with the smaller side.
        borderWidth = sizeMapper.toPixels(Math.min(newWidth, newHeight));
        updateGeometry();
    }

    public void setFillPercentage(float percent) {
        // Compares the raw argument with the stored clamped value, so passing the current value
        // again skips the redraw.
        if (percent == fillPercentage) return;
        fillPercentage = clamp(percent);
        updateGeometry();
    }
}
