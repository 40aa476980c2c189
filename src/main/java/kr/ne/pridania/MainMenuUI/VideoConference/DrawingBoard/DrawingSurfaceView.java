/*
 * Renders one shared drawing-board page on a SurfaceView and turns touches into pen strokes, text
 * objects, object edits and pan/zoom changes. Finished strokes and texts are handed to
 * SendDrawingData objects, and the page's received content comes from a ListenDrawingPageData that
 * draws into the same off-screen bitmap. A background DrawingThread repaints the surface about
 * every 50 ms by copying that bitmap through the pan/zoom matrix and drawing the live stroke on
 * top. Touch coordinates are mapped back into bitmap space by convertScaleTouchXY, so strokes keep
 * bitmap coordinates at any zoom. surfaceChanged must run before drawing, saving or background
 * painting, because it creates backBuffer, cacheCanvas and the page listener.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.firebase.client.Firebase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * SurfaceView 를 상속받아서 Drawing Board 영역을 구현하고, Firebase 에서의 업데이트를 수신해 화면으로 업데이트 하며, 화면에 그려진 내용을 Firebase로 업데이트 한다.
 * 화면 UI 변경이 필요시 DrawingUIInterface 를 설정해서 변경 노티를 받는다.
 */
public class DrawingSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "DrawingSurfaceView";

    // 터치하는 모드
    public static final int MODE_DRAWING = 0;
    public static final int MODE_TOUCH = 1;

    // TOUCH MODE
    private static final int TOUCH_NONE = 0;
    /**
     * Bit-flag values that say whether a MODE_TOUCH gesture is currently panning or pinch-zooming;
     * TOUCH_NONE blocks both until the next ACTION_DOWN or second finger.
     */
    private static final int TOUCH_DRAG = 0x01;
    private static final int TOUCH_ZOOM = 0x02;

    /**
     * Selects the touch pipeline in onTouchEvent: MODE_DRAWING builds strokes, MODE_TOUCH drives
     * the gesture detector, panning, zooming and object editing.
     */
    private int surface_action_mode = MODE_DRAWING;
    private int touchMode = TOUCH_NONE;   // 화면에나온 Path 처리의 경우
    private boolean objectEditMode = false;
    static final int OBJECT_NONE_TOUCH = -1;    // 선택된 객체가 없는 경우 이벤트
    static final int OBJET_IN_TOUCH = 0;        // 선택된 객체안에 포함되어 객채영역 터치되는 경우 이벤트
    static final int OBJECT_RESIZE_LEFT_TOUCH = 1;  // 선택된 객채일때 좌측 Resize 영역을 터치한 경우 이벤트
    static final int OBJECT_RESIZE_RIGHT_TOUCH = 2; // 선택된 객채일때 우측 Resize 영역을 터치한 경우 이벤트
    static final int OBJECT_DELETE_TOUCH = 3;   // 선택된 객채일때 삭제영역을 터치한 경우 이벤트
    int object_touch_start_action = OBJECT_NONE_TOUCH;  // Touch 이벤트 초기 이벤트 저장

    private Context context = null;
    private String mBoardKey;                           // 그리기용 Firebase DB key
    private String mCurrentPageKey;                     // 그리기 페이지 Firebase DB key
    private String board_write;                         // 그리기 방 write permission

    /**
     * Last accepted stroke point in bitmap coordinates while drawing; during a text resize drag
     * the same fields hold the previous finger x used as the resize anchor.
     */
    private float mX, mY;
    public static final float DEFAULT_PEN_SIZE = 10;
    private float mPenSize = DEFAULT_PEN_SIZE;
    private float newScaledWidth;                   // 화면에 실제 표시되는 이미지 Scale 적용 계산된 가로 크기
    private float newScaledHeight;                  // 화면에 실제 표시되는 이미지 Scale 적용 계산된 세로 크기
    /**
     * Minimum move, in bitmap pixels on either axis, before a new curve segment is added to the
     * live path; smaller moves are still sent but not drawn.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private Canvas cacheCanvas;                     // 화면에 보여지는 이미지 처리를 위한 Canvas 객체
    private Bitmap backBuffer;                      // 이미지 그리기 Bitmap 정보
    private Paint mBitmapPaint;                     // Bitmap 그리기 위한 Paint 객체
    private Path mPath;                             // Surface View 에 처리되는 mouse Path 저장객체
    private Paint mPaint;                           // Surface View 에 처리되는 mouse 펜 정보 저장객체
    private Paint mTextPaint;                       // Surface View 에 처리되는 mouse Text 정보 저장객체

    /**
     * Font levels are indexes into fontLevelList, which starts at this size, so level 40 maps to
     * size 80.
     */
    private static final int MID_FONT_LEVEL = 40;
    private ArrayList<Float> fontLevelList = new ArrayList<>();
    private int mFontLevel;                         // 현재 Text 폰트 Font Level 값

    /**
     * Kept separately because getPenAlpa reports the alpha given to setPenColor rather than
     * reading it back from the paint.
     */
    int penAlpa = 255;                              // 펜 Alpha 값
    private DrawingThread mThread = null;

    private ListenDrawingPageData listenPageData;   // 현재 페이지에서의 수신 처리 전용
    private boolean startTouch = false;
    private SendDrawingData sendDrawingData = null; // Drawing 전송을 위한 객체
    /**
     * One page listener per page key, filled in surfaceChanged; notifyPageChanged picks the
     * current page's entry from here.
     */
    private HashMap<String, ListenDrawingPageData> listenPageDataHashMap = new HashMap<>();
    /**
     * Undo history of locally created strokes and texts, newest last; undo removes from the end.
     */
    private ArrayList<SendDrawingData> drawingList = new ArrayList<>();
    /**
     * Items removed by undo; any new stroke or text clears it so redo cannot reapply an entry
     * after a newer action.
     */
    private Stack<SendDrawingData> redoDrawingStack = new Stack<>();

    private DrawingUIInterface drawingUIInterface = null;

    /**
     * Object currently selected for editing by a long press; non-null exactly while objectEditMode
     * is set by onLongPress until it is committed or cancelled.
     */
    private ReceiveDrawingData movingData = null;

    /**
     * When set, a single tap in MODE_TOUCH that hits no selected object asks the UI for a new
     * text-input popup.
     */
    private boolean isInputObjectMode = false;
    /**
     * Offset between the selected object's position and the finger at touch-down, so a drag moves
     * the object without snapping its corner to the finger.
     */
    private float move_x_abs;
    private float move_y_abs;

    /**
     * Callbacks to the hosting screen; every call site checks for a null interface, so the view
     * works without one set.
     */
    public interface DrawingUIInterface {
        void updateControllerWatching(String pageKey);  // 현재 보고 있는 페이지 변경 UI 처리
        void notifyDraw();                  // 실제 그리기 동작을 한 경우 UI 화면 업데이트 처리
        void showDeleteObjectPopup(ReceiveDrawingData movingData); //  선택된 객체 삭제 여부 팝업
        void notifyShowTextInputPopup(float x, float y, ReceiveDrawingData movingData); // 텍스트 입력을 위한 팝업창 노출
        void notifyCreateView();            // Surface View가 화면에 표시될 준비가 된 경우 UI 처리
    }

    /**
     * Inflation constructor; all constructors funnel into the three-argument one so init runs
     * once.
     */
    public DrawingSurfaceView(Context ct, AttributeSet attrs) {
        this(ct, attrs, 0);
    }

    public DrawingSurfaceView(Context ct, AttributeSet attrs, int defStyleAttr) {
        super(ct, attrs, defStyleAttr);
        context = ct;
        init();
    }

    public DrawingSurfaceView(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Registers the surface callback so surfaceCreated/Changed/Destroyed drive the render thread
     * and bitmap lifecycle, then prepares paints, font sizes and the gesture detector.
     */
    private void init() {
        LogHelper.d(TAG, "DrawingSurfaceView init");

        getHolder().addCallback(this);

        // Bitmap 확대/축소 표시시 필터링 적용
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPath = new Path();

        // 그리기 위한 Pen 객체
        mPaint = new Paint();

        // Text 표시용 객체
        mTextPaint = new Paint();

        initializePen();
        initFontSize();

        // Created here because onTouchEvent feeds it every MODE_TOUCH event.
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Pen 및 Text 표시용 객체들 초기 셋팅
     */
    public void initializePen() {
        // Stroke paint: round joins and caps make the quadratic segments of a stroke look
        // continuous.
        mPaint.setAntiAlias(true);  // ANTI ALIAS 적용
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mPenSize);        // 펜 사이즈 적용

        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.BLACK);
    }

    /**
     * Fills 80 sizes, 40 through 119, so level n is size 40 + n; level 0 is 40 and level 79 is
     * 119.
     */
    private void initFontSize() {
        for (int i = MID_FONT_LEVEL; i < MID_FONT_LEVEL + 80; i++) {
            fontLevelList.add((float) i);
        }
        mFontLevel = MID_FONT_LEVEL;
    }

    /**
     * 현재 진행중인 Path 전체 삭제 여부를 설정한다.
     */
    public void setNowExecuteRemoveAllPath(boolean isExcute) {
        LogHelper.d(TAG, "setNowExecuteRemoveAllPath = " + isExcute);

        if (listenPageData != null) {
            listenPageData.setNowExecuteRemoveAllPath(isExcute);
        }
    }

    /**
     * 메모리에 보관된 Path 정보를 삭제처리한다.
     */
    public void clearDrawingPathDatas() {
        LogHelper.d(TAG, "clearDrawingPathDatas");
        if (listenPageData != null) {
            listenPageData.clearDrawingPathDatas();
        }
    }

    public void setTextTypeFace(boolean isBold, boolean isItalic, boolean isUnderline) {
        DrawingBoardUtilClass.setTextTypeFace(context, mTextPaint, isBold, isItalic, isUnderline);
    }

    public int getFontLevelListSize() {
        return fontLevelList.size();
    }

    public void setFontLevel(int rangeValue) {
        mFontLevel = rangeValue;
    }

    public int getFontLevel() {
        return mFontLevel;
    }

    /**
     * Looks up the size for a level index; an index outside 0..79 makes get throw and the fallback
     * index 40 is used, so level 200 returns 80.
     */
    public float getFontsizeByFontLevel(int level) {
        float curFontSize = 0;
        try {
            curFontSize = fontLevelList.get(level);
        } catch (Exception e) {
            curFontSize = fontLevelList.get(MID_FONT_LEVEL);
        }
        return curFontSize;
    }

    /**
     * Only changes the text paint; callers convert a level with getFontsizeByFontLevel first.
     */
    public void setFontSize(float fontSize) {
        mTextPaint.setTextSize(fontSize);
    }

    /**
     * 사용할 방의 firebase key 값 저장
     */
    public void setBoardKey(String key) {
        mBoardKey = key;
    }

    /**
     * 현재 DrawBoard Page 의 firebase key 값 저장
     */
    public void setCurrentPageKey(String pageKey) {
        LogHelper.d(TAG, "setCurrentPageKey = " + pageKey);
        // The key is stored and the UI told, but the page listener switches only when
        // notifyPageChanged is called.
        mCurrentPageKey = pageKey;

        updateControllerWatching();
    }

    /**
     * 펜 두께 세팅
     */
    public void setPenSize(float size) {
        // Applied to the live paint as well as stored so the next stroke uses it; strokes already
        // begun keep the paint passed to SendDrawingData.
        mPaint.setStrokeWidth(size);
        mPenSize = size;
    }

    /**
     * 저장된 펜 두께 Return
     */
    public float getPenSize() {
        return mPenSize;
    }

    /**
     * 변경된 펜, 글자 컬러 설정
     */
    public void setPenColor(int penColor, int alpa) {
        // Alpha is set after the color because Paint.setColor also replaces the alpha with the
        // color's own alpha byte.
        penAlpa = alpa;

        mPaint.setColor(penColor);
        mPaint.setAlpha(alpa);

        mTextPaint.setColor(penColor);
        mTextPaint.setAlpha(alpa);

        // A selected text object is recolored immediately so the edit shows before it is
        // committed.
        if (movingData != null) {
            movingData.getPaint().setColor(penColor);
            movingData.getPaint().setAlpha(alpa);
        }
    }

    public int getPenColor() {
        return mPaint.getColor();
    }

    public int getTextColor() {
        return mTextPaint.getColor();
    }

    public int getPenAlpa() {
        return penAlpa;
    }

    /**
     * 그리기 권한 저장
     */
    public void setBoardWrite(String auth) {
        board_write = auth;
    }

    /**
     * Touch 액션 모드 세팅(MODE_DRAWING/MODE_TOUCH)
     * MODE_TOUCH: 확대/축소/이동 및 객체 선택 용도
     * MODE_DRAWING: 종이 영역에 터치하여 Path 작성하는 용도
     */
    public void setSurfaceActionMode(int mode) {
        // Switching mode drops any half-finished pan or zoom so the next gesture starts clean.
        surface_action_mode = mode;
        touchMode = TOUCH_NONE;
    }

    /**
     * Touch 액션 모드값 Return (MODE_DRAWING/MODE_TOUCH)
     */
    public int getSurfaceActionMode() {
        return surface_action_mode;
    }

    private void updateControllerWatching() {
        if (drawingUIInterface != null) {
            drawingUIInterface.updateControllerWatching(mCurrentPageKey);
        }
    }

    /**
     * UI Thread 를 종료하고 모든 Page 의 그리기 수신 연결을 해제한다.
     */
    public void closed() {
        LogHelper.d(TAG, "closed");

        // UI Thread 종료시킴
        stopUIThread();
        // Stops rendering first so the thread stops drawing pages whose listeners are being
        // closed.
        unListenerAll();
    }

    private void unListenerAll() {
        LogHelper.d(TAG, "unListenerAll");

        if (listenPageData != null) {
            listenPageData.closed();
        }

        // Closes every stored page listener, including ones for pages not currently shown.
        for(ListenDrawingPageData pageData : listenPageDataHashMap.values()) {
            pageData.closed();
        }
    }

    /**
     * Stops receiving updates for one page; the listener stays in the map.
     */
    public void unPageListener(String pageKey) {
        ListenDrawingPageData pageData = listenPageDataHashMap.get(pageKey);
        if (pageData != null) {
            pageData.closed();
        }
    }

    /**
     * Clears the off-screen bitmap to white and centers the page background image on it; needs
     * cacheCanvas and backBuffer from surfaceChanged.
     */
    public void drawBackground() {
        cacheCanvas.drawColor(Color.WHITE); // 종이 바탕을 칠함
        if (listenPageData != null) {
            Bitmap bg = listenPageData.getBackgroundBtimap();
            if (bg != null) {
                // 중앙에 배치해서 그려준다.
                float width = backBuffer.getWidth();
                float height = backBuffer.getHeight();
                // Centering offsets: a 1000x800 buffer and a 600x400 image give x 200, y 200; a
                // larger image gets negative offsets and is cropped evenly.
                float xPos = (width - bg.getWidth()) * 0.5f;
                float yPos = (height - bg.getHeight()) * 0.5f;
                cacheCanvas.drawBitmap(bg, xPos, yPos, null);
            }
        }
    }

    /**
     * 현재 선택된 페이지 mCurrentPageKey 의 수신 객체로 변경한다.
     */
    public void notifyPageChanged() {
        LogHelper.d(TAG, "notifyPageChanged");
        // Cleared first so a page with no stored listener leaves null, which makes the next
        // surfaceChanged create one.
        listenPageData = null;
        if (listenPageDataHashMap.containsKey(mCurrentPageKey)) {
            listenPageData = listenPageDataHashMap.get(mCurrentPageKey);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogHelper.d(TAG, "surfaceCreated = " + getWidth() + " x " + getHeight());
        // Scaled size starts at the unzoomed view size, matching zoom 1 in convertScaleTouchXY.
        newScaledWidth = getWidth();
        newScaledHeight = getHeight();

        if (drawingUIInterface != null) {
            drawingUIInterface.notifyCreateView();
        }

        // A new render thread is started on each surface creation; surfaceDestroyed stops and
        // joins the previous one.
        mThread = new DrawingThread(holder);
        mThread.setRunning(true);
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogHelper.d(TAG, "surfaceChanged " + width + " x " + height);

        // The previous buffer is released because a new one at the new size replaces it.
        if(backBuffer != null) {
            backBuffer.recycle();
        }
        cacheCanvas = new Canvas();
        // Off-screen bitmap sized to the surface; all committed drawing and received paths go into
        // it through cacheCanvas.
        backBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        cacheCanvas.setBitmap(backBuffer);

        // Painted before the page listener is given the canvas so received paths land on the
        // background, not under it.
        drawBackground();

        newScaledWidth = width;
        newScaledHeight = height;

        // 초기에 panzoom 상태 데이터 셋팅하고 그리기 시작한다.
        resetDragAndZoom();

        // First surface for this page creates and starts its listener; later size changes reuse it
        // and only pass the new size and canvas so it can redraw.
        if (listenPageData == null) {
            listenPageData = new ListenDrawingPageData(getContext(), mBoardKey, mCurrentPageKey, pageInterface);
            listenPageData.setSize(width, height);
            listenPageData.setCanvas(cacheCanvas);
            listenPageData.startListener();
        } else {
            listenPageData.setSize(width, height);
            listenPageData.setCanvas(cacheCanvas);
            listenPageData.changedDrawingSize();
        }

        // Registered under the current key so notifyPageChanged and unPageListener can find it.
        listenPageDataHashMap.put(mCurrentPageKey, listenPageData);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogHelper.d(TAG, "surfaceDestroyed");
        boolean retry = true;
        // The run flag is cleared first so the loop ends, and the join loop repeats after
        // interrupts until the thread has finished.
        mThread.setRunning(false);
        while (retry) {
            try {
                // 인터럽트 발생시 join 이 끝날때까지 재시도
                mThread.join();
                LogHelper.d(TAG, "surfaceDestroyed real end");
                retry = false;
            } catch (InterruptedException e) {
            }
        }

        // Released only after the thread has exited, so drawView never copies a recycled bitmap.
        backBuffer.recycle();
    }

    /**
     * Clears both undo and redo history, for example when the board content is replaced.
     */
    public void initHistoryList() {
        drawingList.clear();
        redoDrawingStack.clear();
    }

    public int getRedoStackSize() {
        return redoDrawingStack.size();
    }

    public int getUndoStackSize() {
        return drawingList.size();
    }

    /**
     * drawingList 에서 마지막 path 객체를 꺼내 삭제 처리하고 redo stack 에 넣는다.
     */
    public void undo() {
        LogHelper.d(TAG, "undo size = " + drawingList.size());
        // Does nothing when there is no local history.
        if (drawingList.size() > 0) {
            // The cache bitmap is cleared back to the background before the removed item's path is
            // deleted.
            drawBackground();

            int pos = drawingList.size() - 1;
            SendDrawingData drawingData = drawingList.remove(pos);
            drawingData.deleteDrawingPath();
            // Moved, not discarded, so redo can restore the same SendDrawingData.
            redoDrawingStack.push(drawingData);
        }
    }

    /**
     * redo stack 에서 마지막 path 객체를 꺼내 다시 그리고 drawingList 에 추가한다.
     */
    public void redo() {
        LogHelper.d(TAG, "redo size = " + redoDrawingStack.size());
        if (!redoDrawingStack.empty()) {
            // Pops the most recent undo and redraws it through redoPath, putting it back at the
            // end of the undo list.
            drawBackground();

            SendDrawingData drawingData = redoDrawingStack.pop();
            drawingData.redoPath();
            drawingList.add(drawingData);
        }
    }

    /**
     * 현재 보여지고 있는 페이지에 그려진 path 전체 갯수를 return
     */
    public int getCurrentPagePathCnt() {
        if (listenPageData != null) {
            return listenPageData.getPagePathCnt();
        }
        return 0;
    }

    /**
     * 화면에 나타나고 있는 이미지 정보를 저장
     */
    public void saveCasheImage() {
        LogHelper.d(TAG, "saveCasheImage");

        // Saves a JPEG snapshot of the current page at quality 30 into a folder named by the board
        // key under the app root, with the page key as the file name.
        File appRoot = CommUtil.getAppRootPath(context);

        File file = new File(appRoot.getAbsolutePath(), mBoardKey);
        // mkdir result is ignored; an existing folder is fine and saveImage reports failure if the
        // folder is still missing.
        file.mkdir();
        saveImage(file.getAbsolutePath(), mCurrentPageKey, Bitmap.CompressFormat.JPEG, 30);
    }

    /**
     * 화면을 bitmap 으로 저장한다.
     * @param type PNG or JPG
     */
    public boolean saveImage(String folderName, String fileName, Bitmap.CompressFormat type, int quality) {

        // Quality above 100 returns false before any file is opened.
        if (quality > 100) {
            LogHelper.d(TAG, "quality cannot be greater that 100");
            return false;
        }

        FileOutputStream fos = null;
        try {
            // The extension follows the format; any format other than PNG or JPEG is written as
            // PNG.
            switch (type) {
                case PNG:
                    fos = new FileOutputStream(new File(folderName, fileName + ".png"));
                    return backBuffer.compress(Bitmap.CompressFormat.PNG, quality, fos);
                case JPEG:
                    fos = new FileOutputStream(new File(folderName, fileName + ".jpg"));
                    return backBuffer.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                default:
                    fos = new FileOutputStream(new File(folderName, fileName + ".png"));
                    return backBuffer.compress(Bitmap.CompressFormat.PNG, quality, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 화면을 DownLoads 에 저장한다.
     */
    public boolean saveImage(Context context, String fileName) {
        // Writes the current bitmap as a full-quality JPEG into the shared Downloads collection
        // through MediaStore, returning false on any failure.
        ContentValues contentValues = new ContentValues();

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // The entry is marked pending while bytes are written so other apps do not see a partial
        // file.
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        try {
            // The image is compressed fully in memory first, then written to the descriptor
            // MediaStore opens for the new entry.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            backBuffer.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w", null);
            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            fos.write(outputStream.toByteArray());
            fos.close();
            pfd.close();
            context.getContentResolver().update(uri, contentValues, null, null);

            contentValues.clear();
            // Clearing the pending flag publishes the finished file.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(uri, contentValues, null, null);
            return true;
        } catch (Exception e)
        {
            LogHelper.e(TAG, "saveImage ERROR "+e.getMessage());
            return false;
        }
    }

    // Convert logic Code to DrawingSurface Screen Size
    private PointF convertPoint = new PointF(0, 0);
    /**
     * Maps a view touch into bitmap coordinates by removing pan and dividing by the zoomed size;
     * with width 1000, zoom 2 (scaled 2000) and pan -500, a touch at x 300 gives
     * (300+500)/2000*1000 = 400.
     */
    private void convertScaleTouchXY(PointF retPoint, float mouse_x, float mouse_y) {
        float panX = mouse_x - currentPan.x;
        float panY = mouse_y - currentPan.y;

        float ratioX = (panX / newScaledWidth);
        float ratioY = (panY / newScaledHeight);

        float realX = ratioX * getWidth();
        float realY = ratioY * getHeight();
        retPoint.set(realX, realY);
    }

    /**
     * touch down 시 동작
     */
    private void touch_start(float x, float y) {
        // Marks a stroke as active so move and up events are accepted.
        startTouch = true;
        convertScaleTouchXY(convertPoint, x, y);
        float convertedX = convertPoint.x;
        float convertedY = convertPoint.y;

        // Each stroke gets its own sender bound to the current pen paint, board and page, started
        // before the first point is queued.
        sendDrawingData = new SendDrawingData(context, mPaint, mBoardKey, mCurrentPageKey);
        sendDrawingData.setDrawingSize(getWidth(), getHeight());
        sendDrawingData.startThread();
        sendDrawingData.startSendData(convertedX, convertedY);

        // The live path restarts at the converted point; the render thread draws it on top until
        // touch_up commits it.
        mPath.reset();
        mPath.moveTo(convertedX, convertedY);

        mX = convertedX;
        mY = convertedY;
    }

    /**
     * touch down -> 이동하는 mouse 좌표값 cache를 위해 호출
     */
    private void touch_move(float x, float y) {
        // A move with negative coordinates, i.e. off the top or left edge, ends the stroke as if
        // the finger lifted.
        if (x < 0 || y < 0) {
            touch_up(x, y);
            return;
        }

        // Ignores moves that arrive without an active stroke.
        if (!startTouch) {
            LogHelper.d(TAG, "touch_move - startTouch false");
            return;
        }

        // 변경 좌표값으로 세팅
        convertScaleTouchXY(convertPoint, x, y);
        float convertedX = convertPoint.x;
        float convertedY = convertPoint.y;

        // Every converted point is sent, even ones too close to draw.
        if (sendDrawingData != null) {
            sendDrawingData.putSendData(convertedX, convertedY);
        }

        // Adds a curve only after a move of at least 4 px on either axis, e.g. from x 10 to 16 (dx
        // 6).
        float dx = Math.abs(convertedX - mX);
        float dy = Math.abs(convertedY - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves through the previous point to the midpoint of old and new points, smoothing
            // the line; from (10,10) to (16,14) the end is (13,12).
            mPath.quadTo(mX, mY, (convertedX + mX) / 2, (convertedY + mY) / 2);
            mX = convertedX;
            mY = convertedY;
        }
    }

    /**
     * touch up -> path 작성 완료된 이후 호출되어, firebase 에 전송
     */
    private void touch_up(float x, float y) {
        // Safe to call twice; a second up after the stroke ended is ignored.
        if (!startTouch) {
            return;
        }

        // Defaults to the last converted point left in convertPoint, used when the up position is
        // off the top or left edge.
        float convertedX = convertPoint.x;
        float convertedY = convertPoint.y;
        if (!(x < 0 || y < 0)) {
            convertScaleTouchXY(convertPoint, x, y);
            convertedX = convertPoint.x;
            convertedY = convertPoint.y;
        }

        // Closes the path at the last accepted point so the tail after the final curve is drawn.
        mPath.lineTo(mX, mY);

        // commit the path to our offscreen
        cacheCanvas.drawPath(mPath, mPaint);

        if (sendDrawingData != null) {
            sendDrawingData.endSendData(convertedX, convertedY);
            sendDrawingData.savePath(mPath);
            drawingList.add(sendDrawingData);
            // New drawing invalidates redo history.
            redoDrawingStack.clear();
        }
        // Resetting the live path stops the render thread drawing it twice over the committed
        // copy.
        mPath.reset();

        startTouch = false;
    }

    public void setInputObjectMode(boolean inputObjectMode) {
        isInputObjectMode = inputObjectMode;
    }

    public boolean isInputObjectMode() {
        return isInputObjectMode;
    }

    /**
     * surfaceview touch listener
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Raw view coordinates; each handler converts them to bitmap space itself.
        float x = event.getX();
        float y = event.getY();

        // In MODE_TOUCH the gesture detector sees every event for taps and long presses, and the
        // event then also goes through the switch below.
        if (surface_action_mode == MODE_TOUCH) {
            gestureDetector.onTouchEvent(event);
        } else if (surface_action_mode == MODE_DRAWING && board_write.equals("1")) {
            if(startTouch) {
                touch_up(x, y);
            }
            return true;
        }

        // The mask strips the pointer index so second-finger down/up events match the POINTER
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (surface_action_mode == MODE_DRAWING) {
                    touch_start(x, y);
                } else if (surface_action_mode == MODE_TOUCH) {
                    try {
                        // Object hit testing is guarded so a failure there only skips object
                        // handling for this touch.
                        touch_start_object(x, y);
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error touch_start_object "+e.getMessage());
                    }
                    // Pan start is recorded only when the touch missed the selected object, so
                    // dragging an object does not also pan.
                    if (object_touch_start_action == OBJECT_NONE_TOUCH) {
                        start.set(x, y);
                    }
                    // Every single-finger down in MODE_TOUCH begins in drag state; a second finger
                    // may switch it to zoom.
                    touchMode = TOUCH_DRAG;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (surface_action_mode == MODE_DRAWING) {
                    touch_move(x, y);
                } else if (surface_action_mode == MODE_TOUCH) {
                    if (touchMode == TOUCH_DRAG) {
                        if (object_touch_start_action == OBJECT_NONE_TOUCH) {
                            // Pans by the movement since the previous event, then moves the
                            // reference so deltas stay incremental.
                            doPan(event.getX() - start.x, event.getY() - start.y);
                            start.set(event.getX(), event.getY());
                        } else {
                            touch_move_object(x, y);
                        }
                    } else if (touchMode == TOUCH_ZOOM) {
                        // Zoom factor is the ratio of finger spacing to the spacing at the
                        // previous move, e.g. 200 to 220 px gives 1.1.
                        float newDist = (float) spacing(event);
                        // Spacing of 10 px or less is ignored, keeping tiny or coincident finger
                        // distances out of the division.
                        if (newDist > 10f) {
                            float scale = newDist / oldDist;
                            oldDist = newDist;

                            doZoom(scale, mid);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (surface_action_mode == MODE_DRAWING) {
                    touch_up(x, y);
                    if (drawingUIInterface != null) {
                        drawingUIInterface.notifyDraw();
                    }
                } else if (surface_action_mode == MODE_TOUCH) {
                    // Ends any object drag: the anchor offsets and touch region are reset and the
                    // object stops showing as moving.
                    move_x_abs = 0;
                    move_y_abs = 0;
                    object_touch_start_action = OBJECT_NONE_TOUCH;
                    if (movingData != null) {
                        movingData.setMoveStatus(false);
                    }
                    touchMode = TOUCH_NONE;

                    if (drawingUIInterface != null) {
                        drawingUIInterface.notifyDraw();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (surface_action_mode == MODE_TOUCH) {
                    // Starts pinch zoom only when the two fingers are more than 10 px apart,
                    // storing the initial spacing and the midpoint used as zoom center.
                    oldDist = (float) spacing(event);
                    if (oldDist > 10f) {
                        midPoint(mid, event);
                        touchMode = TOUCH_ZOOM;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (surface_action_mode == MODE_TOUCH) {
                    // After a finger lifts, the remaining finger neither pans nor zooms until a
                    // new down.
                    touchMode = TOUCH_NONE;
                }
                break;
        }
        return true;
    }

    /**
     * Creates and sends a text object at the given coordinates, which are used as given; the
     * gesture listener supplies bitmap-space points.
     */
    public void insertTextMsg(float x, float y, String msg) {
        LogHelper.d(TAG, "insertTextMsg draw text x = " + x + " , y = " + y);

        // Text uses the text paint, so its color, alpha, size and typeface come from the text
        // settings.
        sendDrawingData = new SendDrawingData(context, mTextPaint, mBoardKey, mCurrentPageKey);
        sendDrawingData.setDrawingSize(getWidth(), getHeight());
        sendDrawingData.startSendTextData(x, y, msg);
        drawingList.add(sendDrawingData);
        redoDrawingStack.clear();

        if (drawingUIInterface != null) {
            drawingUIInterface.notifyDraw();
        }
    }

    public boolean isObjectEditMode() {
        return objectEditMode;
    }

    /**
     * Discards an object edit: the object's stored value is listened to again, the selection is
     * dropped and normal drawing of that path resumes.
     */
    public void cancelObjectEditMode() {
        if (movingData != null) {
            listenPageData.reListenPathValue(movingData.getPathKey());

            movingData = null;
            objectEditMode = false;
            listenPageData.setNoDrawPath(null);
        }
    }

    /**
     * ObjectMode -> Edit 완료 터치시 FB에 저장하고 로컬 업데이트 처리한다.
     */
    public void endTouchMoveObject() {
        // Commits an edited object: its old Firebase path node and local history entry are
        // removed, and it is sent again as new text data with its current position, paint and
        // message.
        if (movingData != null) {
            LogHelper.d(TAG, "endTouchMoveObject");
            movingData.setEditStatus(false);
            // Re-enables normal drawing of all paths before the object is replaced.
            listenPageData.setNoDrawPath(null);

            Firebase path_firebase = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT
                    + mBoardKey + "/pages/" + mCurrentPageKey + "/paths/" + movingData.getPathKey());
            path_firebase.removeValue();

            // The old entry leaves undo history; the resent copy is added below so undo affects
            // the new version.
            removeDrawingList(movingData.getPathKey());

            Paint paint = movingData.getPaint();
            PointF point = movingData.getTextPosition();

            sendDrawingData = new SendDrawingData(context, paint, mBoardKey, mCurrentPageKey);
            sendDrawingData.setDrawingSize(getWidth(), getHeight());

            // Only text objects carry the resized text rectangle to the new sender.
            if (movingData.getType().equals("text")) {
                sendDrawingData.setTextRect(movingData.getTextRect());
            }
            sendDrawingData.startSendTextData(point.x, point.y, movingData.getMessage());
            drawingList.add(sendDrawingData);   // local add to undo list

            // Drops the listener's local copy of the old path.
            listenPageData.removePathData(movingData.getPathKey());
            movingData = null;
            objectEditMode = false;
        }
    }

    /**
     * Delegates to the current page listener; requires that listenPageData exists.
     */
    public void removePath(String pathKey) {
        listenPageData.removePath(pathKey);
    }

    /**
     * Removes only the first undo entry with the key; a missing key leaves the list unchanged.
     */
    private void removeDrawingList(String pathKey) {
        for (int i = 0; i < drawingList.size(); i++) {
            SendDrawingData sendDrawingData = drawingList.get(i);
            if (sendDrawingData.pathsKey.equals(pathKey)) {
                drawingList.remove(i);
                break;
            }
        }
    }

    /**
     * Classifies a bitmap-space point against the selected object in a fixed order, delete, left
     * resize, right resize, inside, so overlapping regions resolve to the earlier one; with no
     * selection it returns OBJECT_NONE_TOUCH.
     */
    private int checkObjectAction(float x, float y, String logTAG) {
        if (movingData != null) {
            if (movingData.getDeleteObjectRect().contains(x, y)) {
                LogHelper.d(TAG, "checkObjectAction OBJECT_DELETE_TOUCH "+logTAG);
                return OBJECT_DELETE_TOUCH;
            } else if (movingData.getTextLeftResizeRect().contains(x, y)) {
                LogHelper.d(TAG, "checkObjectAction OBJECT_RESIZE_LEFT_TOUCH "+logTAG);
                return OBJECT_RESIZE_LEFT_TOUCH;
            } else if (movingData.getTextRightResizeRect().contains(x, y)) {
                LogHelper.d(TAG, "checkObjectAction OBJECT_RESIZE_RIGHT_TOUCH "+logTAG);
                return OBJECT_RESIZE_RIGHT_TOUCH;
            } else if (movingData.getTextTargetRect().contains(x, y)) {
                LogHelper.d(TAG, "checkObjectAction OBJET_IN_TOUCH "+logTAG);
                return OBJET_IN_TOUCH;
            }
        }
        LogHelper.d(TAG, "checkObjectAction OBJECT_NONE_TOUCH "+logTAG);
        return OBJECT_NONE_TOUCH;
    }

    /**
     * 객체 편집시 Touch 시작 위치가 선택된 객체의 어느 영역인지 판별하고 이동/Resize 기준값을 저장한다.
     */
    private void touch_start_object(float x, float y) throws Exception {
        // Hit test uses bitmap coordinates so it matches the object's stored rectangles at any
        // zoom.
        convertScaleTouchXY(convertPoint, x, y);
        float convertedX = convertPoint.x;
        float convertedY = convertPoint.y;

        object_touch_start_action = checkObjectAction(convertedX, convertedY, "touch_start_object");
        if (object_touch_start_action == OBJET_IN_TOUCH) {
            PointF point = movingData.getTextPosition();
            // Offset from object corner to finger; e.g. object at (100,50) touched at (130,70)
            // stores 30 and 20.
            move_x_abs = Math.abs(point.x - convertedX);
            move_y_abs = Math.abs(point.y - convertedY);
        } else if (object_touch_start_action == OBJECT_RESIZE_LEFT_TOUCH || object_touch_start_action == OBJECT_RESIZE_RIGHT_TOUCH) {
            // Resize drags record the starting x as the anchor for the first width change.
            mX = convertedX;
            mY = convertedY;
        }
    }

    /**
     * Applies an object drag or resize for one move event; off-edge moves with negative
     * coordinates are ignored.
     */
    private void touch_move_object(float x, float y) {
        if (x < 0 || y < 0) {
            return;
        }

        convertScaleTouchXY(convertPoint, x, y);
        float convertedX = convertPoint.x;
        float convertedY = convertPoint.y;

        if (movingData != null) {
            if (object_touch_start_action == OBJET_IN_TOUCH) {
                // A zero offset on either axis leaves the object where it is.
                if (move_x_abs == 0 || move_y_abs == 0) return;

                PointF point = movingData.getTextPosition();
                // New corner keeps the stored offset to the finger.
                point.x = convertedX - move_x_abs;
                point.y = convertedY - move_y_abs;

                // Clamped at the left edge; the offset is recomputed so the object follows the
                // finger from the edge, e.g. finger 30 with offset 50 gives x 0 and offset 30.
                if (point.x < 0) {
                    point.x = 0;
                    move_x_abs = Math.abs(point.x - convertedX);
                }

                if (point.y < 0) {
                    point.y = 0;
                    move_y_abs = Math.abs(point.y - convertedY);
                }

                // Keeps the object's right side within the bitmap width.
                if (point.x + movingData.getTextTargetWidth() > getWidth()) {
                    point.x = getWidth() - movingData.getTextTargetWidth();
                }

                // Flags the object as being moved for the duration of the drag.
                movingData.setMoveStatus(true);
            } else if (object_touch_start_action == OBJECT_RESIZE_LEFT_TOUCH) {
                // Pixel distance since the last resize event; this local shadows the move offset
                // field.
                int move_x_abs = (int) Math.abs(convertedX - mX);
                LogHelper.d(TAG, "touch_move_object OBJECT_RESIZE_LEFT_TOUCH dx = "+move_x_abs);


                movingData.getTextTargetRect();
                PointF point = movingData.getTextPosition();
                int textWidth = movingData.getTextScaleWidth();

                // Dragging the left handle left widens the text, right narrows it; e.g. width 300,
                // anchor 200, finger 180 gives 320.
                if (convertedX < mX) {          // increase size
                    textWidth += move_x_abs;
                } else if (convertedX > mX) {   // decrease size
                    textWidth -= move_x_abs;
                } else {
                    return;
                }

                // Widths below 100 px are not applied, so the text cannot be squeezed narrower
                // than that.
                if (textWidth < 100) return;

                LogHelper.d(TAG, "touch_move_object OBJECT_RESIZE_LEFT_TOUCH textWidth = "+textWidth);
                // Lays out the message at the new wrap width with a null canvas to get the
                // resulting bounds.
                RectF rect = DrawingBoardUtilClass.drawMultiLineText(null, movingData.getPaint(), point, movingData.getMessage(), getWidth(), textWidth);
                // The left edge follows the finger, truncated to a whole pixel.
                point.x = convertedX;
                point.x = (int) point.x;

                // Size is stored relative to the shorter view side so it scales across screens; on
                // 1080x1920 a width of 540 becomes 0.5.
                float ratio = Math.min(getWidth(), getHeight());
                float width_ratio = textWidth / ratio;
                float height_ratio = rect.height() / ratio;

                // Stored as "width:height" ratio text on the object.
                movingData.setFirebaseTextRect(String.format("%f:%f", width_ratio, height_ratio));
                movingData.drawText(null, point);
                // The anchor advances so the next event measures only its own movement.
                mX = (int) convertedX;
            } else if (object_touch_start_action == OBJECT_RESIZE_RIGHT_TOUCH) {
                // Right handle: moving right widens and left narrows, with the left edge fixed at
                // the current text position.
                int move_x_abs = (int) Math.abs(convertedX - mX);

                int textWidth = movingData.getTextScaleWidth();
                if (convertedX > mX) {          // increase size
                    textWidth += move_x_abs;
                } else if (convertedX < mX) {   // decrease size
                    textWidth -= move_x_abs;
                } else {
                    return;
                }

                // Same 100 px minimum width as the left handle.
                if (textWidth < 100) return;

                PointF textPos = movingData.getTextPosition();
                // Only the bounds are needed here; the position is not changed.
                RectF rect = DrawingBoardUtilClass.drawMultiLineText(null, movingData.getPaint(), textPos, movingData.getMessage(), getWidth(), textWidth);

                float ratio = Math.min(getWidth(), getHeight());
                float width_ratio = textWidth / ratio;
                float height_ratio = rect.height() / ratio;

                movingData.setFirebaseTextRect(String.format("%f:%f", width_ratio, height_ratio));
                // Advances the anchor to this event's x.
                mX = convertedX;
            }
        }
    }

    public void setUIInterface(DrawingUIInterface uiInterface) {
        drawingUIInterface = uiInterface;
    }

    /**
     * 화면 업데이트를 담당하는 UI Thread 를 중단한다.
     */
    public void stopUIThread() {
        LogHelper.d(TAG, "stopUIThread");
        if (mThread != null) {
            mThread.setRunning(false);
        }

    }

    /**
     * Distance between the first two pointers, e.g. (0,0) and (30,40) gives 50.
     */
    private double spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the first two pointers in view coordinates, used as the fixed point of a pinch
     * zoom.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Pan and zoom state: start is the last pan reference, mid and oldDist describe the pinch, and
     * matrix is rebuilt from currentPan and currentZoom in onPanZoomChanged.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Starts at 1 rather than 0 so no zoom ratio divides by zero.
     */
    private float oldDist = 1f;
    private PointF currentPan = new PointF(0, 0);
    private float currentZoom = 1;
    private Matrix matrix = new Matrix();

    /**
     * MODE_TOUCH 상태에서의 탭/롱프레스 처리 : 텍스트 입력 팝업, 객체 선택/편집/삭제 동작
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Single taps in MODE_TOUCH, after the detector has ruled out a double tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            convertScaleTouchXY(convertPoint, x, y);
            float convertedX = convertPoint.x;
            float convertedY = convertPoint.y;

            // With an object selected, a tap outside commits it, a tap inside opens its text
            // popup, and a tap on the delete area asks for confirmation; a resize-handle tap falls
            // through.
            if (objectEditMode) {
                int actionCode = checkObjectAction(convertedX, convertedY, "onSingleTapConfirmed");
                if (actionCode == OBJECT_NONE_TOUCH) {
                    LogHelper.d(TAG,"onSingleTapConfirmed OBJECT_NONE_TOUCH");
                    endTouchMoveObject();
                    if (drawingUIInterface != null) {
                        drawingUIInterface.notifyDraw();
                    }
                    return true;
                } else if (actionCode == OBJET_IN_TOUCH) {
                    LogHelper.d(TAG,"onSingleTapConfirmed OBJET_IN_TOUCH");
                    if (drawingUIInterface != null) {
                        drawingUIInterface.notifyShowTextInputPopup(convertedX, convertedY, movingData);
                    }
                    return true;
                } else if (actionCode == OBJECT_DELETE_TOUCH) {
                    LogHelper.d(TAG,"onSingleTapConfirmed OBJECT_DELETE_TOUCH");
                    if (drawingUIInterface != null) {
                        drawingUIInterface.showDeleteObjectPopup(movingData);
                    }
                    return true;
                }
            }

            // A tap not used by the selected object opens a popup for new text at the tapped
            // bitmap point.
            if (isInputObjectMode && drawingUIInterface != null) {
                drawingUIInterface.notifyShowTextInputPopup(convertedX, convertedY, null);
            }

            return true;
        }

        /**
         * mode_touch 상태에서만 허용하고, board_write 상태에 따라서 write 가능한 경우 객체 선택 동작을 한다. write 불가일때는 objectEdit 동작 허용안함.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            // Selects an object under a long press in MODE_TOUCH; when board_write equals "1" no
            // selection is made.
            super.onLongPress(e);

            if (surface_action_mode == MODE_TOUCH) {
                if (board_write.equals("1")) {  // disable - moving, add drawBoardData
                    return;
                }

                float x = e.getX();
                float y = e.getY();

                convertScaleTouchXY(convertPoint, x, y);
                float convertedX = convertPoint.x;
                float convertedY = convertPoint.y;
                LogHelper.d(TAG, "GestureListener onLongPress = " + convertedX + " , " + convertedY);

                // Resets drag state so the release after this press does not move anything left
                // over from an earlier gesture.
                move_x_abs = 0;
                move_y_abs = 0;
                object_touch_start_action = OBJECT_NONE_TOUCH;
                // A previous selection is committed before a new object is chosen.
                if (movingData != null) {
                    endTouchMoveObject();
                }

                // Requires a page listener; a null result leaves nothing selected.
                movingData = listenPageData.findAvaiableMovingObject(convertedX, convertedY);
                if (movingData != null) {
                    LogHelper.d(TAG,"mode=TOUCH_OBJECT");
                    objectEditMode = true;
                    movingData.setEditStatus(true);
                    // The selected object is excluded from normal path drawing and all paths are
                    // redrawn so it can be shown in its edit state.
                    listenPageData.setNoDrawPath(movingData.getPathKey());
                    listenPageData.reAllDrawPath("onLongPress");
                }
            }
        }
    }

    /**
     * Lets a page listener ask for the background to be repainted; only requests for the page
     * currently shown are honored.
     */
    ListenDrawingPageData.PageInterface pageInterface = new ListenDrawingPageData.PageInterface() {

        @Override
        public void requestDrawBackground(String pageKey) {
            if (mCurrentPageKey.equals(pageKey) == true) {
                drawBackground();
            }
        }
    };
    /**
     * Created in init and fed every MODE_TOUCH event by onTouchEvent.
     */
    public GestureDetector gestureDetector;

    /**
     * Render loop that copies the off-screen bitmap and live overlays onto the surface until
     * setRunning(false).
     */
    class DrawingThread extends Thread {
        private SurfaceHolder mSurfaceHolder;
        private boolean mRun = false;

        public DrawingThread(SurfaceHolder holder) {
            mSurfaceHolder = holder;
        }

        public void setRunning(boolean run) {
            mRun = run;
        }

        @Override
        public void run() {
            // Checked once per frame, so a stop request takes effect after the current frame and
            // its 50 ms pause.
            while (mRun) {
                drawSurfaceView();
            }
        }

        /**
         * One frame: lock the surface, draw, post; a null canvas skips the frame and its sleep,
         * and a drawing exception is dropped so the next pass redraws.
         */
        public synchronized void drawSurfaceView() {
            synchronized (mSurfaceHolder) {
                Canvas canvas = null;
                try {
                    canvas = mSurfaceHolder.lockCanvas(null);
                    if (canvas != null) {
                        drawView(canvas);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    // 그리기 실패시 다음 주기에 다시 그린다.
                } finally {
                    if (canvas != null) {
                        // Posting only a canvas that was locked; posting happens even when
                        // drawView threw.
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            // The 50 ms pause caps refresh at roughly 20 frames per second.
            try {
                Thread.sleep(50);
            } catch (Exception e) {

            }
        }

        /**
         * Draws the cached page through the pan/zoom matrix, then the same transform is applied so
         * overlays in bitmap coordinates line up with it.
         */
        private synchronized void drawView(Canvas canvas) {
            // canvas transforms to movement events
            if (canvas != null) {
                // Nothing is drawn before surfaceChanged has created the buffer.
                if (backBuffer == null) return;

                canvas.save();
                canvas.drawBitmap(
                        backBuffer, matrix, mBitmapPaint
                );


                // Matrix applied to the canvas so sub-paths and the live stroke, both in bitmap
                // coordinates, scale and pan with the page.
                canvas.setMatrix(matrix);

                // The page listener draws its overlays, then the stroke in progress is drawn last
                // so it appears on top.
                listenPageData.drawSubPath(canvas);
                canvas.drawPath(mPath, mPaint);
                canvas.restore();
            }
        }

    }

    /**
     * Moves the view by a screen-space delta, then clamps and rebuilds the matrix.
     */
    public void doPan(float dx, float dy) {
        currentPan.x += dx;
        currentPan.y += dy;
        onPanZoomChanged();
    }

    /**
     * pan/zoom 값을 허용 범위로 보정하고 화면 표시용 matrix 를 갱신한다.
     */
    public void onPanZoomChanged() {
        // Skipped until the buffer exists because the matrix depends on its size.
        if(backBuffer == null) return;

        // At zoom 1 or less the pan resets to zero; above that pan is clamped to [-(zoom-1)*size,
        // 0], e.g. zoom 2 on width 1000 allows x from -1000 to 0.
        float w = getWidth();
        float h = getHeight();

        // min pan & zoom
        if (currentZoom <= 1) {
            currentPan.x = 0;
            currentPan.y = 0;
        }

        // max-pan
        else {
            float mx = (currentZoom - 1) * getWidth();
            float my = (currentZoom - 1) * getHeight();
            currentPan.x = Math.max(-mx, Math.min(0, currentPan.x));
            currentPan.y = Math.max(-my, Math.min(0, currentPan.y));
        }

        // Base scale fits the bitmap inside the view; with a buffer the size of the view it is 1.
        float imgW = backBuffer.getWidth();
        float imgH = backBuffer.getHeight();
        float baseScaleY = w / imgW;
        float baseScaleX = h / imgH;
        float baseScale = Math.min(baseScaleX, baseScaleY);

        float scale = currentZoom;
        // Matrix is rebuilt from scratch: scale first, then translate by pan plus the centering
        // offset, so pan is in screen pixels.
        matrix.reset();
        matrix.postScale(baseScale * scale, baseScale * scale);
        matrix.postTranslate(
                currentPan.x + (w - baseScale * imgW) * 0.5f * scale,
                currentPan.y + (h - baseScale * imgH) * 0.5f * scale);
    }

    /**
     * Multiplies zoom by dz, clamps it to 1..8, and shifts pan so the pinch midpoint stays over
     * the same bitmap point.
     */
    public void doZoom(float dz, PointF mid) {
        float oldZoom = currentZoom;
        currentZoom *= dz;
        currentZoom = Math.max(getMinimumZoom(), currentZoom);
        currentZoom = Math.min(8, currentZoom);

        // 확대 전후 mid 지점의 비율 차이만큼 pan 을 보정한다.
        float oldW = getWidth() * oldZoom;
        // Old and new scaled sizes are needed because convertScaleTouchXY divides by the zoomed
        // size.
        float oldH = getHeight() * oldZoom;
        newScaledWidth = getWidth() * currentZoom;
        newScaledHeight = getHeight() * currentZoom;

        // Position of the midpoint as a fraction of the zoomed page before and after the change.
        float oldRatioX = (mid.x - currentPan.x) / oldW;
        float oldRatioY = (mid.y - currentPan.y) / oldH;

        float newRatioX = (mid.x - currentPan.x) / newScaledWidth;
        float newRatioY = (mid.y - currentPan.y) / newScaledHeight;

        // Worked case: width 1000, pan 0, mid 500, zoom 1 to 2 gives ratios 0.5 and 0.25, so pan
        // becomes -500 and the midpoint still maps to bitmap x 500.
        currentPan.x += (newRatioX - oldRatioX) * newScaledWidth;
        currentPan.y += (newRatioY - oldRatioY) * newScaledHeight;

        onPanZoomChanged();
    }

    /**
     * Returns to the minimum zoom with no pan; called from surfaceChanged once the new buffer
     * exists.
     */
    public void resetDragAndZoom() {
        currentZoom = getMinimumZoom();
        currentPan = new PointF(0, 0);
        onPanZoomChanged();
    }

    /**
     * Lower zoom bound used by doZoom and resetDragAndZoom.
     */
    private float getMinimumZoom() {
        return 1;
    }

}
