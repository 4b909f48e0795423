/*
 * Plays one notification sound at a time on the alarm stream from a dedicated looper thread.
 * getInstance builds the thread on first use and blocks until run has created the handler;
 * sendMessage then queues a Message whose obj is a sound Uri, and the handler calls startPlayer on
 * that thread. Completion or an error runs stopPlayer(true), which releases the wake lock, quits
 * the looper and clears instance, so the next getInstance starts a fresh thread. All state is
 * static and shared through that one thread.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.Semaphore;

class MediaPlayerThread extends Thread
                        implements MediaPlayer.OnCompletionListener,
                        MediaPlayer.OnErrorListener,
                        MediaPlayer.OnPreparedListener {
    private static final String TAG = "Pushover/MediaPlayerThread";
    private static final String LOCK_NAME = "Pushover";
    private static Context context;
    private static Looper myLooper;
    private static PowerManager.WakeLock wakeLock;
    private static MediaPlayer player;
    private static MediaPlayerThread instance;
    private static Handler handler;
    /**
     * Starts with zero permits so the constructor waits for the single release in run.
     */
    private static Semaphore semaphore = new Semaphore(0);

    private MediaPlayerThread(Context context)
        throws InterruptedException {
        this.context = context;
        this.start();
        // Without this wait, a sendMessage right after construction could reach a handler that run
        // has not yet assigned.
        semaphore.acquire();
    }

    public static MediaPlayerThread getInstance(Context context)
        throws InterruptedException {
        if (instance == null) {
            instance = new MediaPlayerThread(context);
        }
        // The latest caller's context is kept and used for the wake lock and the data source.
        MediaPlayerThread.context = context;
        return instance;
    }

    public static PowerManager.WakeLock acquireLock() {
        // A new lock is made and acquired only when none is held, so back-to-back sounds share one
        // acquisition and a single releaseLock frees it.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager power = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    LOCK_NAME);
            wakeLock.setReferenceCounted(true);
            wakeLock.acquire();
        }
        return wakeLock;
    }

    public static void releaseLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void quitLooper() {
        try {
            if (myLooper != null) {
                myLooper.quit();
            }
        } catch (Exception e) {
            ;
        }
    }

    public void run() {
        Looper.prepare();
        myLooper = Looper.myLooper();
        handler = new Handler() {
                public void handleMessage(Message msg) {
                    // Each message's obj must be a Uri; anything else fails the cast on this
                    // thread.
                    startPlayer((Uri) msg.obj);
                }
            };
        semaphore.release();
        Looper.loop();
    }

    private void stopPlayer(boolean clean) {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        // Only a final stop tears down the thread; switching sounds passes false and keeps the
        // looper alive.
        if (clean) {
            releaseLock();
            quitLooper();
            instance = null;
        }
    }

    private void startPlayer(Uri sound) {
        stopPlayer(false);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setLooping(false);
        try {
            player.setDataSource(context, sound);
            // prepare is synchronous, so start follows directly and onPrepared has nothing to do.
            player.prepare();
            player.start();
            acquireLock();
        } catch (Exception e) {
            Log.e(TAG, "error in startPlayer", e);
            // Nothing plays now, so no completion will come to clean up: do it here.
            stopPlayer(true);
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayer(true);
        return false;
    }

    public void onPrepared(MediaPlayer mp) {
    }

    public void onCompletion(MediaPlayer mp) {
        stopPlayer(true);
    }
}
