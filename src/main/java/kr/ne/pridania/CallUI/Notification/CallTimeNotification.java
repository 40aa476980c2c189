/*
 * Builds one ongoing call notification with a custom layout and keeps it updated during a call.
 * The constructor builds the Notification once around a RemoteViews whose speaker, mute and
 * hang-up buttons fire app broadcasts and whose body reopens CallScreenActivity3. Callers change
 * that shared RemoteViews through updateTime, setMuteIcon, setSpeakerIcon, setPhoneNumber and
 * changeAvatarImage, then call sendNotification. That call re-posts under CALL_NOTIFICATION_ID and
 * loads the avatar with Glide once per URL; removeNotification cancels the same ID.
 */
package kr.ne.pridania.CallUI.Notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;

import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.aar.LogHelper;

public class CallTimeNotification {

    /**
     * One ID for notify, cancel and the Glide target, so every post replaces the same
     * notification.
     */
    public static final int CALL_NOTIFICATION_ID  = 2077;
    /**
     * Broadcast actions fired by the layout's buttons; receivers must register for these exact
     * strings.
     */
    public static final String NOTI_SPEAKER_CLICK = "kr.ne.pridania.notiaction.SpeakerClick";
    public static final String NOTI_MUTE_CLICK    = "kr.ne.pridania.notiaction.MuteClick";
    public static final String NOTI_HANGUP_CLICK  = "kr.ne.pridania.notiaction.HangupClick";

    private static final String TAG = CallTimeNotification.class.getSimpleName();

    Notification.Builder builder;
    Notification notification;
    NotificationManagerCompat notificationManagerCompat;
    Activity mActivity = null;
    /**
     * The single RemoteViews used by the builder, every setter and the Glide target, so all of
     * them edit the same layout.
     */
    RemoteViews contentView;
    private NotificationTarget notificationTarget;

    private String avatar_url = "";
    /**
     * False means the next sendNotification loads avatar_url; it is then set true, so repeated
     * posts such as timer ticks do not reload the image.
     */
    private boolean displayAvatar = false;


    public CallTimeNotification(Activity activity, String phoneNumber, String avatar_url) {
        LogHelper.d(TAG, "maked new CallTimeNotification");
        this.mActivity = activity;
        this.avatar_url = avatar_url;
        displayAvatar = false;

        createNotification();
    }



