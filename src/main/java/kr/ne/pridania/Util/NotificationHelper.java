/*
 * Creates Android 8.0+ notification channels when first needed and hands out notification builders
 * tied to them. The constructor and both builder methods all go through createChannel. It does
 * nothing below API 26, without a NotificationManager, or when a channel with that id already
 * exists, so a channel keeps the sound and vibration read from SharedPreferenceManager when it was
 * first made. A channel's settings depend on its id first and its CHANNEL_TYPE second: the two
 * fixed ids get a low-importance silent channel, and any other id gets a high-importance channel
 * with call or message sound and vibration.
 */
package kr.ne.pridania.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kr.ne.pridania.R;

/**
 * Notification channels of the app and builders bound to them. Creating the helper makes sure the
 * fixed channels exist ("service_id_1" for running services, "message_id" for silent messages
 * during do-not-disturb) and the user's current call and message channels, whose ids change when
 * the user picks another sound (NotifySettingFragment).
 */
public class NotificationHelper {
    /**
     * Android vibration pattern: wait 0 ms, vibrate 300, pause 200, vibrate 300.
     */
    public static final long[] MSG_NOTI_VIBRATE = {0, 300, 200, 300};
    /**
     * Wait 0 ms, then vibrate 1000, pause 1000, vibrate 1000, pause 1000.
     */
    public static final long[] CALL_NOTI_VIBRATE = {0, 1000, 1000, 1000, 1000};

    private static final String SERVICE_CHANNEL_ID = "service_id_1";
    private static final String SILENT_MESSAGE_CHANNEL_ID = "message_id";

    /**
     * Only matters for ids other than the two fixed ones, because createChannel checks the id
     * before the type.
     */
    public enum CHANNEL_TYPE {
        CALL_NOTI_CHANNEL, MESSAGE_CHANNEL_NORMAL
    }

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        // May be null; createChannel then creates no channels, but the builders are still
        // returned.
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            createChannel(SERVICE_CHANNEL_ID, CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
            createChannel(SILENT_MESSAGE_CHANNEL_ID, CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
            // The user's current ids are read each time a helper is made, so the id of a newly
            // chosen sound gets its channel here.
            createChannel(SharedPreferenceManager.getCallChannelId(context), CHANNEL_TYPE.CALL_NOTI_CHANNEL);
            createChannel(SharedPreferenceManager.getMessageChannelId(context), CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
        }
    }

    /** Builder for an ongoing service notification on the given channel. */
    public Notification.Builder createNotificationBuilder(String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Always the message type, so an unknown id gets a message-sound channel.
            createChannel(channelId, CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
            return new Notification.Builder(context, channelId);
        }
        // Below API 26 there are no channels and the id is not used.
        return new Notification.Builder(context);
    }

    public NotificationCompat.Builder createNotificationCompatBuilder(String channelId, CHANNEL_TYPE type) {
        if (Build.VERSION.SDK_INT >= 26) {
            createChannel(channelId, type);
        }
        // The compat builder takes the id on every version; below API 26 the system ignores it.
        return new NotificationCompat.Builder(context, channelId);
    }

    /** Sound and vibration of a channel follow the notification settings at the time it is made. */
    private void createChannel(String channelId, CHANNEL_TYPE type) {
        // An existing channel is left untouched, since Android does not let an app change a
        // channel's sound after creation; new settings need a new id.
        if (Build.VERSION.SDK_INT < 26 || manager == null || manager.getNotificationChannel(channelId) != null) {
            return;
        }
        NotificationChannel channel;
        if (SERVICE_CHANNEL_ID.equals(channelId)) {
            channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
        } else if (SILENT_MESSAGE_CHANNEL_ID.equals(channelId)) {
            channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
        } else if (type == CHANNEL_TYPE.CALL_NOTI_CHANNEL) {
            channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // With call sound switched off, the channel gets a null sound and makes no sound;
            // otherwise it plays the chosen ringtone, tagged with the ringtone usage.
            Uri sound = SharedPreferenceManager.getNotifySoundCallPreference(context) ? SharedPreferenceManager.getRingToneUriPreference(context) : null;
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            channel.setVibrationPattern(CALL_NOTI_VIBRATE);
            // The pattern is set either way; this flag alone decides whether the channel vibrates.
            channel.enableVibration(SharedPreferenceManager.getNotifyVibratorCallPreference(context));
            // Only call channels are set to show full content on the lock screen; the others keep
            // the system default.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        } else {
            channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // Same rule as for calls, but with the message sound preference and the plain
            // notification usage.
            Uri sound = SharedPreferenceManager.getNotifySoundMsgPreference(context) ? SharedPreferenceManager.getNotiSoundUriPreference(context) : null;
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            channel.setVibrationPattern(MSG_NOTI_VIBRATE);
            channel.enableVibration(SharedPreferenceManager.getNotifyVibratorMsgPreference(context));
        }
        manager.createNotificationChannel(channel);
    }
}
