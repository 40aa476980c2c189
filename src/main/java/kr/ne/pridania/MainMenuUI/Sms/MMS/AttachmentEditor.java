/*
 * Keeps up to MMSUtil.MAX_ATTACH_CNT slide pages as child views, and each view's tag is its
 * SlidePage. createSlidePage gives a new page the shared handler and this editor as its callback.
 * reIndex then renumbers every page by position and refreshes its "n/total" label. setHandler must
 * be called before createSlidePage, because each page copies the handler only when it is created.
 */
package kr.ne.pridania.MainMenuUI.Sms.MMS;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import kr.ne.pridania.aar.LogHelper;

public class AttachmentEditor extends LinearLayout
        implements SlidePage.SlidePageActionInterface {

    private final static String TAG = AttachmentEditor.class.getSimpleName();
    private Context mContext;
    private Handler mHandler;

    private int mFocusedIndex = -1;

    public AttachmentEditor(Context context) {
        super(context);
        mContext = context;
    }

    public AttachmentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AttachmentEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }

    /**
     * Returns false and adds nothing once the child count equals the cap, so with a cap of 3 a
     * fourth page is refused.
     */
    public boolean createSlidePage(WorkingMessage wm){
        int pageCnt = getChildCount();
        if ( pageCnt == MMSUtil.MAX_ATTACH_CNT)
            return false;

        SlidePage sp = new SlidePage(mContext);
        View pageView;

        sp.workingMessage = wm;
        sp.slidePageActionInterface = this;
        sp.mHandler = mHandler;
        pageView = sp.createSlidePageView();
        pageView.setTag(sp);

        addView(pageView);

        // Renumbering after addView gives the new page its index and refreshes every label: adding
        // a second page shows "2/2" on it and turns the first from "1/1" into "1/2".
        reIndex();

        return true;
    }

    private void reIndex(){
        int pCnt = getChildCount();
        for (int i=0; i<pCnt; i++){
            View pv = getChildAt(i);
            SlidePage sp = (SlidePage)pv.getTag();
            sp.index = i;
            sp.updatePageCnt(pCnt);
        }
    }

    @Override
    public void requestDeteleSlide(int index){
        int pCnt = getChildCount();
        View pv ;
        SlidePage sp;
        try{
            // Matches on the stored index, which equals the child position after each reIndex. An
            // exception is only logged, and reIndex still runs.
            for (int i=0; i<pCnt; i++){
                pv = getChildAt(i);
                sp = (SlidePage)pv.getTag();
                if (sp.index == index){
                    removeViewAt(i);
                    break;
                }
            }
        }catch (Exception e){
            LogHelper.e(TAG, "Error requestDeteleSlide " + e.getMessage());
        }

        reIndex();
    }

    @Override
    public void notifyHasFocus(int index){
        mFocusedIndex = index;
    }
}
