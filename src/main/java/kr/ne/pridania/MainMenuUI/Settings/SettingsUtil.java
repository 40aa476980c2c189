/*
 * Static helpers for the do-not-disturb feature: they post and remove two ongoing notifications,
 * format stored "H:mm" times for display, and schedule the daily AlarmManager broadcasts that mark
 * the start and end of the disturb window. The disturb notification and both alarms read their
 * switches and times from SharedPreferenceManager, while the DND notification builds its text from
 * a DNDInfo passed in. Each notification has its own fixed id, so the matching cancel method
 * removes only that one. Both alarms deliver broadcasts to AutoStart, told apart by their action
 * strings.
 */
package kr.ne.pridania.MainMenuUI.Settings;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDInfo;
import kr.ne.pridania.MyBR.AutoStart;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class SettingsUtil {
    private final static String TAG = SettingsUtil.class.getSimpleName();
    /**
     * String labels for push types, distinct from the integer PUSY_TYPE codes declared below.
     * Nothing in this class maps one set to the other.
     */
    public static final String PUSH_TYPE_GOOGLE = "Google Push";
    public static final String PUSH_TYPE_LOCAL = "Local Push";

    public static final String CURRENT_CFW_NO = "current_cfw_no";
    public static final String CURRENT_CFW_TYPE = "current_cfw_type";

    public static final String FORWARD_ALL = "FORWARD_ALL";
    public static final String FORWARD_BUSY = "FORWARD_BUSY";
    public static final String FORWARD_NO = "FORWARD_NO";
    public static final String FORWARD_TIMEOUT = "FORWARD_TIMEOUT";
    public static final String FORWARD_UNREGISTER = "FORWARD_UNREGISTER";

    /**
     * RESULT_CODE_SUCCESS is the string "0", not an int, so a result code has to be compared to it
     * as text.
     */
    public static final String RESULT_MESSAGE = "result_message";
    public static final String RESULT_CODE = "result_code";
    public static final String RESULT_CODE_SUCCESS = "0";

    /**
     * Integer push-type codes 0, 1 and 2.
     */
    public static final int PUSY_TYPE_GOOGLE = 0;
    public static final int PUSY_TYPE_FIREBASE = 1;
    public static final int PUSY_TYPE_ATALK = 2;

    /**
     * DND_NOTI_ID differs from DISTURB_NOTI_ID, so the DND notification and the disturb
     * notification can be shown and cancelled independently of each other.
     */
    public static final int DND_NOTI_ID = 3354;

    private static final int DISTURB_NOTI_ID = 7784;
    public static final boolean USE_DND_SEVER_SIDE = true;
    public static final String DO_NOT_EXIT = "doNotExit";

    /**
     * Posts the disturb notification when nowDisturbStatus reports true and removes it otherwise.
     * Repeated calls are harmless: notify with the same id replaces the existing notification, and
     * cancelling an id that is not showing does nothing.
     */
    public static void showAndcancelDisturbNotification(final Context context){
        if(nowDisturbStatus(context)){
            showDisturbNotification(context);
        }else{
            cancelDisturbNotification(context);
        }
    }

    /**
     * Builds a notification marked ongoing and not auto-cancelled, so tapping it does not remove
     * it. It stays until cancelDisturbNotification cancels DISTURB_NOTI_ID.
     */
    public static void showDisturbNotification(Context context) {
        NotificationHelper notificationHelper = new NotificationHelper(context);
        String serviceId = "service_id_1";
        Notification.Builder nb = notificationHelper.createNotificationBuilder(serviceId);

        nb.setSmallIcon(R.drawable.ic_check_white);
        nb.setAutoCancel(false);
        nb.setOngoing(true);

        String s = context.getString(R.string.settings_disturb_noti_title);
        nb.setContentTitle(s);


        // The always switch takes precedence over the time switch. When neither is on, the
        // notification carries only the title and no content text.
        boolean disturb_always_switch = SharedPreferenceManager.getDisturbAlwaysSwitchPreference(context);
        boolean disturb_time_switch = SharedPreferenceManager.getDisturbTimeSwitchPreference(context);
        if(disturb_always_switch == true){
            nb.setContentText(context.getString(R.string.settings_disturb_always));
        }else if(disturb_time_switch == true){
            // Example: a stored start of "22:00" and end of "6:30" give the text "<pm> 10:00 -
            // <am> 06:30", using the localized am and pm strings from resources.
            s = getDisturbTimeString(context, SharedPreferenceManager.getDisturbStartTimePreference(context) );
            s += " - " + getDisturbTimeString(context, SharedPreferenceManager.getDisturbEndTimePreference(context) );
            nb.setContentText(s);
        }


        Notification n = nb.build();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        // Posting with the same id replaces any earlier disturb notification instead of adding a
        // second one.
        notificationManagerCompat.notify(DISTURB_NOTI_ID, n);
    }

    /**
     * Cancelling by DISTURB_NOTI_ID leaves the DND notification in place, and does nothing if no
     * disturb notification is showing.
     */
    public static void cancelDisturbNotification(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        notificationManagerCompat.cancel(DISTURB_NOTI_ID);
    }

    /**
     * Turns an "H:mm" string into "<am/pm> hh:mm" using the common_am and common_pm resources. A
     * string that does not split into exactly two parts yields an empty string. If parsing throws,
     * including for a null input, the error is logged and the starting values 7 and 10 are used
     * (only the minute keeps 10 if the hour parsed), giving "<am> 07:10".
     */
    public static String getDisturbTimeString(final Context context, final String s) {
        int h = 7;
        int m = 10;
        try {
            String[] s_arr = s.split(":");
            if(s_arr.length != 2){
                return "";
            }else{
                h = Integer.parseInt(s_arr[0]);
                m = Integer.parseInt(s_arr[1]);
            }
        }catch(Exception e){
            LogHelper.e(TAG, "Error getDisturbTimeString " + e.getMessage());
        }

        // Calendar derives the AM/PM field from HOUR_OF_DAY, so hours 0 to 11 map to AM and 12 to
        // 23 map to PM.
        final Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.set(Calendar.HOUR_OF_DAY, h);
        alarmStartTime.set(Calendar.MINUTE, m);
        alarmStartTime.set(Calendar.SECOND, 0);
        int ampm = alarmStartTime.get(Calendar.AM_PM);
        String ampm_s = context.getString(R.string.common_am);
        switch (ampm) {
            case Calendar.AM:
                ampm_s = context.getString(R.string.common_am);
                break;
            case Calendar.PM:
                ampm_s = context.getString(R.string.common_pm);
                break;
        }
        // The hour drops by 12 only when it is above 12. "13:05" gives "<pm> 01:05", "12:30" keeps
        // 12 as "<pm> 12:30", and "0:15" keeps 0 as "<am> 00:15".
        int hour = h;
        if(h > 12){
            hour = h - 12;
        }
        return String.format("%s %02d:%02d", ampm_s, hour, m);
    }

    /**
     * Schedules or cancels the daily broadcast that marks the start of the disturb window. While
     * the time switch preference is off it returns at once, whatever isOn is.
     */
    public static void setDisturbStartAlarm(final Context context, boolean isOn) {
        boolean disturb_time_switch = SharedPreferenceManager.getDisturbTimeSwitchPreference(context);
        if(disturb_time_switch==false){
            //알림 해제일 경우 starta alarm cancel 처리 안함
            return;
        }
        //Disturb Start Alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Broadcasts go to AutoStart with this action. The end alarm uses the same component and
        // request code 0 but a different action. PendingIntent identity includes the action but
        // not the extras, so the two alarms stay separate and cancelling one leaves the other.
        Intent intent = new Intent(context, AutoStart.class);
        intent.putExtra("packageName", context.getPackageName());
        intent.setAction("kr.ne.pridania.disturb.start");
        // Requesting an equal PendingIntent later returns a matching token, which is what lets
        // alarmManager.cancel find a schedule made on an earlier call.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        final String startTime = SharedPreferenceManager.getDisturbStartTimePreference(context);
        // The stored start time must be "H:mm". A value that does not split into two parts skips
        // both scheduling and cancelling. A non-numeric part throws NumberFormatException out of
        // this method, since there is no try around the parsing here.
        String str[] = startTime.split(":");
        if(str.length ==2 ){
            int h1 = Integer.parseInt(str[0]);
            int m1 = Integer.parseInt(str[1]);


            // The alarm is set on today's date. If that moment has already passed, it is moved to
            // the next day, and then repeats every 24 hours.
            final Calendar alarmStartTime = Calendar.getInstance();
            alarmStartTime.set(Calendar.HOUR_OF_DAY, h1);
            alarmStartTime.set(Calendar.MINUTE, m1);
            alarmStartTime.set(Calendar.SECOND, 0);
            // For example, at 23:00 with a start of "22:00", today's 22:00:00 has passed, so the
            // first trigger becomes tomorrow at 22:00:00.
            if (alarmStartTime.getTimeInMillis() < System.currentTimeMillis()) {
                alarmStartTime.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Cancelling first clears any earlier schedule for this PendingIntent, so calling
            // again with a changed time replaces the old schedule.
            alarmManager.cancel(alarmIntent);
            if (isOn == true) {
                // RTC_WAKEUP uses wall-clock time and wakes the device. The interval 24 * 60 * 60
                // * 1000 is 86,400,000 ms (one day), which fits in an int before being widened to
                // long.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(),  24 * 60 * 60 * 1000, alarmIntent);
            }else{
                // With isOn false only the cancel takes effect. The formatted time is computed
                // just for the log line.
                String s = getDisturbTimeString(context, startTime );
                LogHelper.d(TAG,  "setDisturbStartAlarm cancel = " + s  );
                alarmManager.cancel(alarmIntent);
            }
        }
    }

    /**
     * Mirrors setDisturbStartAlarm for the end of the window, with the same preference check,
     * parsing, cancel-then-set order and one-day repeat. It uses the end time and the end action,
     * and it also logs the formatted time when scheduling.
     */
    public static void setDisturbEndAlarm(final Context context, boolean isOn) {
        //Disturb end Alarm
        boolean disturb_time_switch = SharedPreferenceManager.getDisturbTimeSwitchPreference(context);
        if(disturb_time_switch==false){
            //알림 해제일 경우 starta alarm cancel 처리 안함
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AutoStart.class);
        intent.putExtra("packageName", context.getPackageName());
        intent.setAction("kr.ne.pridania.disturb.end");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        final String endTime = SharedPreferenceManager.getDisturbEndTimePreference(context);
        String str[] = endTime.split(":");
        if(str.length ==2 ) {
            int h1 = Integer.parseInt(str[0]);
            int m1 = Integer.parseInt(str[1]);

            final Calendar alarmEndTime = Calendar.getInstance();
            alarmEndTime.set(Calendar.HOUR_OF_DAY, h1);
            alarmEndTime.set(Calendar.MINUTE, m1);
            alarmEndTime.set(Calendar.SECOND, 0);
            // For example, with a window from 22:00 to 06:00 set at 23:00, today's 06:00 has
            // passed, so the first end broadcast is scheduled for 06:00 the next morning.
            if (alarmEndTime.getTimeInMillis() < System.currentTimeMillis()) {
                alarmEndTime.add(Calendar.DAY_OF_MONTH, 1);
            }

            alarmManager.cancel(alarmIntent);
            if (isOn == true) {
                String s = getDisturbTimeString(context, endTime );
                LogHelper.d(TAG,  "setDisturbEndAlarm set = " + s);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmEndTime.getTimeInMillis(),  24 * 60 * 60 * 1000, alarmIntent);
            } else {
                String s = getDisturbTimeString(context, endTime);
                LogHelper.d(TAG,  "setDisturbEndAlarm cancel = " + s );
                alarmManager.cancel(alarmIntent);
            }
        }
    }

    public static boolean nowDisturbStatus(final Context context){
        return false;
    }

    /**
     * Posts the DND notification under DND_NOTI_ID, building its text from a DNDInfo rather than
     * from preferences. dndInfo.always is checked first, then use_time_dnd; if neither is 1, only
     * the title is shown. The whole build runs inside one try, so a null dndInfo, a null time or a
     * time without a numeric hour and minute is logged and no notification is posted.
     */
    public static void showDNDNotification(Context context, DNDInfo dndInfo) {
        try {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            String serviceId = "service_id_1";
            Notification.Builder nb = notificationHelper.createNotificationBuilder(serviceId);

            nb.setSmallIcon(R.drawable.ic_check_white);
            nb.setAutoCancel(false);
            nb.setOngoing(true);

            String s = context.getString(R.string.settings_disturb_noti_title);
            nb.setContentTitle(s);

            if (dndInfo.always == 1) {
                nb.setContentText(context.getString(R.string.settings_disturb_always));
            } else {
                if (dndInfo.use_time_dnd == 1) {
                    // Days whose flag equals 1 are collected from Monday to Sunday in that order.
                    // They are joined by CommUtil.joinStr with a comma separator and shown in
                    // brackets after the time text.
                    List<String> week_list = new ArrayList<>();
                    if (dndInfo.monday == 1) {
                        week_list.add(context.getString(R.string.settings_monday));
                    }
                    if (dndInfo.tuesday == 1) {
                        week_list.add(context.getString(R.string.settings_tuesday));
                    }
                    if (dndInfo.wednesday == 1) {
                        week_list.add(context.getString(R.string.settings_wednesday));
                    }
                    if (dndInfo.thurday == 1) {
                        week_list.add(context.getString(R.string.settings_thursday));
                    }
                    if (dndInfo.friday == 1) {
                        week_list.add(context.getString(R.string.settings_friday));
                    }
                    if (dndInfo.saturday == 1) {
                        week_list.add(context.getString(R.string.settings_saturday));
                    }
                    if (dndInfo.sunday == 1) {
                        week_list.add(context.getString(R.string.settings_sunday));
                    }
                    String week_string = CommUtil.joinStr(",", week_list);

                    // Equal start and end strings are shown as the whole day: the text is the
                    // all-day string plus the weekday list, and no time parsing happens.
                    if (dndInfo.start_time.compareTo(dndInfo.end_time) == 0) {
                        nb.setContentText(context.getString(R.string.settings_all_day) + "  (" + week_string + ")");
                    } else {
                        //시간 string 만들기
                        SimpleDateFormat sdf = new SimpleDateFormat("a h:mm");
                        final Calendar calendar = Calendar.getInstance();
                        String str[] = dndInfo.start_time.split(":");
                        int h = Integer.parseInt(str[0]);
                        int m = Integer.parseInt(str[1]);
                        calendar.set(Calendar.HOUR_OF_DAY, h);
                        calendar.set(Calendar.MINUTE, m);
                        calendar.set(Calendar.SECOND, 0);
                        String s_start_time = sdf.format(calendar.getTime());

                        // The same Calendar is reused for the end time. Hour, minute and second
                        // are all set again, so nothing carries over from the start time.
                        str = dndInfo.end_time.split(":");
                        h = Integer.parseInt(str[0]);
                        m = Integer.parseInt(str[1]);
                        calendar.set(Calendar.HOUR_OF_DAY, h);
                        calendar.set(Calendar.MINUTE, m);
                        calendar.set(Calendar.SECOND, 0);
                        String s_end_time = sdf.format(calendar.getTime());

                        // The comparison is character by character on the strings, not on parsed
                        // times. "22:00" against "06:00" compares greater, so the end gets the
                        // next-day label. This relies on both strings using the same zero-padded
                        // "HH:mm" width.
                        if (dndInfo.start_time.compareTo(dndInfo.end_time) > 0) {
                            s = s_start_time + " ~ " + context.getString(R.string.settings_next_day) + " " + s_end_time;
                        } else {
                            s = s_start_time + " ~ " + s_end_time;
                        }

                        nb.setContentText(s + "  (" + week_string + ")");
                    }

                }
            }


            Notification n = nb.build();
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
            // The id is fixed, so a later call replaces the DND notification's text in place
            // rather than adding another.
            notificationManagerCompat.notify(DND_NOTI_ID, n);
        }catch(Exception e){
            LogHelper.e(TAG, "err showDNDNotification = " + e.getMessage() );
        }
    }

    /**
     * Removes only the DND notification; the disturb notification under its own id is unaffected.
     */
    public static void cancelDNDNotification(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        notificationManagerCompat.cancel(DND_NOTI_ID);
    }
}
