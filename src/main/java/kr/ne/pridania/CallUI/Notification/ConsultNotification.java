/*
 * Posts and cancels a fixed, ongoing notification whose tap reopens CallScreenActivity3. The
 * notification is built once in the constructor; sendNotification and removeNotification only post
 * or cancel it under ID_ConsultNotification.
 */
package kr.ne.pridania.CallUI.Notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.NotificationHelper;

/*
    상담을 걸고 상담 중에 Call UI로 돌아가기 위한 Notification
 */
public class ConsultNotification {
    private static final String TAG = "ConsultNotification";
    /**
     * Differs from CallTimeNotification's 2077, so both notifications can be shown at once without
     * one replacing the other.
     */
    public  static final int ID_ConsultNotification = 6969;

    Context mContext;
    NotificationManagerCompat notificationManagerCompat;
    Notification notification;
    Notification.Builder builder;

    public ConsultNotification(Context context) {
        mContext = context;
        createNotification();
    }

    /**
     * Same channel and same CLEAR_TOP with SINGLE_TOP reopen intent as the call notification, with
     * plain title and text from string resources instead of a custom layout.
     */
    private void createNotification() {
        builder = new NotificationHelper(mContext).createNotificationBuilder("service_id_1");

        notificationManagerCompat = NotificationManagerCompat.from(mContext.getApplicationContext());

        Intent notificationIntent = new Intent(mContext, CallScreenActivity3.class);
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(mContext, 0 , notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.ic_people_white_24);
        builder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so tapping it leaves it in place until
        // removeNotification.
        builder.setOngoing(true);
        builder.setContentText(mContext.getString(R.string.call_go_call_activity));
        builder.setContentTitle(mContext.getString(R.string.call_now_consult_calling));

        notification = builder.build();
    }


    public void sendNotification() {
        // Posting again replaces the same notification rather than adding a second one.
        notificationManagerCompat.notify(ID_ConsultNotification, notification);
    }


    public void removeNotification() {
        notificationManagerCompat.cancel(ID_ConsultNotification);
    }
}
