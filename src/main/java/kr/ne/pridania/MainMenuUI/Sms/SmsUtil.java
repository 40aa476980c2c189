/*
 * Holds constants and static helpers for the SMS screens. isPrepaidUser reads the payment type
 * from the local user record. Two launchers open a send screen with a new-room flag and an
 * optional address list. Three helpers locate files in a "tempDir" folder under the app root,
 * creating the folder when it is missing. makeTempFileURI deletes any existing file and returns a
 * FileProvider URI, getTempFileURI returns a file URI only when the file exists and null
 * otherwise, and getTempFilePath returns the absolute path whether or not the file exists.
 */
package kr.ne.pridania.MainMenuUI.Sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.ParseChat.MoSms.ParseMoSmsActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class SmsUtil {
	private static final String TAG = SmsUtil.class.getSimpleName();
	/**
	 * Compared with the user record's payment_type ignoring case.
	 */
	public static final String PRE_PAID = "1";
	public static final String POST_PAID = "2";
	public static final String SMS_SHARE_IMAGE = "shareImages";
	public static final String SMS_SHARE_TEXT = "shareText";
	public static final String SMS_SHARE_TYPE = "shareType";

	//Send SMS request info.
	public static final String SEND_SMS_REQ = "send_sms_req";

	//SMS errCode
	public static final int SMS_ERROR_CODE_401 = 401;
	public static final int SMS_ERROR_CODE_403 = 403;
	public static final int SMS_ERROR_CODE_411 = 411;
	public static final int SMS_ERROR_CODE_410 = 410;
	public static final int SMS_ERROR_CODE_409 = 409;
	public static final int SMS_ERROR_CODE_402 = 402;
	public static final int SMS_ERROR_CODE_501 = 501;

	public static final String SMS_ADMIN_ID = "admin";

	// group send max count.
	public static final int MAX_SENDER_CNT = 100;
	public static final int ABNORMAL_SENDER_CNT = 1;

	/**
	 * True only when payment_type equals "1" ignoring case; any other value, including POST_PAID
	 * "2", gives false.
	 */
	public static boolean isPrepaidUser(Context context) {
		boolean result = false;
		if (DBManager.getInstance(context).selectUserInfo().payment_type.equalsIgnoreCase(PRE_PAID)) {
			result = true;
		}
		return result;
	}

	/**
	 * Parse SMS support is checked first, so ParseSmsActivity wins when both kinds are supported;
	 * SmsActivity is used next, and with neither nothing is started and only an error is logged.
	 */
	public static void goSendSMSActivity(Activity activity, ArrayList<String> addrList) {
		Intent startSmsActivity;
		// evalute parsemo
		if (MainMenu2.isSupportParseSms(activity)) {
			startSmsActivity = new Intent(activity, ParseSmsActivity.class);
		} else if (MainMenu2.isSupportSms(activity)) {
			startSmsActivity = new Intent(activity, SmsActivity.class);
		} else {
			LogHelper.e(TAG, "goSendMessageActivity no support SMS");
			return;
		}

		startSmsActivity.putExtra("isRoomCreated", true);
		startSmsActivity.putExtra("roomType", "unknown");

		//send sms request - can be null.
		startSmsActivity.putStringArrayListExtra(SEND_SMS_REQ, addrList);

		activity.startActivity(startSmsActivity);
	}

	/**
	 * Makes no support check and always targets ParseMoSmsActivity, with the same extras as
	 * goSendSMSActivity.
	 */
	public static void goSendMoSMSActivity(Activity activity, ArrayList<String> addrList) {
		Intent startSmsActivity;
		startSmsActivity = new Intent(activity, ParseMoSmsActivity.class);

		startSmsActivity.putExtra("isRoomCreated", true);
		startSmsActivity.putExtra("roomType", "unknown");

		//send sms request - can be null.
		startSmsActivity.putStringArrayListExtra(SEND_SMS_REQ, addrList);

		activity.startActivity(startSmsActivity);
	}

	/**
	 * Deletes an existing file of that name so the returned URI points at a fresh location; the
	 * file itself is not created here.
	 */
	public static Uri makeTempFileURI(Context context, String fileName) {
		File appRootDir = CommUtil.getAppRootPath(context);
		File tmpDir = new File(appRootDir, "tempDir");
		if (tmpDir.isDirectory() == false) {
			tmpDir.mkdirs();
		}
		File tempFile = new File(tmpDir, fileName);
		if (tempFile.exists()) {
			tempFile.delete();
		}

		return CommUtil.getUriFromFileProvider(context, tempFile);
	}

	/**
	 * Unlike makeTempFileURI this returns a plain file URI rather than a FileProvider one, and it
	 * does not delete the file.
	 */
	public static Uri getTempFileURI(Context context, String fileName) {
		File appRootDir = CommUtil.getAppRootPath(context);
		File tmpDir = new File(appRootDir, "tempDir");
		if (tmpDir.isDirectory() == false) {
			tmpDir.mkdirs();
		}
		File tempFile = new File(tmpDir, fileName);
		if (tempFile.exists()) {
			return Uri.fromFile(tempFile);
		}

		return null;
	}

	/**
	 * The path is built and returned without checking or creating the file.
	 */
	public static String getTempFilePath(Context context, String fileName) {
		File appRootDir = CommUtil.getAppRootPath(context);
		File tmpDir = new File(appRootDir, "tempDir");
		if (tmpDir.isDirectory() == false) {
			tmpDir.mkdirs();
		}
		File tempFile = new File(tmpDir, fileName);

		return tempFile.getAbsolutePath();
	}
}
