/*
 * Holds the Firebase database URLs that the app's paths are built from, starting from a
 * placeholder root that a stored root can replace at runtime.
 */
package kr.ne.pridania.Util;

import android.content.Context;

public class FirebaseAddressUtil {

    public static final String FIREBASE_ROOT_KEY = "firebaseRoot";

    /**
     * Child URLs are computed once from the default root when the class loads, so they keep the
     * placeholder until setFirebaseRootAddress runs.
     */
    public static String URI_DEFAULT_FIREBASE_ROOT = "https://your-project-id.firebaseio.com/";
    public static String URI_FIREBASE_USERS = URI_DEFAULT_FIREBASE_ROOT + "USERS/";
    public static String URI_FIREBASE_ROOMS = URI_DEFAULT_FIREBASE_ROOT + "ROOMS/";
    public static String URI_FIREBASE_GROUPS = URI_DEFAULT_FIREBASE_ROOT + "GROUPS/";
    public static String URI_FIREBASE_NOTICE = URI_DEFAULT_FIREBASE_ROOT + "NOTICE/";
    public static String URI_FIREBASE_SMS_USERS = URI_DEFAULT_FIREBASE_ROOT + "SMS_USERS/";
    public static String URI_FIREBASE_SMS_ROOMS = URI_DEFAULT_FIREBASE_ROOT + "SMS_ROOMS/";

    public static String URI_FIREBASE_VIDEO_ROOT = URI_DEFAULT_FIREBASE_ROOT + "SESSIONS/";

    private static final String TAG = "FirebaseAddressUtil";

    public static void setFirebaseRootAddress(Context context){
        String firebaseRoot = SharedPreferenceManager.getFirebaseRoot(context);

        if(firebaseRoot != null && !firebaseRoot.isEmpty()){
            URI_DEFAULT_FIREBASE_ROOT = firebaseRoot;
            URI_FIREBASE_USERS = firebaseRoot + "USERS/";
            URI_FIREBASE_ROOMS = firebaseRoot + "ROOMS/";
            URI_FIREBASE_GROUPS = firebaseRoot + "GROUPS/";
            URI_FIREBASE_NOTICE = firebaseRoot + "NOTICE/";
            URI_FIREBASE_SMS_USERS = firebaseRoot + "SMS_USERS/";
            URI_FIREBASE_SMS_ROOMS = firebaseRoot + "SMS_ROOMS/";

            URI_FIREBASE_VIDEO_ROOT = URI_DEFAULT_FIREBASE_ROOT + "SESSIONS/";
        }
    }
}
