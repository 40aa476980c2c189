/*
 * Mirrors one drawing-board page stored under boardKey/pages/pageKey in a Firebase realtime
 * database onto local drawing objects and a shared canvas. startListener subscribes to the page's
 * background image node. Each background value loads a bitmap through Glide, scaled to the set
 * resolution, and then calls listenPaths. listenPaths counts the existing paths once and then
 * attaches a child listener that turns each path snapshot into a ReceiveDrawingData held in
 * receiveDrawingPathDatas. That map is guarded by synchronizing on itself and is shared by the
 * Firebase callbacks, the timer threads and the drawing methods reAllDrawPath and drawSubPath.
 * closed detaches the page listeners and frees the background bitmap.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.ScalingUtilities;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ListenDrawingPageData {
    private static final String TAG = ListenDrawingPageData.class.getSimpleName();
    private Context context;
    private String boardKey;
    private String pageKey;
    private Firebase ref_background;
    private Firebase ref_ControllerWatching;
    private Firebase ref_paths;
    private ValueEventListener value_background;
    private ValueEventListener value_ControllerWatching;
    private ChildEventListener child_paths;
    /**
     * Restarted on each path added during the initial load, so it fires only once arrivals pause.
     */
    private Timer mFirstDrawTimer;
    /**
     * Coalesces a burst of remote removals into a single full redraw.
     */
    private Timer mReAllDrawTimer;

    private int resWidth;
    private int resHeight;
    /**
     * While true, onChildRemoved returns at once, so a bulk removal neither flags entries nor
     * schedules redraw timers.
     */
    private boolean nowExecuteRemoveAllPath = false;
    private PageInterface pageInterface;
    private String myId;

    /**
     * Becomes true once the initial batch of paths counts as drawn. It gates drawSubPath and is
     * handed to each new ReceiveDrawingData.
     */
    private boolean isFirstDrawFinish = false;

    private Bitmap pageBackgroundBitmap;
    /**
     * Kept so changedDrawingSize can reload the same background at a new size.
     */
    private String backgroundPath = "";
    private Canvas cacheCanvas;

    private Paint mTextRectPaint;
    /**
     * Key of a path that reAllDrawPath skips; null means no path is skipped.
     */
    private String mNoDrawPath;

    /**
     * Builds a round-jointed, anti-aliased stroke paint 5 pixels wide; it runs once from the
     * constructor.
     */
    public void initializeTextHighLightPen() {
        mTextRectPaint = new Paint();
        mTextRectPaint.setAntiAlias(true);
        mTextRectPaint.setDither(true);
        mTextRectPaint.setColor(0xFF03A9F4);
        mTextRectPaint.setStyle(Paint.Style.STROKE);
        mTextRectPaint.setStrokeJoin(Paint.Join.ROUND);
        mTextRectPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextRectPaint.setStrokeWidth(5);
    }

    /**
     * Reads the current user's id from the local database. drawSubPath and
     * findAvaiableMovingObject use it to tell this user's paths apart. Nothing is subscribed until
     * startListener is called.
     */
    public ListenDrawingPageData(Context context, String boardKey, String pageKey, PageInterface pageInterface) {
        this.context  = context;
        this.boardKey = boardKey;
        this.pageKey  = pageKey;
        this.pageInterface = pageInterface;
        myId = DBManager.getInstance(context).selectUserInfo().user_id;
        initializeTextHighLightPen();

        LogHelper.d(TAG, "ListenDrawingPageData boardKey = " + boardKey + " , pageKey = " + pageKey);
    }

    /**
     * Paths are not subscribed here directly; that happens only after the first background value
     * arrives and its handler calls listenPaths.
     */
    public void startListener()
    {
        listenBackgroundImg();
        listencControllerWatching();
        listenOwner();
        listenPageWidth();
        listenPageHeight();
    }

    /**
     * Each path object reads these values when it is created, so they should be set before paths
     * arrive. Objects that already exist keep their old size until changedDrawingSize rebuilds
     * them.
     */
    public void setSize(int resWidth, int resHeight) {
        this.resWidth = resWidth;
        this.resHeight = resHeight;
    }

    /**
     * Each new ReceiveDrawingData receives this canvas at creation.
     */
    public void setCanvas(Canvas cacheCanvas)
    {
        this.cacheCanvas = cacheCanvas;
    }

    /**
     * The count includes entries flagged isDeleted, because a remote removal only flags them.
     */
    public int getPagePathCnt()
    {
        int pathCnt = 0;
        synchronized (receiveDrawingPathDatas) {
            pathCnt = receiveDrawingPathDatas.size();
        }
        return pathCnt;
    }

    public void setNowExecuteRemoveAllPath(boolean nowExecuteRemoveAllPath) {
        this.nowExecuteRemoveAllPath = nowExecuteRemoveAllPath;
    }

    /**
     * Clears the path objects first so that each detaches its own point listener. Nulling
     * ref_paths lets a later listenPaths attach again.
     */
    public void closed()
    {
        clearDrawingPathDatas();

        if(ref_background != null) {
            ref_background.removeEventListener(value_background);
            ref_background = null;
        }

        if(ref_ControllerWatching != null) {
            ref_ControllerWatching.removeEventListener(value_ControllerWatching);
            ref_ControllerWatching = null;
        }

        if(ref_paths != null) {
            ref_paths.removeEventListener(child_paths);
            ref_paths = null;
        }

        if(pageBackgroundBitmap != null)
        {
            pageBackgroundBitmap.recycle();
            pageBackgroundBitmap = null;
        }
    }

    /**
     * Fires on every change of the background node and reloads the image each time. The ref_paths
     * guard in listenPaths means only the first value actually leads to a path subscription.
     */
    private void listenBackgroundImg()
    {
        String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/background_img/";
        ref_background = new Firebase(url);
        value_background = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Concatenation turns whatever value type arrives into text.
                backgroundPath = ""+dataSnapshot.getValue();
                LogHelper.d(TAG, "listenBackgroundImg = " + backgroundPath);

                createBackgroundImageFromServer(backgroundPath);
                
                listenPaths();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        ref_background.addValueEventListener(value_background);
    }
    /**
     * Keeps a persistent listener on the controller-watching flag until closed removes it.
     */
    private void listencControllerWatching()
    {
        String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/isControllerWatching/";
        ref_ControllerWatching = new Firebase(url);
        value_ControllerWatching = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        ref_ControllerWatching.addValueEventListener(value_ControllerWatching);
    }

    /**
     * One-shot read; no reference to it is kept, so closed has nothing to detach.
     */
    private void listenOwner()
    {
        String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/owner/";
        Firebase temp = new Firebase(url);
        temp.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * One-shot read of the stored page width.
     */
    private void listenPageWidth()
    {
        String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/page_width/";
        Firebase temp = new Firebase(url);
        temp.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * One-shot read of the stored page height.
     */
    private void listenPageHeight()
    {
        String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/page_height/";
        Firebase temp = new Firebase(url);
        temp.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }


    /**
     * Keyed by Firebase path key, with insertion order kept, so full redraws follow arrival order.
     * An entry removed remotely stays here with isDeleted set until removePathData,
     * reListenPathValue or clearDrawingPathDatas drops it.
     */
    private LinkedHashMap<String, ReceiveDrawingData> receiveDrawingPathDatas = new LinkedHashMap<>();
    /**
     * Reads each field as a string, left empty when the child is absent. A snapshot missing owner,
     * color or type is logged and ignored, and so is a text snapshot missing any of its six text
     * fields. For example, if a path is removed and then re-added under the same key, the entry
     * found here gets isDeleted cleared and the page is redrawn, and no second object is built.
     */
    private synchronized void CreateReceiveDrawingData(DataSnapshot dataSnapshot, String pathKey) throws Exception
    {
        synchronized (receiveDrawingPathDatas) {
            String owner = "";
            String color = "";
            String width = "";
            String isCompletePath = "";
            String type = "";
            String alpha = "";
            String fontsize = "";
            String message = "";
            String bold = "";
            String italic = "";
            String underline = "";
            String rect = "";

            if (dataSnapshot.hasChild("owner")) {
                owner = "" + dataSnapshot.child("owner").getValue();
            }
            if (dataSnapshot.hasChild("color")) {
                color = "" + dataSnapshot.child("color").getValue();
            }
            if (dataSnapshot.hasChild("width")) {
                width = "" + dataSnapshot.child("width").getValue();
            }
            if (dataSnapshot.hasChild("isCompletePath")) {
                isCompletePath = "" + dataSnapshot.child("isCompletePath").getValue();
            }

            if (dataSnapshot.hasChild("type")) {
                type = "" + dataSnapshot.child("type").getValue();
            }
            if (dataSnapshot.hasChild("alpha")) {
                alpha = "" + dataSnapshot.child("alpha").getValue();
            }
            /////////////////////////// IF TYPE IS TEXT //////////////////////////
            if (dataSnapshot.hasChild("fontsize")) {
                fontsize = "" + dataSnapshot.child("fontsize").getValue();
            }
            if (dataSnapshot.hasChild("message")) {
                message = "" + dataSnapshot.child("message").getValue();
            }
            if (dataSnapshot.hasChild("bold")) {
                bold = "" + dataSnapshot.child("bold").getValue();
            }
            if (dataSnapshot.hasChild("italic")) {
                italic = "" + dataSnapshot.child("italic").getValue();
            }

            if (dataSnapshot.hasChild("underline")) {
                underline = "" + dataSnapshot.child("underline").getValue();
            }

            if (dataSnapshot.hasChild("rect")) {
                rect = "" + dataSnapshot.child("rect").getValue();
            }
            //////////////////////////////////////////////////////////////////////

            if (owner.isEmpty() || color.isEmpty() || type.isEmpty()) {
                LogHelper.d(TAG, "listenPaths abnormal path = " + pathKey);
                return;
            }

            // Text paths need every text attribute; stroke paths are accepted without them.
            if (type.equals("text")) {
                if (fontsize.isEmpty() || message.isEmpty() || bold.isEmpty() || italic.isEmpty() || underline.isEmpty() || rect.isEmpty()) {
                    LogHelper.d(TAG, "listenPaths abnormal text path = " + pathKey);
                    return;
                }
            }


            boolean isAlreadExisted = false;

            ReceiveDrawingData alreadExistedReceiveDrawingData = receiveDrawingPathDatas.get(pathKey);
            if (alreadExistedReceiveDrawingData != null) {
                String alreadExistedPathKey = alreadExistedReceiveDrawingData.getPathKey();

                if (pathKey.equals(alreadExistedPathKey)) {
                    alreadExistedReceiveDrawingData.isDeleted = false;
                    isAlreadExisted = true;
                }
            }


            // The new object takes the current size, canvas and first-draw state, so values set
            // later do not reach it.
            if (!isAlreadExisted) {
                ReceiveDrawingData receiveDrawingData = new ReceiveDrawingData(context, boardKey, pageKey, pathKey, isCompletePath, color, width, resWidth, resHeight, cacheCanvas, owner, alpha, type);
                receiveDrawingData.initPaint();
                receiveDrawingData.setFirstDrawFinish(isFirstDrawFinish);//isFirstDrawFinish 값이 true 로 되는 시점은 모든 패스를 그린 시점 이다.
                if (type.equals("text")) {
                    receiveDrawingData.setMessage(message);
                    receiveDrawingData.setFontSize(fontsize);
                    // A style flag counts as set only when its stored value is exactly "1".
                    receiveDrawingData.setTextTypeFace(bold.equals("1"), italic.equals("1"), underline.equals("1"));

                    receiveDrawingData.setFirebaseTextRect(rect);
                }
                // The object starts its own point subscription and worker thread before it is
                // stored.
                receiveDrawingData.listenPoints();
                receiveDrawingData.startThread();

                receiveDrawingPathDatas.put(pathKey, receiveDrawingData);
            } else {
                LogHelper.d(TAG, "alread has drawing object = " + pathKey);
                // A full redraw makes a revived path visible again, because its pixels were
                // cleared when it was flagged.
                reAllDrawPath("CreateReceiveDrawingData isAlreadExisted");
            }
        }
    }

    /**
     * Called from the first-draw timer so that every object created during the initial load learns
     * the load has finished.
     */
    private void setCanReceiveDrawingData()
    {
        synchronized (receiveDrawingPathDatas) {
            if (receiveDrawingPathDatas.size() > 0) {
                for (ReceiveDrawingData data : receiveDrawingPathDatas.values()) {
                    data.setFirstDrawFinish(true);
                }
            }
        }
    }

    /**
     * A one-shot count of the paths node decides whether an initial batch is expected. With zero
     * children, isFirstDrawFinish is set to true at once and no first-draw timer is ever
     * scheduled.
     */
    private void listenPaths()
    {
        LogHelper.d(TAG, "listenPaths");
        if(ref_paths != null)
        {
            LogHelper.d(TAG, "listenPaths already ref_paths listen");
            return;
        }

        String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/";
        new Firebase(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long pathCnt = dataSnapshot.getChildrenCount();
                LogHelper.d(TAG, "listenPaths pathCnt = " + pathCnt);

                if(pathCnt == 0)//해당 페이지에 첫 방문인 사용자는 모든 패스를 그린것으로 간주 한다.
                    isFirstDrawFinish = true;
                else
                    isFirstDrawFinish = false;

                listenPaths2();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    /**
     * Synchronized and rechecks ref_paths, so overlapping calls from listenPaths attach only one
     * child listener. Firebase then reports each existing child through onChildAdded before
     * reporting new ones.
     */
    private synchronized void listenPaths2()
    {

        if(ref_paths != null)
        {
            LogHelper.d(TAG, "listenPaths already ref_paths listen");
            return;
        }

        String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/";
        ref_paths = new Firebase(url);
        child_paths = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    final String pathKey = "" + dataSnapshot.getKey();
                    // If this throws, the exception is logged below and no first-draw timer is
                    // scheduled for this child.
                    CreateReceiveDrawingData(dataSnapshot, pathKey);

                    //잠시 동안 추가되는 패스가 없으면 처음 그리기가 끝난 것으로 간주 한다.
                    if(!isFirstDrawFinish)
                    {
                        // Debounce: the timer fires 50 ms after the last added path and then waits
                        // another 200 ms. For example, with paths added at 0, 30 and 60 ms, the
                        // first two timers are cancelled, the third runs at 110 ms, and the redraw
                        // starts at about 310 ms.
                        if(mFirstDrawTimer != null)
                        {
                            mFirstDrawTimer.cancel();
                        }

                        mFirstDrawTimer = new Timer();
                        mFirstDrawTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                setCanReceiveDrawingData();
                                reAllDrawPath("onChildAdded mFirstDrawTimer");
                                // Set only after the redraw, so drawSubPath stays off until all
                                // initial paths are on the canvas.
                                isFirstDrawFinish = true;
                            }
                        }, 50);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error listenPaths onChildAdded " + e.getMessage());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (nowExecuteRemoveAllPath)//모두지우기를 위해 removeAll 가 실행중이라면 리턴
                    return;
                final String pathKey = "" + dataSnapshot.getKey();

                // Only flags the entry and keeps it, so a later add with the same key can revive
                // it without building a new object.
                synchronized (receiveDrawingPathDatas) {
                    ReceiveDrawingData receiveDrawingData = receiveDrawingPathDatas.get(pathKey);
                    if (receiveDrawingData != null) {
                        String alreadExistedPathKey = receiveDrawingData.getPathKey();

                        if (pathKey.equals(alreadExistedPathKey)) {
                            receiveDrawingData.isDeleted = true;
                        }
                    }
                }

                //연속된 이벤트 가 발생되잇다면 취소
                if(mReAllDrawTimer != null)
                {
                    mReAllDrawTimer.cancel();
                }

                // Each removal restarts a 50 ms delay, so several removals in a row lead to one
                // redraw.
                mReAllDrawTimer = new Timer();
                mReAllDrawTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        reAllDrawPath("onChildRemoved mReAllDrawTimer");
                    }
                }, 50);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        ref_paths.addChildEventListener(child_paths);
    }

    /**
     * Drops the local object and its point listener, then fetches the path node once and rebuilds
     * it through CreateReceiveDrawingData. An unknown key is ignored. The fetch callback runs
     * later, outside this lock.
     */
    public void reListenPathValue(final String pathsKey)
    {
        LogHelper.d(TAG, "reListenPathValue = " + pathsKey);
        synchronized (receiveDrawingPathDatas) {
            final ReceiveDrawingData receiveDrawingData = receiveDrawingPathDatas.get(pathsKey);
            if(receiveDrawingData==null)
                return;

            receiveDrawingData.unListen();
            receiveDrawingPathDatas.remove(pathsKey);

            String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/" + pathsKey;
            Firebase firebase = new Firebase(url);
            firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        CreateReceiveDrawingData(dataSnapshot, pathsKey);
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error reListenPathValue onDataChange " + e.getMessage());
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            });
        }
    }

    /**
     * Pass null to draw every path again.
     */
    public void setNoDrawPath(String mNoDrawPath) {
        this.mNoDrawPath = mNoDrawPath;
    }

    /**
     * Asks the host to repaint the background first, then draws every path that is neither deleted
     * nor excluded, using drawText for text and drawCanvas otherwise. A path that throws is logged
     * and the loop continues.
     */
    public synchronized void reAllDrawPath(String title)
    {
        LogHelper.d(TAG, "reAllDrawPath from " + title);
        synchronized (receiveDrawingPathDatas) {
            // Stays -1 for an empty map, so the second background request below fires only when
            // the map is non-empty and every entry is flagged deleted. For example, 3 entries all
            // deleted gives 3 == 3. If mNoDrawPath matches one of them, the count is 2, so there
            // is no second request.
            int deleteCnt = -1;

            if(pageInterface != null)
            {
                pageInterface.requestDrawBackground(pageKey);
            }

            if (receiveDrawingPathDatas.size() > 0) {
                deleteCnt = 0;

                for (ReceiveDrawingData drawingData : receiveDrawingPathDatas.values()) {
                    try {
                        if (mNoDrawPath != null) {
                            if (mNoDrawPath.equals(drawingData.getPathKey()))
                                continue;
                        }

                        if (!drawingData.isDeleted) {
                            if (drawingData.getType().equals("text")) {
                                drawingData.drawText();
                            } else {
                                drawingData.drawCanvas();
                            }
                        } else {
                            deleteCnt++;
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error reAllDrawPath " + e.getMessage());
                    }
                }
            }

            if (deleteCnt == receiveDrawingPathDatas.size()) {
                if (pageInterface != null) {
                    LogHelper.d(TAG, "reAllDrawPath check clear all.. so clear background");
                    pageInterface.requestDrawBackground(pageKey);
                }
            }
        }
    }

    /**
     * Host callback that repaints the page background for the given page key; it runs at the start
     * of every full redraw.
     */
    public interface PageInterface
    {
        void requestDrawBackground(String mPageKey);
    }

    /**
     * Rebuilds everything for a new size. It drops all path objects, reloads the background, and
     * detaches and nulls the child listener. listenPaths then re-runs the initial count and
     * recreates each path with the current size and canvas.
     */
    public synchronized void changedDrawingSize() {
        LogHelper.d(TAG, "changedDrawingSize");

        clearDrawingPathDatas();
        createBackgroundImageFromServer(backgroundPath);

        if(ref_paths != null)
        {
            ref_paths.removeEventListener(child_paths);
            ref_paths = null;
            child_paths = null;
        }

        listenPaths();
    }

    /**
     * An empty path with an existing bitmap recycles that bitmap and redraws without it. On a
     * successful load, the previous bitmap is recycled and replaced by one scaled with FIT logic
     * to resWidth by resHeight, followed by a full redraw. A failed load only logs and keeps the
     * old bitmap.
     */
    private void createBackgroundImageFromServer(final String path)
    {
        if(path == null)
        {
            LogHelper.d(TAG, "createBackgroundImageFromServer path is null");
            return;
        }
        if(path.isEmpty() && pageBackgroundBitmap != null)
        {
            LogHelper.d(TAG, "createBackgroundImageFromServer delete background img");
            pageBackgroundBitmap.recycle();
            pageBackgroundBitmap = null;
            reAllDrawPath("createBackgroundImageFromServer (1)");
            return;
        }

        Glide.with(context).asBitmap().load(path).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                LogHelper.e(TAG, "createBackgroundImageFromServer onResourceReady " + path);
                LogHelper.e(TAG, "onResourceReady " + width + " x " + height);

                if (pageBackgroundBitmap != null) {
                    pageBackgroundBitmap.recycle();
                }

                pageBackgroundBitmap = ScalingUtilities.createScaledBitmap(bitmap, resWidth, resHeight, ScalingUtilities.ScalingLogic.FIT);

                LogHelper.e(TAG, "pageBackgroundBitmap " + pageBackgroundBitmap.getWidth() + " x " + pageBackgroundBitmap.getHeight());

                reAllDrawPath("Glide onResourceReady");
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                LogHelper.e(TAG, "createBackgroundImageFromServer onLoadFailed = " + path);
            }
        });
    }

    /**
     * Draws onto the canvas passed in, not the cache canvas. Text objects appear here only while
     * they are in edit status, together with their focus rectangle. Any other object draws its sub
     * path with its own paint.
     */
    public synchronized void drawSubPath(Canvas canvas) {
        synchronized (receiveDrawingPathDatas) {
            if(!isFirstDrawFinish)//모든 패스를 한번 이상 그린 경우 자신의 폴리곤 그리기 그리고 서브 폴리곤 을 그린다.
                return;

            if (receiveDrawingPathDatas.size() > 0) {

                for (ReceiveDrawingData drawingData : receiveDrawingPathDatas.values()) {

                    if (myId.equals(drawingData.getOwner())
                            && drawingData.getIsCompletePath().equals("false")
                            )//자신이 그린 패스중에서 완성되지 않은것은 그리지 않는다.
                        continue;

                    if(drawingData.isDeleted)
                        continue;

                    if (drawingData.getType().equals("text")) {
                        if (drawingData.isEditStatus()) {
                            drawingData.drawText(canvas, drawingData.getTextPosition());
                            drawingData.drawObjectFocusRect(canvas);
                        }
                    } else {
                        canvas.drawPath(drawingData.getSubPath(), drawingData.getPaint());
                    }
                }
            }
        }//synchronized end
    }

    /**
     * Returns the live field, which closed and each background reload may recycle, so callers
     * should not keep it.
     */
    public Bitmap getBackgroundBtimap()
    {
        return pageBackgroundBitmap;
    }

    /**
     * Considers only text objects owned by the current user and returns null when none contains
     * the point. The scan keeps the last match in insertion order, so where rectangles overlap,
     * the most recently added object wins.
     */
    public ReceiveDrawingData findAvaiableMovingObject(float cur_x, float cur_y) {
        synchronized (receiveDrawingPathDatas) {
            ReceiveDrawingData receiveDrawingDataInner = null;
            if (receiveDrawingPathDatas.size() > 0) {
                for (ReceiveDrawingData drawingData : receiveDrawingPathDatas.values()) {
                    if (!drawingData.getType().equals("text")) {
                        continue;
                    }

                    if (!drawingData.getOwner().equals(myId)) {
                        continue;
                    }

                    RectF objectRect = drawingData.getTextTargetRect();
                    if (objectRect != null) {
                        if (objectRect.contains(cur_x, cur_y)) {

                            receiveDrawingDataInner = drawingData;
                        }
                    }
                }
            }
            return receiveDrawingDataInner;
        }
    }

    /**
     * Local removal only: it stops the object's point listener and does not redraw.
     */
    public void removePathData(String pathKey) {
        synchronized (receiveDrawingPathDatas) {
            ReceiveDrawingData removeTemp = receiveDrawingPathDatas.remove(pathKey);
            if (removeTemp != null) {
                removeTemp.unListen();
            }
        }
    }

    /**
     * removeValue is asynchronous, so the local entry is already gone when onChildRemoved fires.
     * That handler then finds nothing to flag and only schedules the redraw.
     */
    public void removePath(String pathKey) {
        //파폐스 데이터 서버에서 지우기
        String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/" + pathKey;
        new Firebase(url).removeValue();
        //리스너 제거
        removePathData(pathKey);
    }

    /**
     * Detaches every object's point listener before emptying the map. It does not redraw.
     */
    public void clearDrawingPathDatas() {
        synchronized (receiveDrawingPathDatas) {
            for (ReceiveDrawingData data : receiveDrawingPathDatas.values()) {
                data.unListen();
            }
            receiveDrawingPathDatas.clear();
        }
    }
}//ListenDrawingPageData class end