    private void createNotification() {

        // Builder comes from NotificationHelper for the "service_id_1" channel.
        builder = new NotificationHelper(mActivity).createNotificationBuilder("service_id_1");

        notificationManagerCompat = NotificationManagerCompat.from(mActivity.getApplicationContext());

        Intent notificationIntent = new Intent(mActivity, CallScreenActivity3.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing call screen instead of stacking a new
        // one.
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(mActivity, 0 , notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.ic_phone_white_24);
        builder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so the notification stays until removeNotification
        // cancels it.
        builder.setOngoing(true);

        // Notification을 CustomView로 생성
        contentView = new RemoteViews(mActivity.getPackageName(), R.layout.notification_call_connected);
        // Button intents are wired before setContent and build, so the built notification carries
        // them.
        setNotificationClickEvent();

        builder.setContent(contentView);

        notification = builder.build();
    }


    // Notification CustomView 의 Image 버튼에 Action이 발생했을 경우
    // IntentFilter에 등록될 Broadcast 메시지를 설정
    private void setNotificationClickEvent() {
        // Speaker Button
        Intent btnAcceptIntent = new Intent(NOTI_SPEAKER_CLICK);
        // All three use request code 0; they stay separate PendingIntents because their intents
        // differ by action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, 0, btnAcceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.imageButton_speaker, pendingIntent);

        // MIC Button
        Intent btnRejectIntent = new Intent(NOTI_MUTE_CLICK);
        PendingIntent pendingRejectIntent = PendingIntent.getBroadcast(mActivity, 0, btnRejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.imageButton_mute, pendingRejectIntent);

        // Hangup Button
        Intent btnHangupIntent = new Intent(NOTI_HANGUP_CLICK);
        PendingIntent pendingHangupIntent = PendingIntent.getBroadcast(mActivity, 0, btnHangupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.imageButton_hangup, pendingHangupIntent);

        // Only shows the avatar view here; the image is loaded later by sendNotification.
        if (avatar_url != null && !avatar_url.isEmpty()) {
            contentView.setViewVisibility(R.id.remoteview_notification_avatar, View.VISIBLE);
        }
    }


    // Notification 아바타 이미지 표시
    // 썸네일 url을 Glide로 ContentView에 Load
    private void displayNotificationAvatarImage(String avatar_url) {
        if (avatar_url != null && !avatar_url.isEmpty()) {
            // Relies on notificationTarget already existing; sendNotification creates it before
            // calling this.
            String thumb_url = ChatUtils.convertThumbFullPath(avatar_url);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Glide runs on the main thread; thumbnail(0.1f) shows a tenth-size load
                    // first, then the full bitmap replaces it.
                    Glide.with(mActivity.getApplicationContext())
                            .asBitmap()
                            .load(thumb_url)
                            .thumbnail(0.1f)
                            .into(notificationTarget);
                }
            });
        }
    }


    // 통화 시간 업데이트
    public void updateTime(String time) {
        // Only edits the layout; the new time appears when sendNotification posts again.
        contentView.setTextViewText(R.id.CallDurationTextView, time);
    }


    // Notification 표시
    public void sendNotification() {
        // Posting first makes the notification visible before the avatar finishes loading.
        notificationManagerCompat.notify(CALL_NOTIFICATION_ID, notification);

        if (!displayAvatar) {
            LogHelper.d(TAG, "sendNotification display avatar = " + avatar_url);
            // Created once and reused; it is bound to this layout, notification and ID, so when
            // the bitmap is ready Glide sets the avatar view and re-posts that ID.
            if (notificationTarget == null) {
                notificationTarget = new NotificationTarget(mActivity,
                        R.id.remoteview_notification_avatar, // avatar ImageView of the Notification
                        contentView, // layout of the Notification
                        notification, // Notification object
                        CALL_NOTIFICATION_ID // Id that was passed to notify() method
                );
            }

            displayNotificationAvatarImage(avatar_url);
            displayAvatar = true;
        }
    }


    // Notification 숨김
    public void removeNotification() {
        LogHelper.e(TAG, "removeNotification = " + CALL_NOTIFICATION_ID);
        // Only cancels the shown notification; the object stays usable and sendNotification can
        // show it again.
        notificationManagerCompat.cancel(CALL_NOTIFICATION_ID);
    }


    // Mute 버튼 아이콘 업데이트
    public void setMuteIcon(boolean isMuted) {
        if (isMuted) {
            // Green icon when muted, grey otherwise; seen only after the next sendNotification.
            contentView.setImageViewResource(R.id.imageButton_mute, R.drawable.ic_mic_off_green_36);
        } else {
            contentView.setImageViewResource(R.id.imageButton_mute, R.drawable.ic_mic_off_grey_36);
        }
    }

    // Speaker 버튼 아이콘 업데이트
    public void setSpeakerIcon(boolean isSpeakerOn) {
        if (isSpeakerOn) {
            // Green icon when the speaker is on, grey otherwise.
            contentView.setImageViewResource(R.id.imageButton_speaker, R.drawable.ic_volume_up_green_36);
        } else {
            contentView.setImageViewResource(R.id.imageButton_speaker, R.drawable.ic_volume_up_grey_36);
        }
    }


    // Notification의  아바타 이미지 변경
    public void changeAvatarImage(String avatar_url) {
        // The literal text "null" is treated like a missing URL. A valid URL resets displayAvatar
        // so the next sendNotification loads it; otherwise the view is hidden but the old URL and
        // flag are kept.
        if (avatar_url != null && !avatar_url.isEmpty() && !avatar_url.equalsIgnoreCase("null")) {
            this.avatar_url = avatar_url;
            displayAvatar = false;
            contentView.setViewVisibility(R.id.remoteview_notification_avatar, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.remoteview_notification_avatar, View.GONE);
        }
    }


    // 전화번호 표시
    public void setPhoneNumber(String phoneNumber) {
        // Takes effect on the next sendNotification, like the other layout setters.
        contentView.setTextViewText(R.id.PhoneNumber, phoneNumber);
    }

}
