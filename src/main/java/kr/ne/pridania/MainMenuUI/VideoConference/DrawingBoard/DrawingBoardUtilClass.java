/*
 * Text helpers for the drawing board. drawMultiLineText lays out text that may contain line breaks
 * with StaticLayout, draws it at a point when a canvas is given, and returns the rectangle it
 * covers. Passing a null canvas measures the text without drawing it. setTextTypeFace applies the
 * bundled asset font with bold and italic styles and an underline to a Paint.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import kr.ne.pridania.aar.LogHelper;

public class DrawingBoardUtilClass
{
    private static final String TAG = DrawingBoardUtilClass.class.getSimpleName();

    public static final String FONT_PATH = "font/NotoSansKR-Regular-Hestia.otf";

    // 텍스트를 멀티 라인 출력가능하게 함
    public static synchronized RectF drawMultiLineText(Canvas canvas, Paint paint, PointF targetPos, String text, int width, int robjWidth)
    {
        // If any step throws, this all-zero rectangle is what gets returned.
        RectF rectF = new RectF();
        try
        {
            final Rect textBounds = new Rect();
            // A robjWidth of 0 asks the method to compute the box width from the text itself.
            if (robjWidth == 0)
            {
                // Each line is measured on its own because getTextBounds does not break at
                // newlines.
                final String[] splitText = text.split("\n");
                int max = 0;
                for (String temp : splitText)
                {
                    paint.getTextBounds(temp, 0, temp.length(), textBounds);
                    final int value = textBounds.width();
                    if (value > max)
                    {
                        max = value;
                    }
                }

                // 가장 긴 줄의 폭에 글자당 평균 폭만큼 여백 추가
                int paddingWidth = max / text.length();
                // Example: the longest line is 300 px and the text has 10 characters, newlines
                // included. Padding is then 300 / 10 = 30, giving a width of 330.
                robjWidth = max + paddingWidth;
                // The width is clamped to the space left on the board. With width 1000 and x 800,
                // 330 becomes 200.
                if (width < targetPos.x + robjWidth)
                {
                    robjWidth = width - (int) (targetPos.x);
                }
            }
            else
            {
                int widthTemp = robjWidth;
                int paddingWidth = widthTemp / text.length();
            }

            TextPaint _textPaint = new TextPaint(paint);

            // StaticLayout wraps lines at robjWidth with normal line spacing, so a narrow clamped
            // width adds more lines.
            StaticLayout staticLayout = new StaticLayout(text, _textPaint, robjWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

            if (canvas != null)
            {
                // Saving and restoring the canvas keeps the translate from shifting anything the
                // caller draws later.
                canvas.save();

                canvas.translate(targetPos.x, targetPos.y);

                staticLayout.draw(canvas);

                canvas.restore();
            }

            rectF.left = targetPos.x;
            rectF.top = targetPos.y;
            rectF.right = targetPos.x + robjWidth;
            // The bottom edge uses the laid-out height, so any wrapped lines are included.
            rectF.bottom = targetPos.y + staticLayout.getHeight();
        }
        catch (Exception ex)
        {
            LogHelper.e(TAG, "error drawMultiLineText " + ex.getMessage());
        }
        return rectF;
    }

    /**
     * 텍스트 Font 설정
     *
     * @param context 호출한 Activity의 context
     * @param paint 적용할 Paint
     * @param bold 텍스트에 bold 적용 여부
     * @param italic 텍스트에 italic 적용 여부
     * @param underline 텍스트에 underline 적용 여부
     */
    public static void setTextTypeFace(Context context, Paint paint, boolean bold, boolean italic, boolean underline) {
        // The font is loaded from assets again on every call.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), DrawingBoardUtilClass.FONT_PATH);

        if (bold) {
            if (italic) {
                paint.setTypeface(Typeface.create(typeface, Typeface.BOLD_ITALIC));
            } else {
                paint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
            }
        } else {
            if (italic) {
                paint.setTypeface(Typeface.create(typeface, Typeface.ITALIC));
            } else {
                paint.setTypeface(typeface);
            }
        }

        // underline
        paint.setUnderlineText(underline);
    }
}
