package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.firebase.client.Firebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * 그리기 좌표를 로컬 버퍼에 저장하고 일정 간격으로 버퍼를 파이어 베이스에 전송한다.
 */
public class SendDrawingData {

    //== Constants ==================================================================================
    private static final String TAG = "SendDrawingData";

    //== Members ====================================================================================
    public Paint mPaint;                    //그리기를 하기 위한 객체
    public Path mPath;                      //그리기 경로 저장 객체

    public String message;                  //전송할 데이터 메시지

    public String pathsKey;                 //그려지는 Path의 Key 값을 저장한다.

    private String myId;                    //로그인 아이디
    private String boardKey;                //칠판 id
    private String pageKey;                 //페이지 id
    private String type;                    //그리기 타입 (annotation, text)

    private ArrayList<PointF> sendBuffer = new ArrayList<>(100);    //그림 좌표를 보관하고 있는 버퍼
    private ArrayList<PointF> saveBuffer = new ArrayList<>(100);    //그림 좌표를 모두 보관하고 있는 버퍼(함께 보고 있는 사람에게 변경시 필요한 데이터)

    int mWidth, mHeight;                    //그리기 할수 있는 화면의 너비와 높이
    private String rect;                    //text 영역 크기
    private PointF textPointF;              //text 왼쪽 상단 좌표

    private SendThread sendThread;          //그리기 좌표 전송 쓰레드

    //== Constructors ===============================================================================
    public SendDrawingData (Context context, Paint paint, String boardKey, String pageKey) {
        myId = DBManager.getInstance(context).selectUserInfo().user_id;
        this.boardKey = boardKey;
        this.pageKey = pageKey;

        mPaint = new Paint(paint);
        sendThread = new SendThread();
    }

    //== Method's ===================================================================================

    public void savePath(Path path) {
        this.mPath = new Path(path);
    }

    public void setDrawingSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setTextRect(String rect) {
        this.rect = rect;
    }

    public void startThread () {
        // A Thread can be started only once. Calling this a second time throws
        // IllegalThreadStateException.
        sendThread.start();
    }

