/*
 * Holds one attachment's data: a type code from TEXT to FILE, its URI, size, file names and raw
 * image bytes that SlidePage decodes for display.
 */
package kr.ne.pridania.MainMenuUI.Sms.MMS;

import android.net.Uri;

public class WorkingMessage {
    public static final int TEXT = 0;
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;
    public static final int FILE = 4;

    public Uri mUri;
    public int mAttachmentType;
    public int fileSize;
    public String mOriginFileName;
    public String mNewDesFileName;
    public byte [] imageBytes = null;
}
