/*
 * Schedules a delayed progress dialog on the main looper and runs the task on a new thread. When
 * the task ends, the main thread cancels the pending dialog, closes it if shown and runs the
 * follow-up. The delayed show and the finish step both go through the same main-thread Handler, so
 * a task that ends within 500 ms removes the show before it happens.
 */
package kr.ne.pridania.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import kr.ne.pridania.aar.LogHelper;

/**
 * Runs a task on a background thread and then an optional follow-up on the UI thread. A progress
 * dialog with the given text appears only when the task takes longer than half a second.
 */
public class AsyncDialog {
    private static final String TAG = AsyncDialog.class.getSimpleName();
    private static final long SHOW_PROGRESS_DELAY_MS = 500;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mProgressDialog;

    public AsyncDialog(Activity activity) {
        mActivity = activity;
    }

    public void runAsync(final Runnable backgroundTask, final Runnable postExecuteTask, final int dialogStringRes) {
        final Runnable showProgress = new Runnable() {
            @Override
            public void run() {
                // Skips the dialog for a finishing activity, which leaves mProgressDialog null for
                // the finish step.
                if (mActivity.isFinishing()) return;
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(mActivity.getText(dialogStringRes));
                mProgressDialog.show();
            }
        };
        mHandler.postDelayed(showProgress, SHOW_PROGRESS_DELAY_MS);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    backgroundTask.run();
                } catch (Exception e) {
                    // A failing task is logged, and the finish step and follow-up still run.
                    LogHelper.e(TAG, "runAsync background task failed " + e.getMessage());
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.removeCallbacks(showProgress);
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;
                        // The follow-up may be null for none. It is skipped when the activity is
                        // finishing, so it never runs against a closing screen.
                        if (postExecuteTask != null && !mActivity.isFinishing()) {
                            postExecuteTask.run();
                        }
                    }
                });
            }
        }, "AsyncDialog").start();
    }
}
