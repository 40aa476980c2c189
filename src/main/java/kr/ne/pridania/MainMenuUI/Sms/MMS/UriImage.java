/*
 * Holds the data the MMS code needs from one picked image. The constructor resolves a display name
 * and reads the pixel size from the image header. getResizedImageData later re-opens the same Uri
 * to produce JPEG bytes within the given dimension and byte limits. It first steps the quality
 * down and then doubles the decode sample size.
 */
package kr.ne.pridania.MainMenuUI.Sms.MMS;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kr.ne.pridania.aar.LogHelper;

/**
 * An image picked for an MMS: its file name and size, read once, and its data scaled down and
 * JPEG-encoded to fit the message size limit.
 */
public class UriImage {
    private static final String TAG = "UriImage";
    /**
     * Lowest JPEG quality tried. The loop tries 90, 80, … down to 20, which is eight attempts per
     * sample size.
     */
    private static final int MIN_QUALITY = 20;

    private final Context mContext;
    private final Uri mUri;
    private String mSrc;
    private int mWidth;
    private int mHeight;
    private boolean mParsingOk;

    public UriImage(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
        // Fallback name, used for non-content Uris or when the provider gives no display name.
        mSrc = uri.getLastPathSegment();
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // Kept only when the provider returns a non-null name; otherwise the last path
                // segment stays.
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) mSrc = cursor.getString(0);
            } catch (Exception e) {
                LogHelper.e(TAG, "display name " + e.getMessage());
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so no pixel memory is allocated just to learn the size.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
            mWidth = options.outWidth;
            mHeight = options.outHeight;
            // If the header cannot be read, the sizes are not positive and parsing counts as
            // failed.
            mParsingOk = mWidth > 0 && mHeight > 0;
        } catch (Exception e) {
            // On an exception the sizes stay 0 and getImageParsingOk returns false.
            LogHelper.e(TAG, "decode bounds " + e.getMessage());
        }
    }

    public boolean getImageParsingOk() {
        return mParsingOk;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getSrc() {
        return mSrc;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * JPEG data of the image scaled to fit widthLimit x heightLimit and no larger than byteLimit;
     * the quality, then the size, is lowered until it fits. Null if it cannot be made.
     */
    public byte[] getResizedImageData(int width, int height, int widthLimit, int heightLimit, int byteLimit) {
        // The width and height come from the caller, not from the fields. Example: 4000x3000 with
        // limits 1280x1280 gives sample 2 (2000 > 1280), then sample 4 (1000x750 fits). So
        // decoding starts at a quarter size.
        int sample = 1;
        while (width / sample > widthLimit || height / sample > heightLimit) sample *= 2;
        // Each pass decodes the stream again at double the sample. If the first fitting sample is
        // already above 64, the loop never runs and null is returned.
        for (; sample <= 64; sample *= 2) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = mContext.getContentResolver().openInputStream(mUri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception | OutOfMemoryError e) {
                LogHelper.e(TAG, "getResizedImageData " + e.getMessage());
                continue;
            }
            // A null decode means the data cannot be read as an image, so no larger sample is
            // tried.
            if (bitmap == null) return null;
            try {
                for (int quality = 90; quality >= MIN_QUALITY; quality -= 10) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    // The first quality whose output fits the byte limit wins. Example: with a
                    // 300000-byte limit, 90 gives 420000 and 80 gives 290000, so the quality-80
                    // bytes are returned.
                    if (out.size() <= byteLimit) return out.toByteArray();
                }
            } finally {
                // Recycled in every case, whether a quality fit or all eight failed and the next
                // sample will be decoded.
                bitmap.recycle();
            }
        }
        return null;
    }
}
