package org.webrtc;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the WebRTC engine's ThreadUtils (the engine is not rebuilt here).
 */
public class ThreadUtils {
    /**
     * Runs the task on the handler's thread ahead of its queue and waits for it, through
     * interrupts. A task's exception is rethrown here.
     */
    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runner) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runner.run();
            return;
        }
        final CountDownLatch barrier = new CountDownLatch(1);
        final RuntimeException[] error = new RuntimeException[1];
        boolean posted = handler.postAtFrontOfQueue(() -> {
            try {
                runner.run();
            } catch (RuntimeException e) {
                error[0] = e;
            } finally {
                barrier.countDown();
            }
        });
        if (!posted)
            throw new IllegalStateException("The handler's looper has quit");

        boolean interrupted = false;
        while (true) {
            try {
                barrier.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        if (error[0] != null)
            throw new RuntimeException(error[0]);
    }
}
