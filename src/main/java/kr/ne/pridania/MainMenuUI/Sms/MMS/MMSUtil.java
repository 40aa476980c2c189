/*
 * Shared MMS limits: message and MMS byte sizes (307,200 and 946,176 bytes), text length, the
 * attachment-count cap used by AttachmentEditor, and image dimensions.
 */
package kr.ne.pridania.MainMenuUI.Sms.MMS;

public class MMSUtil {

    public static int MAX_MESSAGE_SIZE = 300*1024;
    public static int MAX_MMS_SIZE = 924 * 1024;
    public static final int MESSAGE_OVERHEAD = 5000;
    public static final int MAX_TEXT_LENGTH = 2000;
    public static final int MAX_ATTACH_CNT = 3;
    public static final int MAX_IMAGE_WIDTH = 1280;
    public static final int MAX_IMAGE_HEIGHT = 1280;
    public static final int THUMB_HEIGH = 350;
}
