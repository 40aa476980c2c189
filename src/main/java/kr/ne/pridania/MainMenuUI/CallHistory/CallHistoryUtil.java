/*
 * Maps a call-history record's type code to the icon and the label shown for it, and turns a
 * recording log path into a URL on the recording server. setCallTypeImage and setCallTypeText
 * match the codes case-insensitively in the same order, so a code added to one usually needs a
 * matching branch in the other. The bridge-incoming code also looks at call_connect_time and
 * treats an empty value as an unanswered call. The class also holds a broadcast action name and
 * context-menu item ids as public constants.
 */
package kr.ne.pridania.MainMenuUI.CallHistory;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

public class CallHistoryUtil {

    private static final String TAG = CallHistoryUtil.class.getSimpleName();

    public static final String BROADCAST_UPDATE_CALL_HISTORY = "CallHistoryUtil.updateCallHistory";

    /**
     * Codes held in CallHistoryInfo.call_type; both setters below compare against them ignoring
     * case.
     */
    public static final String CALL_HISTORY_CALL_TYPE_I = "I";
    public static final String CALL_HISTORY_CALL_TYPE_IT = "IT";
    public static final String CALL_HISTORY_CALL_TYPE_O = "O";
    public static final String CALL_HISTORY_CALL_TYPE_OT = "OT";
    public static final String CALL_HISTORY_CALL_TYPE_C = "C";
    public static final String CALL_HISTORY_CALL_TYPE_M = "M";
    public static final String CALL_HISTORY_CALL_TYPE_A = "A";
    public static final String CALL_HISTORY_CALL_TYPE_R = "R";
    public static final String CALL_HISTORY_CALL_TYPE_N = "N";
    public static final String CALL_HISTORY_CALL_TYPE_BR = "BR";
    public static final String CALL_HISITOR_BRIDGE_CALL_I = "BI";
    public static final String CALL_HISTORY_CALL_TYPE_BO = "BO";

    /**
     * Context-menu item ids numbered 0 to 10 with no gaps, so each value names a single item.
     */
    public static final int CONTEXT_MENU_DELETE = 0;
    public static final int CONTEXT_MENU_BLOCK_LIST_ADD = 1;
    public static final int CONTEXT_MENU_SEND_NAMECARD = 2;
    public static final int CONTEXT_MENU_NAMECARD_BLOCKLIST_ADD = 3;
    public static final int CONTEXT_MENU_CALL_RECORD_DOWNLOAD = 4;
    public static final int CONTEXT_MENU_SEND_MESSAGE = 5;
    public static final int CONTEXT_MENU_SEND_CONSULT_TALK_MESSAGE = 6;
    public static final int CONTEXT_MENU_SEND_MO_SMS_MESSAGE = 7;
    public static final int CONTEXT_MENU_COPY_NUMBER = 8;
    public static final int CONTEXT_MENU_ADD_BLOCK = 9;
    public static final int CONTEXT_MENU_REMOVE_BLOCK = 10;

