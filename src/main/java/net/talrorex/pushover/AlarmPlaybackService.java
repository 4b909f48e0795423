/*
 * Plays an alarm sound under a foreground service. startAlarm sends a PLAY_ALARM intent carrying
 * the sound URI as a string and the volume. onStartCommand posts a silent ongoing notification,
 * then hands a play message to the shared MediaPlayerThread, which calls onPlaybackComplete when
 * the sound ends. The notification's stop button sends STOP_ALARM back to onStartCommand, which
 * tears everything down through stopAlarmService. If the service cannot be started, startAlarm
 * posts the same message straight to the player thread instead.
 */
package net.talrorex.pushover;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;

import common.AppLog;

import core.AppUtils;
import core.MediaPlayerThread;

import compat.ServiceLauncher;

public class AlarmPlaybackService extends Service implements MediaPlayerThread.PlaybackListener {
    private static final int NOTIFICATION_ID = 1095520845;
    private static final String CHANNEL_ID = "alarm_playback_fgs";
    private static final String ACTION_PLAY_ALARM = "net.talrorex.pushover.PLAY_ALARM";
    private static final String ACTION_STOP_ALARM = "net.talrorex.pushover.STOP_ALARM";

    /**
     * Creates the notification channel once and leaves an existing channel as it is. The channel
     * has low importance and no sound, vibration or badge, because the alarm audio comes from the
     * player thread, not from the notification.
     */
    private void ensureChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.playing_alarm_sound),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop requests come from the notification action. They return before startForeground, so
        // they never post a new notification.
        if (intent != null && ACTION_STOP_ALARM.equals(intent.getAction())) {
            stopAlarmService();
            return START_NOT_STICKY;
        }

        // startForeground runs before any intent checks because a service started with
        // startForegroundService must enter the foreground promptly, even when it is about to
        // stop. If this call fails, nothing is played.
        try {
            showForegroundNotification();
        } catch (Exception e) {
            AppLog.e("Pushover/AlarmPlaybackService", "startForeground failed", e);
            stopAlarmService();
            return START_NOT_STICKY;
        }

        if (intent == null) {
            AppLog.d("Pushover/AlarmPlaybackService", "started with null intent");
            stopAlarmService();
            return START_NOT_STICKY;
        }

        String sound = intent.getStringExtra("sound");
        // A missing volume extra gives 0.
        int volume = intent.getIntExtra("volume", 0);

        if (sound == null || sound.equals("")) {
            AppLog.d("Pushover/AlarmPlaybackService", "no sound to play");
            stopAlarmService();
            return START_NOT_STICKY;
        }

        try {
            // The service is set as the player's context before the play message is sent;
            // stopAlarmService resets it to null.
            MediaPlayerThread.setContext(this);
            // The message uses what code 1, with the URI in obj and the volume in arg1; the
            // fallback in startAlarm builds the same layout.
            Message message = new Message();
            message.what = 1;
            message.obj = Uri.parse(sound);
            message.arg1 = volume;
            MediaPlayerThread.getInstance(this).send(message);
        } catch (Exception e) {
            AppLog.e("Pushover/AlarmPlaybackService", "failed starting alarm playback", e);
            stopAlarmService();
        }
        // Every path returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent after killing it.
        return START_NOT_STICKY;
    }

    public static void startAlarm(Context context, Uri sound, int volume) {
        Intent intent = new Intent(context, AlarmPlaybackService.class)
                .setAction(ACTION_PLAY_ALARM)
                .putExtra("sound", sound.toString())
                .putExtra("volume", volume);
        try {
            // If the foreground start throws, the sound is played directly, with no service and no
            // notification.
            ServiceLauncher.startForegroundService(context, intent);
        } catch (Exception e) {
            AppLog.e("Pushover/AlarmPlaybackService", "couldn't start foreground alarm service, playing directly", e);
            try {
                Message message = new Message();
                message.what = 1;
                message.obj = sound;
                message.arg1 = volume;
                MediaPlayerThread.getInstance(context).send(message);
            } catch (Exception inner) {
                AppLog.e("Pushover/AlarmPlaybackService", "fallback direct alarm play failed", inner);
            }
        }
    }

    private void showForegroundNotification() {
        ensureChannel();
        Intent stopIntent = new Intent(this, AlarmPlaybackService.class).setAction(ACTION_STOP_ALARM);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases.
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes it on each
        // start.
        int stopFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent stopPending = PendingIntent.getService(this, 0, stopIntent, stopFlags);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.playing_alarm_sound))
                .setOngoing(true)
                .addAction(0, getString(R.string.alarm_service_stop), stopPending)
                .build();

        // From Android Q the foreground service type is passed explicitly as media playback; older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void stopForegroundNotification() {
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * Shared by every stop and failure path: it clears the player's context and the saved playback
     * state, removes the notification, then stops the service.
     */
    private void stopAlarmService() {
        MediaPlayerThread.setContext(null);
        AppUtils.clearPlaybackState(this);
        stopForegroundNotification();
        stopSelf();
    }

    @Override
    public void onPlaybackComplete() {
        stopForegroundNotification();
        stopSelf();
    }
}
