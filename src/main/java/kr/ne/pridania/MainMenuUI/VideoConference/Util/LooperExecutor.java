/*
 * Runs submitted tasks one at a time, in order, on a dedicated thread that owns an Android Looper.
 * requestStart() spawns the thread and blocks until run() has prepared the Looper and published
 * its Handler. After that, execute() posts work to the Handler and requestStop() posts a quit.
 * Start, stop and execute all lock this instance.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.Util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import kr.ne.pridania.aar.LogHelper;

/**
 * Looper based executor class: runs every task in order on its own thread.
 */
public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "LooperExecutor";
    // Object used to signal that looper thread has started and Handler instance
    // associated with looper thread has been allocated.
    private final Object looperStartedEvent = new Object();
    private Handler handler = null;
    private boolean running = false;
    private long threadId;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (looperStartedEvent) {
            LogHelper.d(TAG, "Looper thread started.");
            // Created after Looper.prepare(), so it binds to this thread's Looper. The Handler and
            // threadId are written under the lock before notify() wakes requestStart().
            handler = new Handler();
            threadId = Thread.currentThread().getId();
            looperStartedEvent.notify();
        }
        Looper.loop();
    }

    public synchronized void requestStart() {
        if (running) {
            return;
        }
        running = true;
        // Cleared so the wait loop ends only when the new thread sets its own Handler, not on one
        // left from an earlier start.
        handler = null;
        new Thread(this).start();
        // Wait for Hander allocation.
        synchronized (looperStartedEvent) {
            while (handler == null) {
                try {
                    looperStartedEvent.wait();
                } catch (InterruptedException e) {
                    LogHelper.e(TAG, "Can not start looper thread");
                    running = false;
                }
            }
        }
    }

    public synchronized void requestStop() {
        if (!running) {
            return;
        }
        running = false;
        // The quit is queued behind earlier posts, so tasks submitted before stop still run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
                LogHelper.d(TAG, "Looper thread finished.");
            }
        });
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        if (!running) {
            LogHelper.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        // A task submitted from the loop thread itself runs immediately, ahead of any tasks
        // already queued.
        if (Thread.currentThread().getId() == threadId) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