    /**
     * call_type must not be null, because equalsIgnoreCase is called on it. The empty string in a
     * new CallHistoryInfo matches no code and gets the final fallback icon. So does BR, which has
     * no branch here.
     */
    public static void setCallTypeImage(ImageView view, CallHistoryInfo info) {
        String callType = info.call_type;
        // O and C share the outgoing icon, N and R share the no-answer icon, and A and M share the
        // missed icon.
        if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_O)) {
            view.setBackgroundResource(R.drawable.ic_call_outgoing_orange_24);
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_C)) {
            view.setBackgroundResource(R.drawable.ic_call_outgoing_orange_24);
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_OT)) {
            view.setBackgroundResource(R.drawable.ic_call_outgoing_return_24);
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_I)) {
            view.setBackgroundResource(R.drawable.ic_call_incoming_green_24);
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_IT)) {
            view.setBackgroundResource(R.drawable.ic_call_incoming_return_24);
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_N)) {
            view.setBackgroundResource(R.drawable.ic_call_noanswer_red_24);
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_R)) {
            view.setBackgroundResource(R.drawable.ic_call_noanswer_red_24);
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_A)) {
            view.setBackgroundResource(R.drawable.ic_call_missed_red_24);
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_M)) {
            view.setBackgroundResource(R.drawable.ic_call_missed_red_24);
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISITOR_BRIDGE_CALL_I)) {
            // A bridge-incoming call counts as answered only when a connect time was recorded. For
            // example, call_connect_time "" gives the missed icon, and any non-empty text gives
            // the incoming icon; a null value would throw.
            if(info.call_connect_time.isEmpty()) {
                view.setBackgroundResource(R.drawable.ic_call_missed_red_24);
            } else {
                view.setBackgroundResource(R.drawable.ic_call_incoming_green_24);
            }
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_BO)) {
            view.setBackgroundResource(R.drawable.ic_call_outgoing_orange_24);
        }else {
            view.setBackgroundResource(R.drawable.ic_close_black_24);
        }
    }

    /**
     * Uses the same code order and fallback as setCallTypeImage. Bridge calls reuse the plain
     * incoming, missed and outgoing labels rather than having their own strings.
     */
    public static void setCallTypeText(Context context, TextView view, CallHistoryInfo info, String r_suffix) {
        String callType = info.call_type;
        if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_O)) {
            view.setText(context.getString(R.string.call_type_o));
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_C)) {
            view.setText(context.getString(R.string.call_type_c));
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_OT)) {
            view.setText(context.getString(R.string.call_type_ot));
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_I)) {
            view.setText(context.getString(R.string.call_type_i));
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_IT)) {
            view.setText(context.getString(R.string.call_type_it));
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_N)) {
            view.setText(context.getString(R.string.call_type_n));
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_R)) {
            // r_suffix is used only for type R, and null adds nothing. For example, " (2)" is
            // appended straight after the R label.
            view.setText(context.getString(R.string.call_type_r) + (r_suffix == null ? "" : r_suffix));
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_A)) {
            view.setText(context.getString(R.string.call_type_a));
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_M)) {
            view.setText(context.getString(R.string.call_type_m));
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISITOR_BRIDGE_CALL_I)) {
            if(info.call_connect_time.isEmpty()) {
                view.setText(context.getString(R.string.call_type_a));
            } else {
                view.setText(context.getString(R.string.call_type_i));
            }
        } else if (callType.equalsIgnoreCase(CallHistoryUtil.CALL_HISTORY_CALL_TYPE_BO)) {
            view.setText(context.getString(R.string.call_type_o));
        } else {
            view.setText(context.getString(R.string.call_user_unknown));
        }
    }

    /**
     * Returns null for null input, and also when the path has fewer than two segments or cannot be
     * parsed, because the exception is caught while the variable is still null.
     */
    public static String getCallRecordPath(String callRecordLogPath) {
        String call_record_file_path = null;
        if(callRecordLogPath == null) {
            return call_record_file_path;
        } else {
            try {
                LogHelper.d(TAG,"callRecordLogPath : " + callRecordLogPath);
                // Only the last two path segments are used; the host just makes the path parseable
                String url = "https://rtc.server.example" + callRecordLogPath;
                // For example, "/logs/room7/abc.wav" gives segments [logs, room7, abc.wav], so the
                // result is CALL_RECORD_SERVER_URL followed by "room7/abc.wav".
                List<String> segments = Uri.parse(url).getPathSegments();
                call_record_file_path = ServerAddress.CALL_RECORD_SERVER_URL + segments.get(segments.size() - 2) + "/" + segments.get(segments.size() - 1);
                LogHelper.d(TAG,"getCallRecordPath : " + call_record_file_path);

            } catch (Exception e) {
                LogHelper.e(TAG, "Error getCallRecordPath " + e.getMessage());
            }
            return call_record_file_path;
        }
    }
}
