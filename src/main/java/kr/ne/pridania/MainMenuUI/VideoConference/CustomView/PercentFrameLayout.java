/*
 * Lays out children inside a region given as percentages of this container. setPosition stores the
 * four percentages. onMeasure caps each visible child at the region's share of the container.
 * onLayout centres each visible child within the region, offset by the x and y percentages.
 * setPosition does not request a layout, so new values apply at the next measure and layout pass.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Simple container that confines the children to a subrectangle specified as percentage values
 * of the container size. The children are centered horizontally and vertically inside the
 * confined space.
 */
public class PercentFrameLayout extends ViewGroup {
    /**
     * The default values make the region cover the whole container.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size unless the spec is UNSPECIFIED.
        final int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        final int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        // The container always takes the full size offered, however small its children are.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        // Children get AT_MOST their share. Example: a 1080 px wide container at 50% lets each
        // child be at most 540 px wide.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            // GONE children are neither measured nor laid out.
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        // Sub-rectangle specified by percentage values.
        final int subWidth = width * widthPercent / 100;
        final int subHeight = height * heightPercent / 100;
        // Example: left 0, width 1080, x 25% and width 50% give a region from 270 that is 540
        // wide.
        final int subLeft = left + width * xPercent / 100;
        final int subTop = top + height * yPercent / 100;

        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // Center child both vertically and horizontally.
                final int childLeft = subLeft + (subWidth - childWidth) / 2;
                final int childTop = subTop + (subHeight - childHeight) / 2;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }
}
