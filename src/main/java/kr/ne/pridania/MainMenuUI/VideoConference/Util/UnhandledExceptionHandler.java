package kr.ne.pridania.MainMenuUI.VideoConference.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

import kr.ne.pridania.aar.LogHelper;

/**
 * Singleton helper: install a default unhandled exception handler which shows an informative
 * dialog and kills the app. Useful for apps whose error states are only shown in logs.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AppRTCMobileActivity";
    private final Activity activity;

    public UnhandledExceptionHandler(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Logs first, then shows the dialog. The process ends only when Exit is pressed.
     */
    @Override
    public void uncaughtException(Thread unusedThread, final Throwable e) {
        final String title = "Fatal error: " + getTopLevelCauseMessage(e);
        final String msg = getRecursiveStackTrace(e);
        LogHelper.e(TAG, title + "\n\n" + msg);
        // The exception can come from any thread, but the dialog must be built on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView errorView = new TextView(activity);
                errorView.setText(msg);
                // Small text so long traces stay readable in the scroll view.
                errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                ScrollView scrollingContainer = new ScrollView(activity);
                scrollingContainer.addView(errorView);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishes the activity's task before killing the process.
                        activity.finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                };
                // Not cancelable, so Back cannot close it; only Exit does.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setView(scrollingContainer)
                        .setPositiveButton("Exit", listener)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    // Returns the Message attached to the original Cause of |t|.
    private static String getTopLevelCauseMessage(Throwable t) {
        // Walks to the innermost cause. For example, a RuntimeException wrapping IOException("x")
        // gives "x". A null message shows as "null" in the title.
        Throwable topLevelCause = t;
        while (topLevelCause.getCause() != null) {
            topLevelCause = topLevelCause.getCause();
        }
        return topLevelCause.getMessage();
    }

    // Returns a human-readable String of the stacktrace in |t|, recursively
    // through all Causes that led to |t|.
    private static String getRecursiveStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the "Caused by" sections for the whole chain.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
