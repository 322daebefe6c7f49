/*
 * Starts a list of works and posts one callback on the main thread when every work has reported
 * finished, when the timeout in seconds passes, or when the wait is interrupted. A new thread
 * gives each work a listener that counts down a latch sized to the list, starts the works in list
 * order, and then waits on the latch. The listener is called with no null check on every path.
 */
package net.zalvovan.m.billing.raven.helper;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConcurrentWorkHelper {
    public interface FinishAllListener {
        void onFinishAll();
    }

    public static void waitForAllDone(List<ConcurrentWork> workList, FinishAllListener listener) {
        // The default timeout is 15 seconds.
        waitForAllDone(workList, 15, listener);
    }

    public static void waitForAllDone(final List<ConcurrentWork> workList, final long timeout,
                                      final FinishAllListener listener) {
        if (workList == null || workList.size() == 0) {
            Log.d("ConcurrentWorkHelper", "workList null or empty.");
            // An empty list still gets its callback, posted to the main thread like the normal
            // path, so callers always receive it on the same thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinishAll();
                }
            });
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final int count = workList.size();
                Log.d("ConcurrentWorkHelper", "[" + Thread.currentThread().getName() +
                        "-" + hashCode() + "] " + String.valueOf(count) + " works Start.");
                final CountDownLatch latch = new CountDownLatch(count);

                for (ConcurrentWork work : workList) {
                    Log.d("ConcurrentWorkHelper", "[" + hashCode() + "-" + work.hashCode() +
                            "] work Run.");
                    // The listener must be set before run, because a work that finishes inside run
                    // calls notifyFinished at once. A work that calls notifyFinished twice counts
                    // the latch down twice and can release the wait early.
                    work.setFinishListener(new ConcurrentWork.FinishListener() {
                        @Override
                        public void onFinish() {
                            Log.d("ConcurrentWorkHelper", "[" + work.hashCode() +
                                    "] work Finish. (" + (latch.getCount() - 1) + ")");
                            latch.countDown();
                        }
                    });
                    // Works are started one after another on this thread, so a run that blocks
                    // delays the rest, and the timeout only starts once every run has returned.
                    work.run();
                }

                try {
                    boolean done = latch.await(timeout, TimeUnit.SECONDS);
                    if (done) {
                        Log.d("ConcurrentWorkHelper", "[" +
                                Thread.currentThread().getName() + "-" + hashCode() +
                                "] " + String.valueOf(count) + " works Done.");
                    } else {
                        Log.d("ConcurrentWorkHelper", "[" + Thread.currentThread().getName() +
                                "-" + hashCode() + "] Timeout. " + latch.getCount() + "/" + count);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The callback fires whether the latch reached zero, timed out or was interrupted.
                // Works that finish later still count down the latch, with no effect.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinishAll();
                    }
                });
            }
        }).start();
    }
}
