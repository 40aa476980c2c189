/*
 * Checks that the manifest's application is a PridaniaRTCApplication whose onCreate has already
 * run before the test: its lifecycle handler is set, the app log folder exists as a directory, and
 * the request queue is available.
 */
package kr.ne.pridania;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ne.pridania.Util.CommUtil;

/** The start: the manifest's application is created and its onCreate sets the app up. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void applicationFromManifestSetsUpLogFolderAndQueue() {
        // Robolectric creates the application before the test body runs, so onCreate's results are
        // already in place when the test reads them.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PridaniaRTCApplication);
        PridaniaRTCApplication rtc = (PridaniaRTCApplication) app;
        assertNotNull(rtc.applicationLifecycleHandler);
        assertTrue(CommUtil.getAppLogPath(app).isDirectory());
        assertNotNull(rtc.getRequestQueue());
    }
}
