package kr.ne.pridania.Util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales a bitmap into a target size: FIT keeps the whole picture inside it (the result may be
 * smaller on one side), CROP fills it and cuts off the overflow in the middle.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        CROP, FIT
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;

        Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
        int outWidth = dstWidth;
        int outHeight = dstHeight;
        if (logic == ScalingLogic.CROP) {
            if (srcAspect > dstAspect) {
                // CROP with a wider source keeps its full height and takes a centred width with
                // the target's aspect. Example: 400x200 into 100x100 takes x 100..300.
                int w = (int) (srcHeight * dstAspect);
                int left = (srcWidth - w) / 2;
                srcRect = new Rect(left, 0, left + w, srcHeight);
            } else {
                // A taller or equal-aspect source keeps its full width and a centred band with the
                // target's aspect.
                int h = (int) (srcWidth / dstAspect);
                int top = (srcHeight - h) / 2;
                srcRect = new Rect(0, top, srcWidth, top + h);
            }
        } else if (srcAspect > dstAspect) {
            // FIT with a wider source keeps the target width and shrinks the height: 400x200 into
            // 100x100 gives 100x50. max(1) keeps a very flat result from reaching zero, which
            // createBitmap rejects.
            outHeight = Math.max(1, (int) (dstWidth / srcAspect));
        } else {
            outWidth = Math.max(1, (int) (dstHeight * srcAspect));
        }

        Bitmap scaled = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        // Bitmap filtering smooths the scaled pixels.
        canvas.drawBitmap(src, srcRect, new Rect(0, 0, outWidth, outHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}
