/*
 * Builds arrays of runtime permission names to request, chosen by the device's Android API level
 * and, for some entries, by whether the app's own manifest declares the permission. The two array
 * builders rely on check_uses_permission_in_manifest, which reads the installed package's
 * requested permissions. The namecard check combines two such lookups. Every method is static and
 * nothing is stored between calls.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

import kr.ne.pridania.aar.LogHelper;

public class PermissionConst{

    private static final String TAG = PermissionConst.class.getSimpleName();

    public PermissionConst() {
    }

    /**
     * Entries come in a fixed order: POST_NOTIFICATIONS from API 33, RECORD_AUDIO, CALL_PHONE if
     * the manifest declares it, READ_PHONE_NUMBERS from API 30, then READ_PHONE_STATE. For
     * example, on API 31 with no CALL_PHONE declared, the result is RECORD_AUDIO,
     * READ_PHONE_NUMBERS and READ_PHONE_STATE.
     */
    static public String[] makeApplicationPermission(Context context) {
        ArrayList<String> strArr = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            strArr.add(Manifest.permission.POST_NOTIFICATIONS);
        strArr.add(Manifest.permission.RECORD_AUDIO);

        if (check_uses_permission_in_manifest(context, Manifest.permission.CALL_PHONE))
            strArr.add(Manifest.permission.CALL_PHONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            strArr.add(Manifest.permission.READ_PHONE_NUMBERS);
        strArr.add(Manifest.permission.READ_PHONE_STATE);
        return strArr.toArray(new String[strArr.size()]);
    }

    /**
     * Below API 31 the result is an empty array, and from API 31 it holds only BLUETOOTH_CONNECT.
     */
    static public String[] makeSubPermission(Context context) {
        ArrayList<String> strArr = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            strArr.add(Manifest.permission.BLUETOOTH_CONNECT);

        return strArr.toArray(new String[strArr.size()]);
    }
    /**
     * Compares against the package's requestedPermissions ignoring case. A null or empty list
     * gives false, and so does any exception from the package lookup, which is logged first.
     */
    public static boolean check_uses_permission_in_manifest(Context context,String permission)
    {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String requestPermissions[] = null;
            if (pInfo != null)
                requestPermissions = pInfo.requestedPermissions;

            if (requestPermissions != null && requestPermissions.length > 0) {
                for(int i=0;i<requestPermissions.length;i++)
                {
                    if(permission.equalsIgnoreCase(requestPermissions[i]))
                        return true;
                }
            }
        }catch(Exception e)
        {
            LogHelper.e(TAG,"err check_uses_permission_in_manifest "+e.getMessage());
        }

        return false;

    }
    public static boolean check_uses_permission_in_manifest_for_namecard(Context mContext) {
        boolean re1,re2;
        // Both lookups always run, and the result is true only when the manifest declares both
        // SEND_SMS and READ_SMS.
        re1=check_uses_permission_in_manifest(mContext,Manifest.permission.SEND_SMS);
        re2=check_uses_permission_in_manifest(mContext,Manifest.permission.READ_SMS);
        return (re1&&re2)?true:false;
    }
}
