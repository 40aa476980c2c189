/*
 * Measures like a ScrollView but caps the height it offers its content at maxHeight, so the view
 * grows with its content up to the cap and scrolls beyond it.
 */
package kr.ne.pridania.Component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that grows with its content up to android:maxHeight (120dp when not set) and scrolls
 * beyond it, e.g. the list of added recipients.
 */
public class MaxHeightScrollView extends ScrollView {
    private static final int DEFAULT_MAX_HEIGHT_DP = 120;

    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        this(context, null);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts the dp default to pixels. For example, 120 dp at density 2 gives 240 px.
        int def = (int) (DEFAULT_MAX_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxHeight});
        maxHeight = a.getDimensionPixelSize(0, def);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // With no parent limit the cap alone applies; otherwise the smaller of the parent's size
        // and the cap. For example, a parent size of 500 and a cap of 240 gives AT_MOST 240.
        // AT_MOST lets shorter content stay short.
        int limit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
    }
}
