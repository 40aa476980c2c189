/*
 * Represents one remote drawing path or text object on a shared board page and replays its points
 * from a Firebase location onto a shared cache canvas. The constructor parses the color, opacity
 * and pen size strings with fallbacks, and initPaint must run before any drawing or setFontSize
 * call. listenPoints pushes each normalized "x:y" value into receiveBuffer, and the DrawViewThread
 * started by startThread drains that buffer every 100 ms under the same lock, building a smoothed
 * Path or, for text, placing the message at the first point. A "-1:-1" marker finishes the object,
 * draws it and stops the thread, while unListen stops the thread and detaches the listener.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;
import java.util.Iterator;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ReceiveDrawingData implements Comparable<ReceiveDrawingData> {

    private static final String TAG = "ReceiveDrawingData";

    private String boardKey;
    private String pageKey;
    private String pathKey;
    private String type;
    /**
     * Stored as the string "true" or "false", not a boolean; drawing is held back while this is
     * "false" and the path belongs to the current user.
     */
    private String isCompletePath;
    private String owner;
    private String myId;

    /**
     * Filled by the Firebase callback and drained by the drawing thread; both sides lock on this
     * list.
     */
    private ArrayList<PointF> receiveBuffer = new ArrayList<>(100);
    /**
     * Every point already processed, in order, including the final end marker; index 0 is the
     * start point and the text anchor.
     */
    private ArrayList<PointF> saveBuffer = new ArrayList<>(100);
    public boolean isDeleted = false;
    private boolean isEditStatus = false;
    private boolean isMoving = false;

    private Paint mPaint;
    private int color;
    private int alphaInteger;
    private float mPenSize;
    private int resWidth;
    private int resHeight;

    private Firebase ref_points;
    private ChildEventListener child_points;
    private Path mPath, subPath;

    /**
     * Minimum move in pixels on either axis before a point extends the path; smaller jitter is
     * dropped.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private float mX, mY;

    private DrawViewThread drawViewThread;

    private Canvas cacheCanvas;
    private Context context;

    private boolean isFirstDrawFinish = false;
    private String message;
    private String fontSize;
    private Paint mTextRectPaint;
    private String textFirebaseRect;
    private RectF textTargetRect = new RectF();
    private RectF textOutRect_Left = new RectF();
    private RectF textOutRect_Right = new RectF();
    private RectF deleteObjectRect = new RectF();
    private Paint mResizeRectPaint;
    private Bitmap deleteImg;

    public ReceiveDrawingData(Context context, String boardKey, String pageKey, String pathKey,
                              String isComplete, String color, String penSize, int resW, int resH,
                              Canvas canvas, String owner, String opacity, String type) {

        // The local user's id is compared with owner to decide whether an unfinished path is
        // drawn.
        myId = DBManager.getInstance(context).selectUserInfo().user_id;

        this.context = context;
        this.boardKey = boardKey;
        this.pageKey = pageKey;
        this.pathKey = pathKey;
        // A missing or empty flag is treated as a complete path.
        if (isComplete == null || isComplete.isEmpty()) {
            this.isCompletePath = "true";
        } else {
            this.isCompletePath = isComplete;
        }

        try {
            // Accepts colors with or without a leading '#', e.g. "FF0000" becomes "#FF0000"; a
            // null or unparsable value falls back to black.
            if (color.startsWith("#")) {
                this.color = Color.parseColor(color);
            } else {
                String pre = "#";
                String strColor = pre + color;
                this.color = Color.parseColor(strColor);
            }
        } catch (Exception e) {
            this.color = Color.BLACK;
        }

        try {
            // Opacity arrives as a 0 to 1 fraction and is scaled to a 0 to 255 alpha, e.g. "0.5"
            // gives 127.5, truncated to 127; bad input gives full opacity.
            float alphaFloat = Float.valueOf(opacity);
            alphaFloat = alphaFloat * 255;
            alphaInteger = (int) alphaFloat;
        } catch (Exception e) {
            alphaInteger = 255;
        }

        try {
            // The pen size is also a fraction of the shorter screen side; getPenScaleWidth turns
            // it into pixels.
            float f = Float.valueOf(penSize);
            this.mPenSize = f;
        } catch (Exception e) {
            this.mPenSize = 10;
        }

        this.resWidth = resW;
        this.resHeight = resH;
        this.cacheCanvas = canvas;
        if (cacheCanvas == null) {
            LogHelper.d(TAG, "cacheCanvas is null");
        }
        this.owner = owner;
        this.type = type;
        mPath = new Path();
        subPath = new Path();
    }

    public void startThread() {
        drawViewThread = new DrawViewThread();
        drawViewThread.setRunning(true);
        drawViewThread.start();
    }

    public void setFirstDrawFinish(boolean b) {
        isFirstDrawFinish = b;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    /**
     * Needs initPaint to have run first, since it sets the size on mPaint; the size string is a
     * fraction scaled by getFontScaleSize.
     */
    public void setFontSize(String size) {
        fontSize = size;
        mPaint.setTextSize(getFontScaleSize());
    }

    public void setTextTypeFace(boolean isBold, boolean isItalic, boolean isUnderline) {
        DrawingBoardUtilClass.setTextTypeFace(context, mPaint, isBold, isItalic, isUnderline);
    }

    public void setFirebaseTextRect(String rect) {
        textFirebaseRect = rect;
    }

    public String getTextRect() {
        return textFirebaseRect;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the first received point, which is where the text is drawn, or null before any point
     * has been processed.
     */
    public PointF getTextPosition() {
        if (saveBuffer.size() > 0) {
            return saveBuffer.get(0);
        } else {
            return null;
        }
    }

    /**
     * For text objects the paint keeps its default fill style and only the delete icon is loaded;
     * for strokes it gets round joins and caps and a width scaled to the screen.
     */
    public void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(color);
        mPaint.setAlpha(alphaInteger);

        if (type.equals("text")) {
            deleteImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.delete_object);
        } else {
            mPaint.setDither(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(getPenScaleWidth());
        }

        initializeTextHighLightPen();
        initializeResizePen();
    }

    private void initializeTextHighLightPen() {
        mTextRectPaint = new Paint();
        mTextRectPaint.setAntiAlias(true);
        mTextRectPaint.setDither(true);
        mTextRectPaint.setColor(0xFF03A9F4);
        mTextRectPaint.setStyle(Paint.Style.STROKE);
        mTextRectPaint.setStrokeJoin(Paint.Join.ROUND);
        mTextRectPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextRectPaint.setStrokeWidth(5);
    }

    private void initializeResizePen() {
        mResizeRectPaint = new Paint();
        mResizeRectPaint.setAntiAlias(true);
        mResizeRectPaint.setStrokeWidth(10);
    }

    public Paint getPaint() {
        return mPaint;
    }

    private float getPenScaleWidth() {
        // Scales against the shorter side so strokes keep their relative thickness, e.g. pen size
        // 0.01 on a 1080x1920 canvas gives round(10.8) = 11 px.
        float baseline = Math.min(resWidth, resHeight);
        return Math.round(mPenSize * baseline);
    }

    private float getFontScaleSize() {
        float baseline = Math.min(resWidth, resHeight);
        // Same scaling as the pen, e.g. "0.03" on a 1080-wide shorter side gives round(32.4) = 32
        // px.
        return Math.round(Float.valueOf(fontSize) * baseline);
    }

    public int getTextScaleWidth() {
        try {
            // Uses only the first ':'-separated field of the stored rect as the width fraction and
            // rounds up, e.g. "0.3:..." with a 1080 baseline gives 324; a missing or malformed
            // rect yields 0.
            String[] str = textFirebaseRect.split(":");
            float baseline = Math.min(resWidth, resHeight);
            return (int) Math.ceil(Float.valueOf(str[0]) * baseline);
        } catch (Exception e) {
            LogHelper.e(TAG, "error getTextScaleWidth " + e.getMessage());
        }
        return 0;
    }

    public void unListen() {
        // startThread must have been called first, since the thread field is used here without a
        // null check.
        drawViewThread.setRunning(false);
        if (ref_points != null) {
            ref_points.removeEventListener(child_points);
            ref_points = null;
        }
    }

    public void listenPoints() {
        // Builds the Firebase location of this path's points from the board, page and path keys.
        String firebaseURI = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT
                + boardKey + "/pages/" + pageKey + "/paths/" + pathKey + "/points/";
        ref_points = new Firebase(firebaseURI);
        child_points = ref_points.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                // Each added child holds a group of point values, read in order until an end
                // marker is found.
                Iterator<DataSnapshot> iter = snapshot.getChildren().iterator();
                while (iter.hasNext()) {
                    DataSnapshot pt = iter.next();
                    // Concatenating with "" turns any stored value type into the "x:y" string the
                    // parser expects.
                    String positonData = "" + pt.getValue();
                    boolean isEndPoint = savePositon(positonData);
                    if (isEndPoint) {
                        // stop reading at the end-of-path marker
                        break;
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Parses one "x:y" pair of fractions into pixels and queues it, returning true only for the
     * "-1:-1" end marker. E.g. "0.5:0.25" on a 1000x800 canvas queues (500, 200). Other negative
     * pairs and unparsable text are logged and skipped.
     */
    private boolean savePositon(String positionData) {
        synchronized (receiveBuffer) {
            try {
                String[] pos = positionData.split(":");
                float x = Float.valueOf(pos[0]);
                float y = Float.valueOf(pos[1]);
                if ((x == -1) && (y == -1))  {
                    // end of touch event
                    PointF point = new PointF(-1f, -1f);
                    receiveBuffer.add(point);
                    return true;

                } else if ((x < 0) || (y < 0)) {
                    LogHelper.e(TAG, "savePositon abnormal point");
                } else {
                    // normal touch event
                    PointF point = new PointF(x * resWidth, y * resHeight);
                    receiveBuffer.add(point);
                }

            } catch (Exception e) {
                LogHelper.e(TAG, "error savePositon " + e.getMessage());
            }

            return false;
        }
    }

    public Path getSubPath() {
        return subPath;
    }

    private void touch_start(float x, float y) {
        // Both paths restart at the first point; subPath holds the same stroke, is exposed through
        // getSubPath, and is cleared once the stroke is drawn.
        mPath.reset();
        mPath.moveTo(x, y);
        subPath.reset();
        subPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves toward the midpoint of the last and new points for smoothing, e.g. from
            // (10,10) to (20,10) the segment ends at (15,10) with (10,10) as control point.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            subPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up(float x, float y) {
        // The x and y parameters are not used; the path is finished to the last point that passed
        // the tolerance check.
        mPath.lineTo(mX, mY);
        subPath.lineTo(mX, mY);
        drawCanvas();
        subPath.reset();
    }

    // Draws the received path onto the cache canvas
    public synchronized void drawCanvas() {
        // The object is drawn only once the first full drawing pass is done and a canvas exists,
        // and never while it is the local user's own unfinished path.
        if (myId.equals(owner) && isCompletePath.equals("false")) {
            // own path still in progress: nothing to draw
        } else {
            if (cacheCanvas != null && isFirstDrawFinish) {
                cacheCanvas.drawPath(mPath, mPaint);
            }
        }
    }

    public class DrawViewThread extends Thread {
        /**
         * Checked once per 100 ms cycle, so clearing it stops the loop within one cycle after the
         * current pass.
         */
        boolean run = true;

        public void setRunning(boolean run) {
            this.run = run;
        }

        public boolean getRunning() {
            return this.run;
        }

        @Override
        public void run() {
            while (run) {
                drawReceivePosition();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
    }

    private void drawReceivePosition() {
        // Holds the same lock as savePositon, so points cannot be added while the buffer is being
        // replayed and cleared.
        synchronized (receiveBuffer) {
            if (receiveBuffer.size() > 0) {
                for (PointF pos : receiveBuffer) {
                    // An empty saveBuffer means this is the first point, which starts the stroke;
                    // text objects just store it as their anchor.
                    if (saveBuffer.size() == 0) {
                        if (!type.equals("text")) {
                            touch_start(pos.x, pos.y);
                        }

                    } else {
                        if (pos.x != -1 && pos.y != -1) {
                            if (!type.equals("text")) {
                                touch_move(pos.x, pos.y);
                            }

                        } else {// touch end
                            // On the end marker a text object draws its message at the first
                            // stored point, and a stroke is finished at the last stored point
                            // before the marker.
                            if (type.equals("text")) {
                                PointF pos1 = saveBuffer.get(0);
                                if (pos1 != null) {
                                    drawText();
                                }

                            } else {
                                PointF lastPos = saveBuffer.get(saveBuffer.size() - 1);
                                touch_up(lastPos.x, lastPos.y);
                            }

                            // Marking the object complete lets drawCanvas and drawText draw it
                            // even for the local owner, and the thread exits after this pass.
                            isCompletePath = "true";
                            drawViewThread.setRunning(false);
                        }
                    }

                    // Every point, the end marker included, is appended after processing so later
                    // points see a non-empty history.
                    saveBuffer.add(pos);
                }
                receiveBuffer.clear();
            }
        }
    }

    public void drawText() {
        if (myId.equals(owner) && isCompletePath.equals("false")) {
            // own text still in progress: nothing to draw
        } else {
            if (cacheCanvas != null && isFirstDrawFinish) {
                try {
                    PointF pos = saveBuffer.get(0);
                    // Lays text out from the first stored point; the catch covers an empty
                    // saveBuffer and any layout error.
                    drawText(cacheCanvas, pos);
                } catch (Exception e) {
                    LogHelper.d(TAG, "error drawText " + e.getMessage());
                }
            }
        }
    }

    public synchronized void drawText(Canvas canvas, PointF position) {
        // The wrap width comes from the stored rect fraction, and the rectangle the layout returns
        // is copied into textTargetRect for hit testing and the focus frame.
        int width = getTextScaleWidth();
        RectF tRect = DrawingBoardUtilClass.drawMultiLineText(canvas, mPaint,
                position, message, resWidth, width);

        textTargetRect.left = tRect.left;
        textTargetRect.top = tRect.top;
        textTargetRect.right = tRect.right;
        textTargetRect.bottom = tRect.bottom;
    }

    public void drawObjectFocusRect(Canvas canvas) {
        canvas.drawRect(textTargetRect.left, textTargetRect.top, textTargetRect.right,
                textTargetRect.bottom, mTextRectPaint);

        // right resize handle
        mResizeRectPaint.setColor(0x7FFF4081);
        mResizeRectPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(textTargetRect.right, textTargetRect.top +
                ((textTargetRect.bottom - textTargetRect.top) / 2), 30, mResizeRectPaint);

        mResizeRectPaint.setColor(0x7F00BCD4);
        mResizeRectPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(textTargetRect.right, textTargetRect.top +
                ((textTargetRect.bottom - textTargetRect.top) / 2), 30, mResizeRectPaint);


        // The touch area for the right handle is a 100x100 square centered on the handle circle.
        textOutRect_Right.left = textTargetRect.right - 50;
        textOutRect_Right.top = textTargetRect.top + ((textTargetRect.bottom -
                textTargetRect.top) / 2) - 50;
        textOutRect_Right.right = textTargetRect.right + 50;
        textOutRect_Right.bottom = textTargetRect.top + ((textTargetRect.bottom -
                textTargetRect.top) / 2) + 50;

        // The 100x100 delete icon sits below the bottom right corner; it is hidden while the
        // object is moving, and its hit rectangle then keeps its last position.
        if (deleteImg != null && !isMoving) {
            deleteObjectRect.left = textTargetRect.right - 100;
            deleteObjectRect.top = textTargetRect.bottom;
            deleteObjectRect.right = textTargetRect.right;
            deleteObjectRect.bottom = textTargetRect.bottom + 100;
            canvas.drawBitmap(deleteImg, null, deleteObjectRect , null);
        }

    }

    public RectF getTextTargetRect() {
        return textTargetRect;
    }

    public RectF getTextLeftResizeRect() {
        return textOutRect_Left;
    }

    public RectF getTextRightResizeRect() {
        return textOutRect_Right;
    }

    public RectF getDeleteObjectRect() { return deleteObjectRect; }

    public float getTextTargetWidth() {
        return textTargetRect.width();
    }

    public void setEditStatus(boolean status) {
        isEditStatus = status;
    }

    public boolean isEditStatus() {
        return isEditStatus;
    }

    public void setMoveStatus(boolean status) {
        isMoving = status;
    }

    public String getOwner() {
        return owner;
    }

    public String getIsCompletePath() {
        return isCompletePath;
    }

    public String getPathKey() {
        return pathKey;
    }

    @Override
    public int compareTo(@NonNull ReceiveDrawingData r) {
        // Compares the other key to this one, so sorting gives descending path key order.
        return r.pathKey.compareTo(pathKey);
    }
}
