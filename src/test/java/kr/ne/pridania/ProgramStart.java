/*
 * Runs the app's cold start inside Robolectric and reports what the first screen shows. start
 * looks up the launcher class in the manifest's launch intent, brings that activity through setup
 * and drains the main looper, then hands the window's decor view to two helpers. printTexts walks
 * the visible views depth first and prints every non-empty text; screenshot lays the same view out
 * at a fixed pixel size, draws it into a bitmap and writes that bitmap as a PNG file.
 */
package kr.ne.pridania;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start, as the README's start command runs it: Robolectric, the host, creates the
 * application that the manifest names, launches the manifest's launcher activity, prints the texts
 * its screen shows and writes a screenshot to target/start.png, on a phone's screen (720 x 1280 px).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Providers are created before any activity, as a process start would do.
        JobSupport.installProviders();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        // The class name comes from the manifest at run time, so the cast is unchecked;
        // Class.forName throws if no such class exists.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the posts queued during setup, so the printed texts and the screenshot include what
        // they change.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        screenshot(root, new File("target/start.png"));
    }

    static void printTexts(View v) {
        // An invisible or gone view hides its whole subtree, so returning here skips all of its
        // children too.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    static void screenshot(View root, File file) throws Exception {
        // 720 x 1280 px is the 360 x 640 dp screen of the Config qualifiers at xhdpi's density of
        // 2.
        int w = 720, h = 1280;
        // EXACTLY specs force the decor view to the full screen size whatever its own layout
        // params ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it is missing; an existing folder is left as it is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
