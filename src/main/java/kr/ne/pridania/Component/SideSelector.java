/*
 * Draws each entry of CommUtil.letters in an equal horizontal band. On down, move and up it maps
 * the touch's y to a letter index and reports it to the callback. It then asks the list adapter,
 * unwrapped from any header wrapper, for that section's first position and scrolls the ListView
 * there. setListView must be called for touches to do anything beyond being consumed.
 */
package kr.ne.pridania.Component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import kr.ne.pridania.Util.CommUtil;

/**
 * Vertical index bar of CommUtil.letters beside a list. Touching a letter moves the list to the
 * first row of that letter (through the adapter's SectionIndexer) and reports the letter.
 */
public class SideSelector extends View {

    public interface UpdateLetterInterface {
        void updateLetter(int index, MotionEvent event);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;
    private UpdateLetterInterface updateLetterInterface;

    public SideSelector(Context context) {
        this(context, null);
    }

    public SideSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListView(ListView listView, UpdateLetterInterface updateLetterInterface) {
        this.listView = listView;
        this.updateLetterInterface = updateLetterInterface;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter gets an equal share of the height. Its text size is 80% of that share or of
        // the width, whichever is smaller.
        float itemHeight = getHeight() / (float) CommUtil.letters.length;
        paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < CommUtil.letters.length; i++) {
            // The baseline sits 20% above the bottom of each letter's band, so the text stays
            // inside it.
            canvas.drawText(CommUtil.letters[i], getWidth() / 2f, itemHeight * (i + 1) - itemHeight * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Other actions, such as cancel, go to the default handling.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // For example, with 20 letters and a height of 600, y = 95 gives 95 / 600 * 20 = 3.17, so
        // index 3.
        int index = (int) (event.getY() / getHeight() * CommUtil.letters.length);
        // A drag can move above or below the view, giving a negative index or one past the end, so
        // the index is clamped to a real letter.
        index = Math.max(0, Math.min(CommUtil.letters.length - 1, index));
        if (updateLetterInterface != null) {
            updateLetterInterface.updateLetter(index, event);
        }
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            // A ListView with headers or footers wraps its adapter, so the SectionIndexer has to
            // be read from the wrapped adapter.
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof SectionIndexer) {
                int position = ((SectionIndexer) adapter).getPositionForSection(index);
                // A negative position from the indexer leaves the list where it is.
                if (position >= 0) {
                    // Section positions count only adapter rows, so the header count is added to
                    // land on the right ListView row.
                    listView.setSelection(position + listView.getHeaderViewsCount());
                }
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            // Reports a click on release so accessibility services see the touch as a click.
            performClick();
        }
        // Consuming the down event keeps the move and up events coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
