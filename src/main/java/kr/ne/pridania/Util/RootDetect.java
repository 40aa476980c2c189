package kr.ne.pridania.Util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import kr.ne.pridania.aar.LogHelper;

/**
 * Tells whether the device is rooted: a build signed with test keys, an su binary or a superuser
 * app in the places Android root kits install them, or an su that the system's "which" finds.
 */
public class RootDetect {
    private static final String TAG = RootDetect.class.getSimpleName();

    private static final String[] ROOT_FILES = {
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/Magisk.apk",
            "/sbin/su", "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/vendor/bin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/su/bin/su", "/system/xbin/daemonsu", "/sbin/magisk"};

    public boolean check_rooted() {
        // Cheapest checks come first and the first hit stops the chain, so the which process runs
        // only when the other two find nothing.
        return checkTestKeys() || checkRootFiles() || checkSuCommand();
    }

    private boolean checkTestKeys() {
        String tags = Build.TAGS;
        // Build.TAGS holds "test-keys" on builds signed with the platform's test keys rather than
        // release keys.
        return tags != null && tags.contains("test-keys");
    }

    private boolean checkRootFiles() {
        // One existing path is enough.
        for (String path : ROOT_FILES) {
            if (new File(path).exists()) {
                LogHelper.e(TAG, "root file found " + path);
                return true;
            }
        }
        return false;
    }

    private boolean checkSuCommand() {
        java.lang.Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any line of output means which found su. No output, no which binary or any exception
            // counts as not rooted.
            return reader.readLine() != null;
        } catch (Exception e) {
            return false;
        } finally {
            // destroy ends the child process on every path.
            if (process != null) process.destroy();
        }
    }
}
