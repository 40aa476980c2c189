/*
 * Stores an on/off push-notification flag per key in a private preferences file. A key that was
 * never set, or that was removed with clearPushNotify, reads back as true, so notifications
 * default to on.
 */
package kr.ne.pridania.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared Preference를 사용하는데 필요한 내용들이 작성된 클래스.
 */

public class ChatRoomPushNotifySharedPreferences {
    private static final String PREF_CHAT_ROOM_NOTIFY = "PREF_CHAT_ROOM_NOTIFY";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_CHAT_ROOM_NOTIFY, Context.MODE_PRIVATE);
    }

    public static void clearPushNotify(Context context, String key){
        getPrefs(context).edit().remove(key).apply();
    }
    public static void changePushNotify(Context context, String key, boolean value) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getPushNotify(Context context, String key) {
        return getPrefs(context).getBoolean(key, true);
    }

}
