/*
 * Repeating timer for subclasses to run code at a fixed interval. start records the
 * elapsed-realtime start and posts message 1 at once. Each handled message passes the milliseconds
 * since start to onTick, then reposts itself after intervalMs while running. stop clears the flag
 * and drops pending messages.
 */
package app.camera3;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class IntervalTimer {


    private long startTime;

    /**
     * A Handler built with no Looper binds to the creating thread's looper, so the timer must be
     * created on a thread that has one, and ticks run there.
     */
    private Handler tickHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            synchronized (IntervalTimer.this) {
                long elapsedMs = SystemClock.elapsedRealtime() - IntervalTimer.this.startTime;
                IntervalTimer.this.onTick(elapsedMs);
                // Each tick schedules the next one while running, so stop() ends the chain.
                if (running) {
                    Message message = this.obtainMessage(1);
                    this.sendMessageDelayed(message, intervalMs);
                }
            }
        }
    };
    private final long intervalMs;

    private boolean running;


    public boolean isRunning() {
        return running;
    }


    public void start() {
        startTime = SystemClock.elapsedRealtime();
        running = true;
        this.tickHandler.sendMessage(this.tickHandler.obtainMessage(1));
    }

    public void stop() {
        running = false;
        this.tickHandler.removeMessages(1);
    }


    public abstract void onTick(long millisUntilFinished);


    public IntervalTimer(long intervalMs) {
        this.intervalMs = intervalMs;
        running = false;
    }
}
