/*
 * Keeps a scroll view's child measured against this view's own height on Android versions before
 * API 23, where the child would otherwise get a different height spec. From API 23 on the
 * framework's own measurement runs unchanged, so this override has effect only on older devices.
 */
package app.ui.dynamic;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class FixedScrollView extends ScrollView {
    private static final String TAG = FixedScrollView.class.getSimpleName();

    public FixedScrollView(Context context) {
        super(context);
    }

    @Override
    protected void measureChildWithMargins(View view, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Before API 23 the child is measured against this view's own measured height
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The casts assume the child is a ViewGroup carrying margin layout params. Any other
            // child throws ClassCastException here.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            ((ViewGroup) view).measure(ScrollView.getChildMeasureSpec(parentWidthMeasureSpec, marginLayoutParams.leftMargin + marginLayoutParams.rightMargin + widthUsed, marginLayoutParams.width), View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), View.MeasureSpec.UNSPECIFIED));
            return;
        }
        super.measureChildWithMargins(view, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }
}