    //그해야될 경로 그리기
    public void draw (Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    //비율을 계산한 선의 굵기 구하기
    private float getPenScaleWidth() {
        // Stroke width is scaled by the shorter side so that it looks the same on any screen, for
        // example width 10 on a 1080x1920 board gives about 0.009259.
        float minWidth = Math.min(mWidth, mHeight);
        return mPaint.getStrokeWidth() / minWidth;
    }

    //비율을 계산한 글자 크기 구하기
    private float getFontScaleSize() {
        float minWidth = Math.min(mWidth, mHeight);
        return mPaint.getTextSize() / minWidth;
    }

    //비율을 계산한 text 영역 크기 구하기
    private String getTextRectScaleSize() {
        RectF rect = DrawingBoardUtilClass.drawMultiLineText(null, mPaint, textPointF, message,mWidth, 0);
        //rect 비율 구하기
        float minWidth = Math.min(mWidth, mHeight);
        float wRatio = rect.width() / minWidth;
        float hRatio = rect.height() / minWidth;

        return String.format("%f:%f", wRatio, hRatio);
    }

    //데이터 path 타입으로 전송하기
    private void updateFirebasePath(String path, String type) {
        this.type = type;

        Firebase mRef = new Firebase(path);
        Map<String, Object> item = new HashMap<>();

        // substring(2) drops the first two hex digits (the alpha byte) of an ARGB value such as
        // "ff112233". A colour whose alpha byte is below 0x10 gives fewer than 8 digits and loses
        // part of the RGB instead.
        item.put("color", String.format("%x", mPaint.getColor()).substring(2));
        item.put("isCompletePath", "false");
        item.put("owner", myId);
        item.put("width", String.format("%f", getPenScaleWidth()));
        item.put("type", type);


        //값이 0~255의 값으로 저장이 되기 때문에, 255로 나누어서 값을 보낸다.
        item.put("alpha", String.valueOf( mPaint.getAlpha() / 255f ));

        mRef.updateChildren(item);
    }

    private void createPath() {
        String uri = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/" ;
        Firebase mRef = new Firebase(uri);
        String key = mRef.push().getKey();

        updateFirebasePath(uri + key, "annotation");

        //path 따로 저장하기
        pathsKey = key;
    }

    ////시작 좌표 저장
    public void startSendTextData(float x, float y, String text) {
        LogHelper.d(TAG, "startSendTextData = " + text);

        textPointF = new PointF(x, y);
        type = "text";
        this.message = text;

        String uri = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/" ;
        Firebase mRef = new Firebase(uri);
        // Only a key is pushed here. The node itself is written by redoPath below.
        pathsKey = mRef.push().getKey();

        //좌표 리스트 저장
        saveBuffer.add(new PointF(x, y));
        // A text item is stored as its top-left point followed by the end marker, so it is
        // complete at once and never goes through the send thread.
        saveBuffer.add(new PointF(-1, -1));

        redoPath();
    }

    //시작 좌표 저장
    public void startSendData(float x, float y) {
        createPath();
        putSendData(x, y);
    }

    //데이터 저장하기
    public void putSendData(float x, float y) {
        synchronized (sendBuffer) {
            //음수가 아닐때만 데이터 저장
            //(-1,-1)은 경로 끝 표시이므로 무조건 데이터를 저장한다.
            if((!(x < 0) && !(y < 0)) || (x == -1 && y == -1)) {
                PointF pointF = new PointF(x, y);
                sendBuffer.add(pointF);
            }
        }
    }

    //끝 좌표를 저장
    public void endSendData(float x, float y) {
        putSendData(x, y);
        putSendData(-1,-1);
        // Stopping the thread lets the loop finish, and run() then does one last flush, so the end
        // marker queued just above is still sent.
        sendThread.setRunning(false);
    }

    //파이어베이스에 데이터 전송
    public void sendDataToFirebase() {
        synchronized (sendBuffer) {
            if(sendBuffer.size() > 0) {
                // Each flush becomes a new pushed child under this path's points, so a stroke is
                // stored as an ordered series of batches, one per 100 ms tick that had data.
                String uri = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/" + pathsKey + "/points/";
                Firebase mRef = new Firebase(uri);
                String key = mRef.push().getKey();
                mRef = new Firebase(uri + key);

                Map<String, Object> item = new HashMap<>();

                boolean isCompletePath = false;
                int idx = 0;
                Iterator<PointF> iter = sendBuffer.iterator();
                while (iter.hasNext()) {
                    PointF point = iter.next();
                    // Keys restart at 0 in every batch, so a point's index only has meaning within
                    // its own pushed batch.
                    convertSendPointData(item, idx++, point);

                    //(-1,-1)일때 경로 완료 작업을 수행한다.
                    if(point.x == -1 && point.y == -1)
                        isCompletePath = true;

                    //save buffer 에 데이터 저장
                    saveBuffer.add(point);
                }
                mRef.updateChildren(item);

                //그리기 완료 작업 수행
                if(isCompletePath)
                    setCompletePath();

                //데이터 전송 완료 전송완료 로컬 버퍼 데이터 삭제
                sendBuffer.clear();
            }
        }
    }

    //그려지는 데이터를 전송타입으로 변환
    private void convertSendPointData(Map<String, Object> item, int idx, PointF point) {

        //(-1, -1) 일때는 문자열 "-1:-1" 로 변환하기
        if(point.x == -1 && point.y == -1) {
            item.put(String.valueOf(idx), "-1:-1");
        } else {
            //그려야될 버퍼 시작영역에서의 비율로 값을 변환한다.
            float wRatio = point.x / mWidth;
            float hRatio = point.y / mHeight;

            //소수점 6이하의 자리까지만 자르기
            wRatio = Math.round(wRatio * 1000000f) / 1000000f;
            hRatio = Math.round(hRatio * 1000000f) / 1000000f;

            // %f uses the default locale, so the decimal separator may be a comma on some devices.
            item.put(String.valueOf(idx), String.format("%f:%f", wRatio, hRatio));
        }
    }

    //그리기 완료 작업 수행
    private void setCompletePath() {
        String uri = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/" +pathsKey ;
        Firebase mRef = new Firebase(uri);

        Map<String, Object> item = new HashMap<>();

        item.put("isCompletePath", "true");

        mRef.updateChildren(item);
    }

    //파이어베이스 그려지던 path 지우기
    public void deleteDrawingPath() {
        String uri = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/" +pathsKey;
        Firebase mRef = new Firebase(uri);

        mRef.removeValue();
    }


    //데이터 변경으로 모두 다시 그리기
    public void redoPath() {
        LogHelper.d(TAG,"redoPath = " + pathsKey);

        String uri = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + boardKey + "/pages/" + pageKey + "/paths/" +pathsKey ;
        Firebase mRef = new Firebase(uri);

        Map<String, Object> item = new HashMap<>();

        item.put("color", String.format("%x", mPaint.getColor()).substring(2));
        // A full rewrite always marks the path as complete and replaces its points with one batch
        // built from saveBuffer.
        item.put("isCompletePath", "true");
        item.put("owner", myId);
        item.put("width", String.format("%f", getPenScaleWidth()));
        item.put("type", type);

        //값이 0~255의 값으로 저장이 되기 때문에, 255로 나누어서 값을 보낸다.
        item.put("alpha", String.valueOf( mPaint.getAlpha() / 255f ));

        if(type.equals("text")) {
            item.put("message", message);
            item.put("fontsize", String.format("%f", getFontScaleSize()));
            item.put("underline", mPaint.isUnderlineText() ? 1 : 0);

            Typeface typeface = mPaint.getTypeface();
            // getTypeface() can return null for a default Paint, which would throw here.
            item.put("italic", typeface.isItalic() ? 1 : 0);
            item.put("bold", typeface.isBold() ? 1 : 0);

            // An explicit rect from setTextRect takes priority over one measured from the message.
            item.put("rect", rect != null ? rect : getTextRectScaleSize());
        }

        String key = new Firebase(uri + "/points/").push().getKey();
        Map<String, Object> points = new HashMap<>();

        int idx = 0;
        Iterator<PointF> iter = saveBuffer.iterator();
        while (iter.hasNext()) {
            PointF point = iter.next();
            convertSendPointData(points, idx++, point);
        }

        Map<String, Object> pointMap = new HashMap<>();
        pointMap.put(key, points);
        item.put("points", pointMap);

        mRef.updateChildren(item);
    }

    //데이터 전송할 쓰레드
    public class SendThread extends Thread {
        /**
         * This flag is not volatile, so the change made by setRunning from another thread is not
         * guaranteed to become visible to this loop.
         */
        boolean run = true;

        public void setRunning(boolean run) {
            this.run = run;
        }

        @Override
        public void run() {
            //10분의 1초 마다 그려지고 있는 그리기 좌표 데이터를 전송한다.
            while(run) {
                sendDataToFirebase();

                try {
                    sleep(100);         //10분의 1초 마다 데이터 전송
                } catch(Exception e) {}
            }

            // Final flush after the loop, for points queued between the last tick and
            // setRunning(false).
            sendDataToFirebase();
        }
    }
}
