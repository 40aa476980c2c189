/*
 * Arranges up to seven child views (normally video surfaces) in fixed tiles, one layout per child
 * count and orientation. Each tile's position and size are stored as percentages of this view's
 * size. The view selects a tile table by the total child count, and the child's index picks its
 * tile. onMeasure sizes each child exactly to its tile, and onLayout places it there, centring it
 * if its measured size differs from the tile. Both passes build the same lookup key, so they must
 * stay in step. setOrientation only changes which table the next measure and layout pass uses.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import kr.ne.pridania.aar.LogHelper;

public class VideoOpperFrameLayout extends ViewGroup {
    private static final String                 TAG           = "VideoOpperFrameLayout";

    /**
     * Keys take the form "m<count>_<index>" for portrait and "l_m<count>_<index>" for landscape.
     * The map is filled once during construction.
     */
    private HashMap<String, _Position> positionHashMap = new HashMap<>();

    /**
     * Only the value 1 selects the portrait tables. Every other value, not only 2, selects the
     * landscape tables.
     */
    private int orientation = 1;            // 1 : portrait   2 : landscape

    private static final int            MAX_CHILD_CNT = 7;

    /**
     * All four values are percentages from 0 to 100. x and width are fractions of this view's
     * width, and y and height are fractions of its height.
     */
    public class _Position {
        int xPercent;
        int yPercent;
        int widthPercent;
        int heightPercent;

        public _Position(int x, int y, int w, int h) {
            this.xPercent = x;
            this.yPercent = y;
            this.widthPercent = w;
            this.heightPercent = h;
        }
    }

    public VideoOpperFrameLayout (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VideoOpperFrameLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoOpperFrameLayout(Context context) {
        super(context);
        init();
    }

    /**
     * Both tables must be loaded before the first measure pass. Otherwise every lookup misses and
     * no child gets measured.
     */
    private void init() {
        // portrait
        init_portrait();

        // landscape
        init_landscape();
    }

    /**
     * In each layout the tile widths across a row add up to 100. Thirds are written as 33, 33, 34
     * so the last tile reaches the edge. For example, with 4 children, tile 0 is the top 65% and
     * tiles 1 to 3 share the bottom 35%.
     */
    private void init_portrait() {
        _Position position;

        position = new _Position(0, 0, 100, 100);
        positionHashMap.put("m1_0", position);

        position = new _Position(0, 0, 100, 50);
        positionHashMap.put("m2_0", position);
        position = new _Position(0, 50, 100, 50);
        positionHashMap.put("m2_1", position);

        position = new _Position(0, 0, 100, 65);
        positionHashMap.put("m3_0", position);
        position = new _Position(0, 65, 50, 35);
        positionHashMap.put("m3_1", position);
        position = new _Position(50, 65, 50, 35);
        positionHashMap.put("m3_2", position);

        position = new _Position(0, 0, 100, 65);
        positionHashMap.put("m4_0", position);
        position = new _Position(0, 65, 33, 35);
        positionHashMap.put("m4_1", position);
        position = new _Position(33, 65, 33, 35);
        positionHashMap.put("m4_2", position);
        position = new _Position(66, 65, 34, 35);
        positionHashMap.put("m4_3", position);

        position = new _Position(0, 0, 100, 50);
        positionHashMap.put("m5_0", position);
        position = new _Position(0, 50, 50, 25);
        positionHashMap.put("m5_1", position);
        position = new _Position(50, 50, 50, 25);
        positionHashMap.put("m5_2", position);
        position = new _Position(0, 75, 50, 25);
        positionHashMap.put("m5_3", position);
        position = new _Position(50, 75, 50, 25);
        positionHashMap.put("m5_4", position);

        position = new _Position(0, 0, 50, 50);
        positionHashMap.put("m6_0", position);
        position = new _Position(50, 0, 50, 50);
        positionHashMap.put("m6_1", position);
        position = new _Position(0, 50, 50, 25);
        positionHashMap.put("m6_2", position);
        position = new _Position(50, 50, 50, 25);
        positionHashMap.put("m6_3", position);
        position = new _Position(0, 75, 50, 25);
        positionHashMap.put("m6_4", position);
        position = new _Position(50, 75, 50, 25);
        positionHashMap.put("m6_5", position);

        position = new _Position(0, 0, 50, 50);
        positionHashMap.put("m7_0", position);
        position = new _Position(50, 0, 50, 25);
        positionHashMap.put("m7_1", position);
        position = new _Position(50, 25, 50, 25);
        positionHashMap.put("m7_2", position);
        position = new _Position(0, 50, 50, 25);
        positionHashMap.put("m7_3", position);
        position = new _Position(50, 50, 50, 25);
        positionHashMap.put("m7_4", position);
        position = new _Position(0, 75, 50, 25);
        positionHashMap.put("m7_5", position);
        position = new _Position(50, 75, 50, 25);
        positionHashMap.put("m7_6", position);
    }

    /**
     * The landscape tables mirror the portrait idea along the width. The first tile takes the left
     * 65% or 50%, and the rest fill columns to its right. In l_m6, for example, the column from 50
     * to 75 holds two halves and the column from 75 to 100 holds three thirds.
     */
    private void init_landscape() {
        _Position position;

        position = new _Position(0, 0, 100, 100);
        positionHashMap.put("l_m1_0", position);

        position = new _Position(0, 0, 65, 100);
        positionHashMap.put("l_m2_0", position);
        position = new _Position(65, 0, 35, 100);
        positionHashMap.put("l_m2_1", position);

        position = new _Position(0, 0, 65, 100);
        positionHashMap.put("l_m3_0", position);
        position = new _Position(65, 0, 35, 50);
        positionHashMap.put("l_m3_1", position);
        position = new _Position(65, 50, 35, 50);
        positionHashMap.put("l_m3_2", position);

        position = new _Position(0, 0, 65, 100);
        positionHashMap.put("l_m4_0", position);
        position = new _Position(65, 0, 35, 33);
        positionHashMap.put("l_m4_1", position);
        position = new _Position(65, 33, 35, 33);
        positionHashMap.put("l_m4_2", position);
        position = new _Position(65, 66, 35, 34);
        positionHashMap.put("l_m4_3", position);

        position = new _Position(0, 0, 50, 100);
        positionHashMap.put("l_m5_0", position);
        position = new _Position(50, 0, 25, 50);
        positionHashMap.put("l_m5_1", position);
        position = new _Position(75, 0, 25, 50);
        positionHashMap.put("l_m5_2", position);
        position = new _Position(50, 50, 25, 50);
        positionHashMap.put("l_m5_3", position);
        position = new _Position(75, 50, 25, 50);
        positionHashMap.put("l_m5_4", position);

        position = new _Position(0, 0, 50, 100);
        positionHashMap.put("l_m6_0", position);
        position = new _Position(50, 0, 25, 50);
        positionHashMap.put("l_m6_1", position);
        position = new _Position(50, 50, 25, 50);
        positionHashMap.put("l_m6_2", position);
        position = new _Position(75, 0, 25, 33);
        positionHashMap.put("l_m6_3", position);
        position = new _Position(75, 33, 25, 33);
        positionHashMap.put("l_m6_4", position);
        position = new _Position(75, 66, 25, 34);
        positionHashMap.put("l_m6_5", position);

        position = new _Position(0, 0, 50, 100);
        positionHashMap.put("l_m7_0", position);
        position = new _Position(50, 0, 25, 33);
        positionHashMap.put("l_m7_1", position);
        position = new _Position(75, 0, 25, 33);
        positionHashMap.put("l_m7_2", position);
        position = new _Position(50, 33, 25, 33);
        positionHashMap.put("l_m7_3", position);
        position = new _Position(75, 33, 25, 33);
        positionHashMap.put("l_m7_4", position);
        position = new _Position(50, 66, 25, 34);
        positionHashMap.put("l_m7_5", position);
        position = new _Position(75, 66, 25, 34);
        positionHashMap.put("l_m7_6", position);
    }

    /**
     * This method does not request a new layout. The change is applied only on the next measure
     * and layout pass.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void addView(View child) {
        // This overload refuses an eighth child, so the count stays inside the tables, which only
        // go up to m7.
        if(getChildCount() == MAX_CHILD_CNT) {
            LogHelper.d(TAG, "addView max 3 child cnt");
            return;
        }
        super.addView(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For an UNSPECIFIED spec this yields Integer.MAX_VALUE. For AT_MOST and EXACTLY it yields
        // the size carried in the spec.
        int w = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        int h = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);

            if (childView.getVisibility() != GONE) {
                // The count includes GONE children, and i indexes over all children. A hidden
                // child still reserves its tile, and that tile is left empty rather than reflowed.
                int childCnt = getChildCount();

                // get position
                String size;
                String orientationText;
                // With more than seven children the prefix is empty, so the key becomes just the
                // index (for example "0"). That key is not in the map, so the lookup fails.
                if(childCnt == 1) {
                    orientationText = (orientation == 1) ? "m1_" : "l_m1_";
                } else if (childCnt == 2) {
                    orientationText = (orientation == 1) ? "m2_" : "l_m2_";
                } else if (childCnt == 3) {
                    orientationText = (orientation == 1) ? "m3_" : "l_m3_";
                } else if (childCnt == 4) {
                    orientationText = (orientation == 1) ? "m4_" : "l_m4_";
                } else if (childCnt == 5) {
                    orientationText = (orientation == 1) ? "m5_" : "l_m5_";
                } else if (childCnt == 6) {
                    orientationText = (orientation == 1) ? "m6_" : "l_m6_";
                } else if (childCnt == 7) {
                    orientationText = (orientation == 1) ? "m7_" : "l_m7_";
                } else
                    orientationText = "";

                // Example: in portrait with 3 children, child 2 gives the key "m3_2", which maps
                // to the tile (50, 65, 50, 35).
                size = orientationText + String.valueOf(i);

                // adjust childView size
                _Position position = positionHashMap.get(size);
                // A missed lookup ends the whole pass, so the remaining children are not measured
                // at all.
                if(position == null) {
                    LogHelper.d(TAG, "position ERROR");
                    return;
                }

                // The multiplication comes before the division, which keeps integer precision. For
                // tile "m3_2" on a 1080x1920 view, this gives 50*1080/100 = 540 wide and
                // 35*1920/100 = 672 high.
                int childWidth = position.widthPercent * w / 100;
                int childHeight = position.heightPercent * h / 100;

                int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
                // Both specs are EXACTLY, so a child that respects its spec ends up at exactly the
                // tile size.
                childView.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    /**
     * This repeats the key selection from onMeasure, using the same count, index and orientation,
     * so each child is placed in the tile it was measured for.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // left and top are in the parent's coordinates, while child.layout expects coordinates
        // relative to this view, so only the size is taken from them.
        int w = right - left;
        int h = bottom - top;

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);

            if (childView.getVisibility() != GONE) {
                // get position
                int childCnt = getChildCount();
                String orientationText;
                if(childCnt == 1) {
                    orientationText = (orientation == 1) ? "m1_" : "l_m1_";
                } else if (childCnt == 2) {
                    orientationText = (orientation == 1) ? "m2_" : "l_m2_";
                } else if (childCnt == 3) {
                    orientationText = (orientation == 1) ? "m3_" : "l_m3_";
                } else if (childCnt == 4) {
                    orientationText = (orientation == 1) ? "m4_" : "l_m4_";
                } else if (childCnt == 5) {
                    orientationText = (orientation == 1) ? "m5_" : "l_m5_";
                } else if (childCnt == 6) {
                    orientationText = (orientation == 1) ? "m6_" : "l_m6_";
                } else if (childCnt == 7) {
                    orientationText = (orientation == 1) ? "m7_" : "l_m7_";
                } else
                    orientationText = "";

                String size = orientationText + String.valueOf(i);

                // gravity center
                _Position position = positionHashMap.get(size);
                if(position == null) {
                    LogHelper.d(TAG, "position ERROR");
                    return;
                }

                int childWidth = position.widthPercent * w / 100;
                int childHeight = position.heightPercent * h / 100;
                int childX  = position.xPercent * w / 100;
                // The tile origin is the percentage offset, with the same integer rounding as the
                // size. For example, "m3_2" on a 1080x1920 view starts at 540, 1248.
                int childY  = position.yPercent * h / 100;

                int widthDifference = childWidth - childView.getMeasuredWidth();
                // Half the spare width is added to the left edge. For a 540-pixel tile holding a
                // child measured at 500, that adds 20 pixels. When the child matches its tile
                // exactly, the offset is zero.
                int childLeft = childX + widthDifference / 2;
                int childHeightDifference = childHeight - childView.getMeasuredHeight();
                int childTop = childY + childHeightDifference / 2;
                int childRight = childLeft + childView.getMeasuredWidth();
                int childBottom = childTop + childView.getMeasuredHeight();
                // The right and bottom edges come from the measured size, not the tile size, so a
                // child keeps its own measured size.
                childView.layout(childLeft, childTop, childRight, childBottom);
            }
        }
    }

    /**
     * Returning false means pressed feedback on children appears at once instead of being delayed,
     * as it would be in a scrolling container.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
