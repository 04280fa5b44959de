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

    @Override // android.view.ViewGroup
    protected void measureChildWithMargins(View view, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Before API 23 the child is measured against this view's own measured height
        if (Build.VERSION.SDK_INT < 23) {
            // The child must be a ViewGroup with MarginLayoutParams, or these casts throw.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            ((ViewGroup) view).measure(ScrollView.getChildMeasureSpec(parentWidthMeasureSpec, marginLayoutParams.leftMargin + marginLayoutParams.rightMargin + widthUsed, marginLayoutParams.width), View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), 0));
            return;
        }
        // On API 23 and later the ScrollView default measuring is used unchanged.
        super.measureChildWithMargins(view, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }
}
