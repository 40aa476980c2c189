/*
 * Turns incoming push payloads into Android notifications, screen wake-ups and pop-up toasts, and
 * cancels those notifications on request. Other components call the static helpers. Each helper
 * wraps a Bundle or a room key in an explicit Intent with a fixed action and starts this service.
 * onStartCommand passes every intent to onHandleIntent, which routes by action to a display or
 * cancel routine. The display routines check required fields, feature support and repeated uuids,
 * raise unread counters, then build a notification through NotificationHelper and post it with
 * NotificationManagerCompat under a fixed or room-derived id. Enter-room actions store the open
 * room key in instance fields so that displayMessage can skip notifications for a room the user
 * already has open.
 */
package kr.ne.pridania.Service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;


import kr.ne.pridania.ApplicationLifecycleHandler;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Common.NotiDisplayActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.R;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.ChatRoomPushNotifySharedPreferences;
import kr.ne.pridania.Util.CheckJumpActivity;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * A started, never-bound service. Its instance fields keep the toast view and the open-room keys
 * between commands, so that state lives only as long as this service instance; a newly created
 * instance starts with no room recorded.
 */
@SuppressLint("MissingPermission")
public class MessageNoticeService extends Service {
	private static final String TAG = "MessageNoticeService";

	/**
	 * Receive actions. Each static starter sets exactly one of these and onHandleIntent compares
	 * against them, so a changed value must match on both sides. The chat, SMS, MO SMS, consult
	 * talk and conference actions are compared case-insensitively, while VMS, FAX, callback, CRM
	 * and storage use exact equals.
	 */
	public static final String ACTION_CHAT_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.ChatMessageReceive";
	public static final String ACTION_SMS_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.SmsMessageReceive";
	public static final String ACTION_MO_SMS_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.MoSmsMessageReceive";
	public static final String ACTION_CONSULT_TALK_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.consultTalkMessageReceive";
	public static final String ACTION_CONFERENCE_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.ConferenceMessageReceive";
	public static final String ACTION_FAX_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.FAXessageReceive";
	public static final String ACTION_CALLBACK_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.CallBackMessageReceive";
	public static final String ACTION_CRM_ASSIGN_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.CRMAssignMessageReceive";
	public static final String ACTION_STORAGE_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.Storage";
	public static final String ACTION_VMS_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.VMSMessageReceive";

	/**
	 * Routed to sendAdminNotification, which ignores nowDND and the sound and vibration
	 * preferences.
	 */
	public static final String ACTION_ADMIN_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.AdminMessage";

	/**
	 * The notice action carries its Bundle under "receive_notice" rather than "receive_msg". The
	 * enter-room actions below carry only a "roomKey" string, record the room as open and post
	 * nothing.
	 */
	public static final String ACTION_NOTICE_RECEIVE_NEW_ONE = "kr.ne.pridania.service.action.NewNoticeReceive";
	public static final String ACTION_CHAT_ENTER_ROOM = "kr.ne.pridania.service.action.EnterRoom";
	public static final String ACTION_SMS_ENTER_ROOM = "kr.ne.pridania.service.action.SmsEnterRoom";
	public static final String ACTION_MO_SMS_ENTER_ROOM = "kr.ne.pridania.service.action.MoSmsEnterRoom";
	public static final String ACTION_CONSULT_TALK_ENTER_ROOM = "kr.ne.pridania.service.action.ConsultTalkRoom";
	public static final String ACTION_CONFERENCE_ENTER_ROOM = "kr.ne.pridania.service.action.ConferenceEnterRoom";
	/**
	 * Room-based cancel actions carry the room key. The cancelled id is derived from that key the
	 * same way sendNewMsgNotification derives the posted id, so the caller must pass the same room
	 * id that the push carried.
	 */
	public static final String ACTION_CHAT_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushChatNotifyCacnel";
	public static final String ACTION_SMS_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushSmsNotifyCacnel";
	public static final String ACTION_MO_SMS_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushMoSmsNotifyCacnel";
	public static final String ACTION_CONSULT_TAL_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushConsulttALKNotifyCacnel";
	public static final String ACTION_CONFERENCE_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushConferenceNotifyCacnel";
	public static final String ACTION_NOTICE_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushNoticeNotifyCacnel";

	/**
	 * These cancel actions carry no extras; each clears one fixed notification id.
	 */
	public static final String ACTION_VMS_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushVMSNotifyCacnel";
	public static final String ACTION_FAX_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushFAXNotifyCacnel";
	public static final String ACTION_CALLBACK_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushCallBackNotifyCacnel";
	public static final String ACTION_CRM_ASSIGN_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushCRMAssignNotifyCacnel";

	/**
	 * Fixed ids, so a newer notification of the same kind replaces the older one instead of
	 * stacking. Room messages and conference invites use ids derived from the room key instead,
	 * and admin messages offset PUSH_ADMIN_NOTIY_ID by the message length.
	 */
	public static final int PUSH_NOTICE_NOTIY_ID        = 19004;
	public static final int PUSH_ADMIN_NOTIY_ID        = 19005;
	public static final int PUSH_VMS_NOTIFY_ID        = 19006;
	public static final int PUSH_FAX_NOTIFY_ID        = 19007;
	public static final int PUSH_CALLBACK_NOTIFY_ID    = 19008;
	public static final int PUSH_CRM_ASSIGN_NOTIFY_ID       = 19009;
	public static final int PUSH_STORAGE_NOTIFY_ID = 19010;		// 보관이동 통보

  public static final int MISSED_CALL_NOTI_ID = 19012;
  public static final int MISSED_VIDEO_CALL_NOTI_ID = 19013;

	/**
	 * Created once in onCreate. showToastMessage rewrites the same view's sender, message and
	 * avatar for every pop-up and shows it in a new Toast, so only the latest message's content is
	 * ever on screen.
	 */
	private Toast toast;
	private View toastView;
	private ImageView chatPhotoAvatar;
	private TextView sender;
	private TextView message;

	/**
	 * The single manager that posts and cancels every notification in this class; it is obtained
	 * from the application context in onCreate.
	 */
	private NotificationManagerCompat mNotificationManagerCompat;

	// 스타트 서비스에서 처리를 할때 메시지를 현재 어달을 넣었는지 폐기할 것인지를 판단을
	// 하게하여 노티피케이션이 안되도록 한다.
	private String currentEnterRoomKey = "";
	/**
	 * Open-room keys for SMS, MO SMS, conference and consult talk, each set by its own enter
	 * action. displayMessage compares an incoming room id against all five keys whatever the
	 * message type, so a match in any of them suppresses the notification.
	 */
	private String currentSmsEnterRoomKey = "";

	private String currentMoSmsEnterRoomKey = "";
	private String currentVideoEnterRoomKey = "";
	private String currentConsultTalkEnterRoomKey = "";

	/**
	 * Inflates the toast layout once with no parent and caches its child views, so each later
	 * toast only changes text and image. It also creates mNotificationManagerCompat; every handler
	 * depends on it being set before the first command.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		LogHelper.d(TAG, "MessageNoticeService onCteate");
		toast = new Toast(this);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		toastView = mInflater.inflate(R.layout.layout_push_message_toast, null, false);
		chatPhotoAvatar = toastView.findViewById(R.id.chatPhotoAvatar);
		sender = toastView.findViewById(R.id.memberName);
		message = toastView.findViewById(R.id.message);

		mNotificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
	}

	/**
	 * Each command is handled synchronously inside the standard Service callback, which runs on
	 * the main thread. START_NOT_STICKY tells the system not to recreate the service after killing
	 * it, so no intent is redelivered and recorded room keys are not restored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onHandleIntent(intent);
		return START_NOT_STICKY;
	}

	/**
	 * Static starter: builds an explicit Intent for this service with the chat receive action and
	 * puts the Bundle under "receive_msg", the key onHandleIntent reads back. Each receive starter
	 * below follows this pattern with its own action.
	 */
	public static void chatMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CHAT_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);

		context.startService(intent);
	}

	public static void smsMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_SMS_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);
		
		context.startService(intent);
	}

	public static void moSmsMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_MO_SMS_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);

		context.startService(intent);
	}

	public static void consultTalkMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CONSULT_TALK_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);

		context.startService(intent);
	}

	public static void vmsMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_VMS_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);
		context.startService(intent);
	}

	public static void faxMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_FAX_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);
		context.startService(intent);
	}

	public static void callBackMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CALLBACK_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);
		context.startService(intent);
	}

	public static void crmAssignMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CRM_ASSIGN_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);
		context.startService(intent);
	}

	public static void storageMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_STORAGE_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);
		context.startService(intent);
	}

	public static void conferenceMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CONFERENCE_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);
		
		context.startService(intent);
	}

	/**
	 * Unlike the other receive starters, the Bundle goes under "receive_notice", which is the key
	 * the ACTION_NOTICE_RECEIVE_NEW_ONE branch reads.
	 */
	public static void noticeMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_NOTICE_RECEIVE_NEW_ONE);
		intent.putExtra("receive_notice", bundle);
		
		context.startService(intent);
	}

	public static void adminMessageReceive(Context context, Bundle bundle) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_ADMIN_MESSAGE_RECEIVE);
		intent.putExtra("receive_msg", bundle);
		
		context.startService(intent);
	}

	/**
	 * Tells the service that the user has opened this chat room; until another chat enter action
	 * overwrites it, messages for this room are neither counted nor notified.
	 */
	public static void enterRoom(Context context, String roomKey) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CHAT_ENTER_ROOM);
		intent.putExtra("roomKey", roomKey);
		
		context.startService(intent);
	}

	public static void enterSmsRoom(Context context, String roomKey) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_SMS_ENTER_ROOM);
		intent.putExtra("roomKey", roomKey);

		context.startService(intent);
	}

	public static void enterMoSmsRoom(Context context, String roomKey) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_MO_SMS_ENTER_ROOM);
		intent.putExtra("roomKey", roomKey);
		
		context.startService(intent);
	}

	/**
	 * Records the open consult talk room under ACTION_CONSULT_TALK_ENTER_ROOM; the same
	 * suppression applies as for chat rooms.
	 */
	public static void enterConsutlTalkRoom(Context context, String roomKey) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CONSULT_TALK_ENTER_ROOM);
		intent.putExtra("roomKey", roomKey);
		
		context.startService(intent);
	}

	/**
	 * Records the open conference room; the key is stored in currentVideoEnterRoomKey.
	 */
	public static void enterVideoRoom(Context context, String roomKey) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CONFERENCE_ENTER_ROOM);
		intent.putExtra("roomKey", roomKey);
		
		context.startService(intent);
	}

	/**
	 * Asks the service to cancel the chat notification for this room; the id is recomputed from
	 * the key in pushMsgNotiyCancel.
	 */
	public static void pushChatNotiyCancel(Context context, String roomKey) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CHAT_PUSH_NOTIFY_CANCEL);
		intent.putExtra("roomKey", roomKey);
		
		context.startService(intent);
	}

	public static void pushSmsNotiyCancel(Context context, String roomKey) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_SMS_PUSH_NOTIFY_CANCEL);
		intent.putExtra("roomKey", roomKey);
		
		context.startService(intent);
	}

	public static void pushConsultTalkNotiyCancel(Context context, String roomKey) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CONSULT_TAL_PUSH_NOTIFY_CANCEL);
		intent.putExtra("roomKey", roomKey);

		context.startService(intent);
	}

	public static void pushVideoNotiyCancel(Context context, String roomKey) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CONFERENCE_PUSH_NOTIFY_CANCEL);
		intent.putExtra("roomKey", roomKey);
		
		context.startService(intent);
	}

	/**
	 * Cancel starters without a room key: each clears a single fixed-id notification.
	 */
	public static void pushNoticeNotiyCancel(Context context) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_NOTICE_PUSH_NOTIFY_CANCEL);
		context.startService(intent);
	}

	public static void pushVMSNotifyCancel(Context context) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_VMS_PUSH_NOTIFY_CANCEL);
		context.startService(intent);
	}

	public static void pushFAXNotifyCancel(Context context) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_FAX_PUSH_NOTIFY_CANCEL);
		context.startService(intent);
	}

	public static void pushCallBackNotifyCancel(Context context) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CALLBACK_PUSH_NOTIFY_CANCEL);
		context.startService(intent);
	}

	public static void pushCRMAssignNotifyCancel(Context context) {
		Intent intent = new Intent(context, MessageNoticeService.class);
		intent.setAction(ACTION_CRM_ASSIGN_PUSH_NOTIFY_CANCEL);
		context.startService(intent);
	}

	/**
	 * Binding is not supported; all work arrives through startService commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Routes one command by its action and does nothing for a null intent. Payload keys read here
	 * ("receive_msg", "receive_notice", "roomKey") must match the static starters. An action that
	 * matches none of the branches is only logged.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			LogHelper.d(TAG, "onHandleIntent = " + action);
			if (action.equalsIgnoreCase(ACTION_CHAT_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				displayMessage(bundle);
			} else if (action.equalsIgnoreCase(ACTION_CHAT_ENTER_ROOM)) {
				// Overwrites the previously open chat room; there is no leave action, so the old
				// key stays in effect until replaced.
				currentEnterRoomKey = intent.getStringExtra("roomKey");
				LogHelper.d(TAG, "user enter the room " + currentEnterRoomKey);
			} else if (action.equalsIgnoreCase(ACTION_CHAT_PUSH_NOTIFY_CANCEL)) {
				String roomKey = intent.getStringExtra("roomKey");
				// Cancels the notification whose id is derived from the given room key.
				pushMsgNotiyCancel("message", roomKey);
			} else if (action.equalsIgnoreCase(ACTION_NOTICE_RECEIVE_NEW_ONE)) {
				Bundle receive_notice = intent.getBundleExtra("receive_notice");
				sendNoticeNotification(receive_notice);
			} else if (action.equalsIgnoreCase(ACTION_NOTICE_PUSH_NOTIFY_CANCEL)) {
				pushNoticeNotiyCancel();
			} else if (action.equalsIgnoreCase(ACTION_SMS_ENTER_ROOM)) {
				currentSmsEnterRoomKey = intent.getStringExtra("roomKey");
				LogHelper.d(TAG, "user enter the sms room " + currentSmsEnterRoomKey);
			} else if (action.equalsIgnoreCase(ACTION_MO_SMS_ENTER_ROOM)) {
				currentMoSmsEnterRoomKey = intent.getStringExtra("roomKey");
				LogHelper.d(TAG, "user enter the mo sms room " + currentMoSmsEnterRoomKey);
			} else if (action.equalsIgnoreCase(ACTION_CONSULT_TALK_ENTER_ROOM)) {
				currentConsultTalkEnterRoomKey = intent.getStringExtra("roomKey");
				LogHelper.d(TAG, "user enter the consult talk room " + currentConsultTalkEnterRoomKey);
			} else if (action.equalsIgnoreCase(ACTION_SMS_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				displayMessage(bundle);
			} else if (action.equalsIgnoreCase(ACTION_MO_SMS_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				displayMessage(bundle);
			} else if (action.equalsIgnoreCase(ACTION_CONSULT_TALK_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				displayMessage(bundle);
			} else if (action.equalsIgnoreCase(ACTION_SMS_PUSH_NOTIFY_CANCEL)) {
				String roomKey = intent.getStringExtra("roomKey");
				pushMsgNotiyCancel("sms", roomKey);
			} else if (action.equalsIgnoreCase(ACTION_MO_SMS_PUSH_NOTIFY_CANCEL)) {
				String roomKey = intent.getStringExtra("roomKey");
				pushMsgNotiyCancel("mo_sms", roomKey);
			} else if (action.equalsIgnoreCase(ACTION_CONSULT_TAL_PUSH_NOTIFY_CANCEL)) {
				String roomKey = intent.getStringExtra("roomKey");
				pushMsgNotiyCancel("consult_talk", roomKey);
			} else if (action.equalsIgnoreCase(ACTION_CONFERENCE_ENTER_ROOM)) {
				currentVideoEnterRoomKey = intent.getStringExtra("roomKey");
				LogHelper.d(TAG, "user enter the video room " + currentVideoEnterRoomKey);
			} else if (action.equalsIgnoreCase(ACTION_CONFERENCE_PUSH_NOTIFY_CANCEL)) {
				String roomKey = intent.getStringExtra("roomKey");
				pushMsgNotiyCancel("conference", roomKey);
			} else if (action.equalsIgnoreCase(ACTION_CONFERENCE_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				displayMessage(bundle);
			} else if (action.equalsIgnoreCase(ACTION_ADMIN_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				// Admin messages skip uuid checks and feature checks and always post.
				sendAdminNotification(bundle);
			} else if (action.equals(ACTION_VMS_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				// VMS and FAX receive actions share one routine, which branches on the payload's
				// "type" field rather than on the action.
				display_VMS_Fax_Message(bundle);
			} else if (action.equals(ACTION_FAX_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				display_VMS_Fax_Message(bundle);
			} else if (action.equals(ACTION_VMS_PUSH_NOTIFY_CANCEL)) {
				pushVMSCancel();
			} else if (action.equals(ACTION_FAX_PUSH_NOTIFY_CANCEL)) {
				pushFAXCancel();
			} else if (action.equals(ACTION_CALLBACK_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				display_CallBack_Message(bundle);
			} else if (action.equals(ACTION_CALLBACK_PUSH_NOTIFY_CANCEL)) {
				pushCallBackCancel();
			} else if (action.equals(ACTION_CRM_ASSIGN_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				display_CRMAssign_Message(bundle);
			} else if (action.equals(ACTION_CRM_ASSIGN_PUSH_NOTIFY_CANCEL)) {
				crmAssignNotiCancel();
			} else if (action.equals(ACTION_STORAGE_MESSAGE_RECEIVE)) {
				Bundle bundle = intent.getBundleExtra("receive_msg");
				display_Storage_Message(bundle);

			} else {
				LogHelper.e(TAG, "---------- unKnown action type ----------");
			}
		}
	}

	/**
	 * Requires a non-empty "type". It then posts the storage notice unless its uuid was already
	 * seen, and wakes the screen only outside do-not-disturb. This routine has no feature-support
	 * check and raises no unread counter.
	 */
	private void display_Storage_Message(Bundle messageBundle) {
		String msg_type = messageBundle.getString("type");
		String msg_msg = messageBundle.getString("message");
		String uuid = messageBundle.getString("uuid");
		String func = messageBundle.getString("func");
		boolean nowDND = messageBundle.getBoolean("nowDND");

		if (msg_type == null || msg_type.isEmpty()) {
			LogHelper.e(TAG, "Error PUSH msg_type");
		} else {
			// When the uuid is reported as already existing, the routine returns here, so a
			// repeated push posts nothing and does not wake the screen.
			boolean existedUUID = CommUtil.checkExistedAndInsertUUID(this, uuid);

			if (existedUUID) {
				LogHelper.d(TAG, "display_Storage_Message existedUUID true.. so return " + uuid);
				return;
			}

			sendStorageNotification(msg_type, msg_msg, nowDND);

			if (!nowDND) {
				setLightOn(this);
			}

		}
	}


	/**
	 * Posts under the fixed PUSH_STORAGE_NOTIFY_ID, so a newer storage notice replaces the
	 * previous one. No content intent is set, so tapping it only dismisses it through auto-cancel.
	 * BigTextStyle lets long text expand.
	 */
	private void sendStorageNotification(String msg_type, String msg_msg, boolean nowDND) {
		LogHelper.d(TAG, "sendStorageNotification");

		int notifyIcon = R.drawable.app_logo_white;
		int notificationID = PUSH_STORAGE_NOTIFY_ID;

		String tickerTitle = getString(R.string.common_noti);
		String messageTitle = tickerTitle;
		String messageContent = msg_msg;

		// With nowDND the fixed "message_id" channel is used; otherwise the message channel id
		// stored in preferences is used. From API 26 on, that channel decides sound and vibration.
		String channelId;
		if (!nowDND) {
			channelId = SharedPreferenceManager.getMessageChannelId(this);
		} else {
			channelId = "message_id";
		}

		NotificationHelper notificationHelper = new NotificationHelper(this);
		NotificationCompat.Builder builder = notificationHelper.createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
		builder.setContentTitle(messageTitle);
		builder.setContentText(messageContent);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageContent));
		builder.setSmallIcon(notifyIcon);
		builder.setAutoCancel(true);

		// Before API 26 there are no channels, so sound and vibration are set on the builder. Each
		// is gated by its preference and skipped while nowDND. A null custom sound URI falls back
		// to the default notification tone on the notification stream.
		if (Build.VERSION.SDK_INT < 26) {
			if (SharedPreferenceManager.getNotifySoundMsgPreference(this)) {
				if (!nowDND) {
					Uri chatNotiSoundUri = SharedPreferenceManager.getNotiSoundUriPreference(this);
					if (chatNotiSoundUri == null) {
						builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
					} else {
						builder.setSound(chatNotiSoundUri, AudioManager.STREAM_NOTIFICATION);
					}
				}
			}
			if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this)) {
				if (!nowDND) {
					builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
				}
			}
		}

		Notification notification = builder.build();
		mNotificationManagerCompat.notify(notificationID, notification);
	}

	/**
	 * Clears the single CRM assignment notification; CRM notices all share one id.
	 */
	private void crmAssignNotiCancel() {
		mNotificationManagerCompat.cancel(PUSH_CRM_ASSIGN_NOTIFY_ID);
	}

	/**
	 * Requires a non-empty "type" and CRM menu support, then applies the uuid check, counts,
	 * notifies, wakes the screen outside do-not-disturb and refreshes the quick-menu badge, in
	 * that order.
	 */
	private void display_CRMAssign_Message(Bundle messageBundle) {
		String msg_type = messageBundle.getString("type");
		String msg_msg = messageBundle.getString("message");
		String uuid = messageBundle.getString("uuid");
		String func = messageBundle.getString("func");
		boolean nowDND = messageBundle.getBoolean("nowDND");

		if (msg_type == null || msg_type.isEmpty() ) {
			LogHelper.e(TAG, "Error PUSH msg_type");
		} else {
			// An unsupported CRM menu drops the message before its uuid is recorded, so the same
			// uuid would still post later if support turns on.
			boolean supportCRM = MainMenu2.isSupportCRMMenu(this);
			if (supportCRM == false) {
				LogHelper.d(TAG, "No Support CRM Menu : " + msg_type);
				return ;
			}

			boolean existedUUID = CommUtil.checkExistedAndInsertUUID(this, uuid);

			if (existedUUID) {
				LogHelper.d(TAG, "display_CRMAssign_Message existedUUID true.. so return " + uuid);
				return;
			}

			// Only "manage_counsel_proc" adds to the unread CRM count; other types, such as
			// "counsel_proc_change", notify without counting.
			if ( msg_type.equals("manage_counsel_proc")) {
				// CRM 상담할일 추가
				CommUtil.addUnreadCRMAssignCnt(this, false);
			}

			sendCRMAssignNotification(msg_type, msg_msg, nowDND);

			if (!nowDND) {
				setLightOn(this);
			}

			// Tells the quick menu to refresh its "crm" badge after any counter change.
			CommUtil.sendQuickMenuBadgeCntUpateBR(this, "crm");
		}
	}

	/**
	 * Builds the CRM notification with a content intent into CheckJumpActivity and posts it under
	 * PUSH_CRM_ASSIGN_NOTIFY_ID.
	 */
	private void sendCRMAssignNotification(String msg_type, String msg_msg, boolean nowDND) {
		LogHelper.d(TAG, "sendCRMAssignNotification");

		int notifyIcon = R.drawable.ic_callback_headset;
		int notificationID = PUSH_CRM_ASSIGN_NOTIFY_ID;

		String tickerTitle = getString(R.string.crm_assign_noti_title);
		String messageTitle = tickerTitle;
		// For "counsel_proc_change" a fixed status-change title replaces the resource title.
		if (msg_type.equals("counsel_proc_change")) {
			messageTitle = "CRM 처리 상태 변경";
		}

		String messageContent = msg_msg;

		String packageName = getPackageName();
		// Request code 0 is also used by other routines here. Their Intents differ in action, and
		// PendingIntent matching compares actions, so each routine keeps its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
		Intent notificationIntent = new Intent(this, CheckJumpActivity.class);
		notificationIntent.setAction("kr.ne.pridania.push.PUSH_CRM_ASSIGN");
		notificationIntent.putExtra("packageName", packageName);
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
		// existing CheckJumpActivity in that task.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
						 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String channelId;
		if (!nowDND) {
			channelId = SharedPreferenceManager.getMessageChannelId(this);
		} else {
			channelId = "message_id";
		}

		NotificationHelper notificationHelper = new NotificationHelper(this);

		NotificationCompat.Builder builder = notificationHelper.createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
		builder.setContentTitle(messageTitle);
		builder.setContentText(messageContent);
		builder.setContentIntent(mPendingIntent);
		builder.setSmallIcon(notifyIcon);
		builder.setAutoCancel(true);

		if (Build.VERSION.SDK_INT < 26) {
			if (SharedPreferenceManager.getNotifySoundMsgPreference(this)) {
				if (!nowDND) {
					Uri chatNotiSoundUri = SharedPreferenceManager.getNotiSoundUriPreference(this);
					if (chatNotiSoundUri == null) {
						builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
					} else {
						builder.setSound(chatNotiSoundUri, AudioManager.STREAM_NOTIFICATION);
					}
				}
			}
			if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this)) {
				if (!nowDND) {
					builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
				}
			}
		}

		Notification notification = builder.build();
		mNotificationManagerCompat.notify(notificationID, notification);
	}

	private void pushCallBackCancel() {
		mNotificationManagerCompat.cancel(PUSH_CALLBACK_NOTIFY_ID);
	}

	/**
	 * Same flow as the CRM routine but gated by callback support. The uuid check comes after that
	 * gate, and the badge key is "callback".
	 */
	private void display_CallBack_Message(Bundle messageBundle) {
		String msg_type = messageBundle.getString("type");
		String msg_msg = messageBundle.getString("message");
		String uuid = messageBundle.getString("uuid");
		String func = messageBundle.getString("func");
		boolean nowDND = messageBundle.getBoolean("nowDND");

		if (msg_type == null || msg_type.isEmpty() ) {
			LogHelper.e(TAG, "Error PUSH msg_type");
		} else {
			boolean support = MainMenu2.isSupportCallback(this);
			if (support == false) {
				LogHelper.d(TAG, "No Support msg_type : " + msg_type);
				return ;
			}
			boolean existedUUID = CommUtil.checkExistedAndInsertUUID(this, uuid);

			if (existedUUID) {
				LogHelper.d(TAG, "display_VMS_Fax_Message existedUUID true.. so return " + uuid);
				return;
			}

			// Only the "callback" type raises the unread callback count; every supported type
			// still gets a notification.
			if ( msg_type.equals("callback")) {
				CommUtil.addUnreadCallbackCnt(this, false);
			}

			sendCallBackNotification(msg_msg, nowDND);

			if (!nowDND) {
				setLightOn(this);
			}

			CommUtil.sendQuickMenuBadgeCntUpateBR(this, "callback");
		}
	}

	/**
	 * Posts under the fixed PUSH_CALLBACK_NOTIFY_ID, so a newer callback notice replaces the older
	 * one. Tapping it starts CheckJumpActivity with the CALLBACK action.
	 */
	private void sendCallBackNotification(String msg_msg, boolean nowDND) {
		LogHelper.d(TAG, "sendCallBackNotification");
		int notifyIcon = R.drawable.ic_callback_headset;
		int notificationID = PUSH_CALLBACK_NOTIFY_ID;

		String tickerTitle = getString(R.string.callback_noti_title);
		String messageTitle = tickerTitle;
		String messageContent = msg_msg;
		String packageName = getPackageName();
		Intent notificationIntent = new Intent(this, CheckJumpActivity.class);
		notificationIntent.setAction("kr.ne.pridania.push.CALLBACK");
		notificationIntent.putExtra("packageName", packageName);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
						 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String channelId;
		if (!nowDND) {
			channelId = SharedPreferenceManager.getMessageChannelId(this);
		} else {
			channelId = "message_id";
		}

		NotificationHelper notificationHelper = new NotificationHelper(this);
		NotificationCompat.Builder builder = notificationHelper.createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
		builder.setContentTitle(messageTitle);
		builder.setContentText(messageContent);
		builder.setContentIntent(mPendingIntent);
		builder.setSmallIcon(notifyIcon);
		builder.setAutoCancel(true);

		if (Build.VERSION.SDK_INT < 26) {
			if (SharedPreferenceManager.getNotifySoundMsgPreference(this)) {
				if (!nowDND) {
					Uri chatNotiSoundUri = SharedPreferenceManager.getNotiSoundUriPreference(this);
					if (chatNotiSoundUri == null) {
						builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
					} else {
						builder.setSound(chatNotiSoundUri, AudioManager.STREAM_NOTIFICATION);
					}
				}
			}
			if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this)) {
				if (!nowDND) {
					builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
				}
			}
		}

		Notification notification = builder.build();
		mNotificationManagerCompat.notify(notificationID, notification);
	}

	/**
	 * VMS and FAX notifications have separate fixed ids, so each can be cleared alone.
	 */
	private void pushVMSCancel() {
		mNotificationManagerCompat.cancel(PUSH_VMS_NOTIFY_ID);
	}

	private void pushFAXCancel() {
		mNotificationManagerCompat.cancel(PUSH_FAX_NOTIFY_ID);
	}

	/**
	 * Shared handler for "vms", "fax" and "fax_sent" payloads. It needs non-empty type, sender id
	 * and sender name, then support for the matching feature and an unseen uuid, before counting
	 * and notifying.
	 */
	private void display_VMS_Fax_Message(Bundle messageBundle) {
		String msg_type = messageBundle.getString("type");
		String msg_from_id = messageBundle.getString("from_id");
		String msg_from_name = messageBundle.getString("from_name");
		String msg_msg = messageBundle.getString("message");
		String uuid = messageBundle.getString("uuid");
		String func = messageBundle.getString("func");
		boolean nowDND = messageBundle.getBoolean("nowDND");

		if (msg_type == null || msg_type.isEmpty() ) {
			LogHelper.e(TAG, "Error PUSH msg_type");
		} else if (msg_from_id == null || msg_from_id.isEmpty() ) {
			LogHelper.e(TAG, "Error PUSH msg_from_id");
		} else if (msg_from_name == null || msg_from_name.isEmpty() ) {
			LogHelper.e(TAG, "Error PUSH msg_from_name");
		} else {
			LogHelper.d(TAG, "display_VMS_Fax_Message msg_type = " + msg_type);
			// Any type other than the three known ones returns here, so sendVmsFaxNotification
			// only ever receives one of them.
			if (msg_type.equals("vms")) {
				boolean supportVMS = FunctionMenu.isSupportVMS(this);
				if (supportVMS == false) {
					LogHelper.d(TAG, "No Support VMS");
					return ;
				}
			} else if (msg_type.equals("fax")){
				boolean supportFAX = MainMenu2.isSupportFAX(this);
				if (supportFAX == false) {
					LogHelper.d(TAG, "No Support FAX");
					return ;
				}
			} else if (msg_type.equals("fax_sent")) {
				boolean supportFAX = MainMenu2.isSupportFAX(this);
				if (supportFAX == false) {
					LogHelper.d(TAG, "No Support FAX");
					return ;
				}
			} else {
				LogHelper.d(TAG, "No Support msg_type : " + msg_type);
				return ;
			}
			boolean existedUUID = CommUtil.checkExistedAndInsertUUID(this, uuid);

			if (existedUUID) {
				LogHelper.d(TAG, "display_VMS_Fax_Message existedUUID true.. so return " + uuid);
				return;
			}

			PridaniaRTCApplication mApplication = (PridaniaRTCApplication) getApplicationContext();

			// "fax" and "fax_sent" both raise the FAX count; "vms" raises the VMS count.
			if (msg_type.equals("vms")) {
				CommUtil.addUnreadVMSCnt(this, false);
			} else if (msg_type.equals("fax")) {
				CommUtil.addUnreadFAXCnt(this, false);
			} else if (msg_type.equals("fax_sent")) {
				CommUtil.addUnreadFAXCnt(this, false);
			}

			sendVmsFaxNotification(msg_type, msg_from_id, msg_msg, nowDND);

			if (!nowDND) {
				setLightOn(this);
			}

			// A local broadcast lets in-process listeners refresh badges; it is sent for VMS and
			// fax messages alike.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kr.ne.pridania.NewVMSBadge"));
		}
	}

	/**
	 * Handles chat, SMS, MO SMS, consult talk and conference messages. Order matters: required
	 * fields, text shortening, per-type support checks, the uuid check, the open-room check,
	 * unread counting, the per-room notify switch, and finally either a conference invite or a
	 * regular message notification with a toast.
	 */
	private void displayMessage(Bundle messageBundle) {
		String push_type = messageBundle.getString("type");
		String msg_roomid = messageBundle.getString("roomid");
		String msg_from_id = messageBundle.getString("from_id");
		String msg_from_name = messageBundle.getString("from_name");
		String msg_msg = messageBundle.getString("message");
		String msg_key = messageBundle.getString("msg_key");
		String avatarUrl = messageBundle.getString("avatar_url");
		String uuid = messageBundle.getString("uuid");
		String func = messageBundle.getString("func");
		boolean nowDND = messageBundle.getBoolean("nowDND");
		String service_type = messageBundle.getString("service_type");
		String ch_id = messageBundle.getString("ch_id");
		String customerKey = messageBundle.getString("customer_key");
		// Type, room id, sender id and sender name are required; a missing one drops the message
		// before its uuid is recorded.
		if (TextUtils.isEmpty(push_type)) {
			LogHelper.e(TAG, "empty push_type");
			return;
		}
				
		if (TextUtils.isEmpty(msg_roomid)) {
			LogHelper.e(TAG, "empty msg_roomid");
			return;
		}

		if (TextUtils.isEmpty(msg_from_id)) {
			LogHelper.e(TAG, "empty msg_from_id");
			return;
		}

		if (TextUtils.isEmpty(msg_from_name)) {
			LogHelper.e(TAG, "empty msg_from_name");
			return;
		}

		// An empty body becomes a single space, so the length check and the notification text
		// below never see null.
		if (TextUtils.isEmpty(msg_msg))  {
			LogHelper.e(TAG, "empty PUSH msg_message");
			msg_msg = " ";
		}
		LogHelper.d(TAG, "displayMessage push_type = " + push_type);
		int notificationID = 0;

		// Long bodies are cut to 190 characters plus "...". For example, a 250-character message
		// becomes 193 characters, while one of exactly 200 characters stays whole.
		if (msg_msg.length() > 200) {
			String shortMessage = msg_msg.substring(0, 190);
			shortMessage += "...";
			msg_msg = shortMessage;
		}

		// When FunctionMenu.isSupportESP is true, the real text is replaced by a fixed "message
		// arrived" string, so neither the notification nor the toast shows the content.
		if (push_type.equalsIgnoreCase("message")) {
			boolean supportChat = FunctionMenu.isSupportESP(this);
			if (supportChat == true) {
				msg_msg = getString(R.string.chat_message_arrived2);
			}
			try {
				// A null func makes func.equals throw. The catch logs it and the message carries
				// on as if supported. A func other than "firebase" or "parse" skips the support
				// check entirely.
				if (func.equals("firebase")) {
					if (!MainMenu2.isSupportChat(this)) {
						LogHelper.d(TAG, "No Support firebase Chat Menu");
						return;
					}
				} else if (func.equals("parse")) {
					if (!MainMenu2.isSupportParseChat(this)) {
						LogHelper.d(TAG, "No Support parse Chat Menu");
						return;
					}
				}
			} catch (Exception ex) {
				LogHelper.e(TAG, "error displayMessage MSG_TYPE_CHAT " + ex.getMessage());
			}
		} else if (push_type.equalsIgnoreCase("sms")) {
			boolean supportChat = FunctionMenu.isSupportESP(this);
			if (supportChat == true) {
				msg_msg = getString(R.string.sms_message_arrived);
			}
			try {
				if (func.equals("firebase")) {
					if (!MainMenu2.isSupportSms(this)) {
						LogHelper.d(TAG, "No Support firebase SMS Menu");
						return;
					}
				} else if ( func.equals("parse") )  {
					if (!MainMenu2.isSupportParseSms(this)) {
						LogHelper.d(TAG, "No Support parse SMS Menu");
						return;
					}
				}
			}catch (Exception ex) {
				LogHelper.e(TAG, "error displayMessage MSG_TYPE_SMS " + ex.getMessage());
			}

		} else if (push_type.equalsIgnoreCase("mo_sms")) {
			boolean supportChat = FunctionMenu.isSupportESP(this);
			if (supportChat == true) {
				msg_msg = getString(R.string.sms_message_arrived);
			}

			// MO SMS has no func branch; it is always gated by the parse MO SMS support flag, and
			// this call is outside any try block.
			if (!MainMenu2.isSupportParseMoSms(this)) {
				LogHelper.d(TAG, "No Support parse MO SMS Menu");
				return;
			}

		} else if (push_type.equalsIgnoreCase("consult_talk")) {
			boolean supportChat = FunctionMenu.isSupportESP(this);
			if (supportChat == true) {
				// Consult talk uses a fixed inline text instead of a string resource when ESP is
				// supported.
				msg_msg = "통합 상담 메시지를 수신하였습니다.";
			}

			if (!MainMenu2.isSupportConsultTalk(this)) {
				LogHelper.d(TAG, "No Support consult talk");
				return;
			}
		} else if (push_type.equalsIgnoreCase("conference")) {
			boolean supportChat = FunctionMenu.isSupportESP(this);
			if (supportChat == true) {
				msg_msg = getString(R.string.chat_message_arrived2);
			}

			try {
				// Comparing from the constant keeps a null func from throwing; a null func then
				// skips both support checks.
				if ( "firebase".equals(func) )  {
					if (MainMenu2.isSupportConference(this) == false) {
						LogHelper.d(TAG, "No Support firebase Conference Menu");
						return ;
					}
				} else if ( "parse".equals(func) )  {
					if (MainMenu2.isSupportParseConference(this) == false) {
						LogHelper.d(TAG, "No Support parse Conference Menu");
						return ;
					}
				}
			}catch (Exception ex) {
				LogHelper.e(TAG, "error displayMessage MSG_TYPE_CONFERENCE " + ex.getMessage());
			}

		}

		// Runs after the support checks, so a message dropped as unsupported does not record its
		// uuid. A repeated uuid stops here before any counter or notification.
		boolean existedUUID = CommUtil.checkExistedAndInsertUUID(this, uuid);

		if (existedUUID) {
			LogHelper.d(TAG, "displayMessage existedUUID true.. so return " + uuid);
			return;
		}

		// The room id is compared case-insensitively with all five open-room keys. A match in any
		// of them ends handling silently: no unread count, no notification, no toast.
		if (!msg_roomid.equalsIgnoreCase(currentEnterRoomKey)) {
			if (!msg_roomid.equalsIgnoreCase(currentSmsEnterRoomKey)) {
				if (!msg_roomid.equalsIgnoreCase(currentMoSmsEnterRoomKey)) {
					if (!msg_roomid.equalsIgnoreCase(currentVideoEnterRoomKey)) {
						if (!msg_roomid.equalsIgnoreCase(currentConsultTalkEnterRoomKey)) {
							PridaniaRTCApplication mApplication = (PridaniaRTCApplication) getApplicationContext();

							// Unread counters grow only when the main activity status is
							// NO_ACTIVITY; with a main activity in the foreground the counters are
							// left unchanged.
							if (mApplication.getForegroundMainActivityStatus() == ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY) {
								if (push_type.equalsIgnoreCase("message")) {
									CommUtil.addUnreadChatCnt(this, false);
								} else if (push_type.equalsIgnoreCase("sms")) {
									CommUtil.addUnreadSmsCnt(this, false);

								} else if (push_type.equalsIgnoreCase("mo_sms")) {
									CommUtil.addUnreadMoSmsCnt(this, false);
								} else if (push_type.equalsIgnoreCase("conference")) {
									// Conference invites are not counted. Conference payloads need
									// a non-null msg_key here, since it is dereferenced without a
									// null check.
									if (!(msg_key.equalsIgnoreCase("invite")))
										CommUtil.addUnreadVideoCnt(this, false);
								} else if (push_type.equalsIgnoreCase("consult_talk")) {
									CommUtil.addUnreadConsultTalkCnt(this, false);
								}
							}

							// The per-room push switch is read after counting, so a muted room
							// still raises its unread count but posts nothing.
							boolean pushNotify = ChatRoomPushNotifySharedPreferences.getPushNotify(this, msg_roomid);

							if (!pushNotify) {
									LogHelper.d(TAG, "pushNotify is false.. ");
									return;
							}

							// Messages from sender id "admin" show the app name as the sender.
							if ("admin".equals(msg_from_id)) {
								msg_from_name = getString(R.string.app_name);
							}

							// A conference "invite" goes to the call-style invite notification
							// under the room-derived id and skips the toast and screen wake-up.
							if (push_type.equalsIgnoreCase("conference")
									&& msg_key.equalsIgnoreCase("invite")) {
								LogHelper.d(TAG, "invite message received");
								// make notification with action button
								notificationID = ChatUtils.getSumOfString(msg_roomid);
								startInviteConferenceByNotification(messageBundle, notificationID);
								return;
							} else {
								// The regular path posts the message notification. The toast and
								// the screen wake-up happen only outside do-not-disturb, and the
								// toast is shown only when the pop-up preference allows it and
								// below API 30.
								notificationID = sendNewMsgNotification(push_type, msg_roomid, msg_from_id, msg_from_name, msg_msg, avatarUrl, func, nowDND, service_type, ch_id, customerKey);

								if (!nowDND) {								
									setLightOn(this);
									showToastMessage(msg_from_name, msg_msg, avatarUrl);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Posts a call-style conference invite with accept and reject actions, a full-screen intent
	 * and a 30-second timeout, on the call channel whatever the do-not-disturb flag says.
	 */
	@SuppressLint("RestrictedApi")
	private void startInviteConferenceByNotification(Bundle messageBundle, int notificationID) {
		LogHelper.e(TAG, "startInviteConferenceByNotification");
		// All three intents target NotiDisplayActivity without an action, so PendingIntent
		// matching would treat them as one. Distinct request codes 0, 1 and 2 keep them apart, and
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier invite's PendingIntents.
		Intent notiIntent = new Intent(this, NotiDisplayActivity.class);
		notiIntent.putExtra("id", 0);
		notiIntent.putExtra("params", messageBundle);
		notiIntent.putExtra("param1", notificationID);
		notiIntent.putExtra("fromNoti", true);
		notiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent notiPendingIntent = PendingIntent.getActivity(this, 0, notiIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent acceptIntent = new Intent(this, NotiDisplayActivity.class);
		acceptIntent.putExtra("id", 0);
		acceptIntent.putExtra("params", messageBundle);
		acceptIntent.putExtra("param1", notificationID);
		acceptIntent.putExtra("fromNoti", true);
		// The accept and reject intents differ from the tap intent only by these boolean extras,
		// which NotiDisplayActivity receives together with the original bundle and the
		// notification id.
		acceptIntent.putExtra("notification_call_accept", true);
		PendingIntent acceptPendingIntent = PendingIntent.getActivity(this, 1, acceptIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent rejectIntent = new Intent(this, NotiDisplayActivity.class);
		rejectIntent.putExtra("id", 0);
		rejectIntent.putExtra("params", messageBundle);
		rejectIntent.putExtra("param1", notificationID);
		rejectIntent.putExtra("fromNoti", true);
		rejectIntent.putExtra("notification_call_reject", true);
		PendingIntent rejectPendingIntent = PendingIntent.getActivity(this, 2, rejectIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String msg_from_name = messageBundle.getString("from_name");
		// The sender name from the bundle is formatted into the invite text resource.
		String messageContent = String.format(getString(R.string.video_conference_invite_msg), msg_from_name);
		// The call channel is used regardless of nowDND, so the invite follows the call channel's
		// sound settings on API 26 and above.
		String channelId = SharedPreferenceManager.getCallChannelId(this);

		NotificationHelper notificationHelper = new NotificationHelper(this);
		NotificationCompat.Builder builder = notificationHelper.createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.CALL_NOTI_CHANNEL);
		builder.setSmallIcon(R.drawable.ic_phone_white_24);
		builder.setContentTitle("컨퍼런스 초대");
		builder.setContentText(messageContent);
		// High priority and the call category (API 21+) let the invite show as a heads-up call
		// notification.
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setCategory(Notification.CATEGORY_CALL);
    }
		builder.addAction(R.drawable.selector_call_button, getString(R.string.call_accept), acceptPendingIntent);
		builder.addAction(R.drawable.selector_hangup_button, getString(R.string.call_reject), rejectPendingIntent);
		// The full-screen intent can open NotiDisplayActivity directly when the device is locked
		// or idle.
		builder.setFullScreenIntent(notiPendingIntent, true);
    // 30*1000 = 30000 ms, so the invite removes itself after 30 seconds if nobody responds.
    builder.setTimeoutAfter(30*1000);
		// Before API 26 the ringtone plays on the ring stream and the call vibration pattern is
		// used, each only if its call preference is on.
		if (Build.VERSION.SDK_INT < 26) {
      if (SharedPreferenceManager.getNotifySoundCallPreference(this))
        builder.setSound(SharedPreferenceManager.getRingToneUriPreference(this),
                AudioManager.STREAM_RING);
      if (SharedPreferenceManager.getNotifyVibratorCallPreference(this))
        builder.setVibrate(NotificationHelper.CALL_NOTI_VIBRATE);
		}

		// Posted under the room-derived id, so a conference cancel for the same room key removes
		// it.
		mNotificationManagerCompat.notify(notificationID, builder.build());
	}

	/**
	 * Briefly wakes the screen when the screen-on-for-popup preference is on and the screen is
	 * currently off; otherwise it does nothing. It is static so other classes can call it with any
	 * Context.
	 */
	public static void setLightOn(Context context) {
		if (!SharedPreferenceManager.getNotifyPopupMsgScreenOnPreference(context)) {
			return;
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn;
		// Above API 21 isInteractive is used; API 21 and below use isScreenOn.
		if (Build.VERSION.SDK_INT > 21) {
			isScreenOn = pm.isInteractive();
		} else {
			isScreenOn = pm.isScreenOn();
		}

		LogHelper.e(TAG, "now isScreenOn " + isScreenOn);
		if (!isScreenOn) {
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. acquire(1000)
			// releases it automatically after 1000 ms, so no explicit release is needed.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					context.getPackageName() + "Service");
			if (wl != null && !wl.isHeld()) {
				wl.acquire(1000);
			}
		}
	}

	/**
	 * Builds VMS and FAX notifications. Defaults are set for FAX, and the "vms" branch overrides
	 * icon, id and action, so VMS and FAX notices each replace only their own kind.
	 */
	private void sendVmsFaxNotification(String msg_type, String msg_from_id, String msg_msg, boolean nowDND) {
		LogHelper.d(TAG, "sendVmsFaxNotification");

		int notifyIcon = R.drawable.ic_fax_white_24;
		int notificationID = PUSH_FAX_NOTIFY_ID;
		String messageTitle = "";
		String messageContent = msg_msg;
		String from_nickName = null;
		// A failed contact lookup is ignored and leaves from_nickName null, and the raw sender id
		// is then shown alone.
		try {
			from_nickName = CallUtil.getContactNameByNumber(this, msg_from_id);
		}catch (Exception ex) {
		}

		String expandAction = "kr.ne.pridania.push.FAX";
		// A sender id X with a contact name N is shown as "N(X)"; without a contact match it is
		// just X. The VMS tap action is "push.VMS", while both fax types keep "push.FAX".
		if (msg_type.equals("vms")) {
			notifyIcon = R.drawable.ic_vms_white_24;
			notificationID = PUSH_VMS_NOTIFY_ID;
			messageTitle = getString(R.string.vms_receive_noti);
			String sendFullName = msg_from_id;
			if (from_nickName != null) {
				sendFullName = from_nickName + "(" + msg_from_id + ")";
			}

			messageContent = String.format(getString(R.string.vms_received), sendFullName);
			expandAction = "kr.ne.pridania.push.VMS";
		} else if (msg_type.equals("fax")) {
			messageTitle = getString(R.string.fax_receive_noti);
			String sendFullName = msg_from_id;
			if (from_nickName != null) {
				sendFullName = from_nickName + "(" + msg_from_id + ")";
			}

			messageContent = String.format(getString(R.string.fax_received), sendFullName);
		} else if (msg_type.equals("fax_sent")) {
			messageTitle = getString(R.string.fax_sent_noti);
		} else {
			return ;
		}

		String packageName = getPackageName();
		Intent notificationIntent = new Intent(this, CheckJumpActivity.class);
		notificationIntent.setAction(expandAction);

		notificationIntent.putExtra("packageName", packageName);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
						 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Same channel rule as the other routines: "message_id" during do-not-disturb, otherwise
		// the stored message channel.
		String channelId;
		if (!nowDND) {
			channelId = SharedPreferenceManager.getMessageChannelId(this);
		} else {
			channelId = "message_id";
		}

		NotificationHelper notificationHelper = new NotificationHelper(this);
		NotificationCompat.Builder builder = notificationHelper.createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
		builder.setContentTitle(messageTitle);
		builder.setContentText(messageContent);
		builder.setContentIntent(mPendingIntent);
		builder.setSmallIcon(notifyIcon);
		builder.setAutoCancel(true);

		if (Build.VERSION.SDK_INT < 26) {
			if (SharedPreferenceManager.getNotifySoundMsgPreference(this)) {
				if (!nowDND) {
					Uri chatNotiSoundUri = SharedPreferenceManager.getNotiSoundUriPreference(this);
					if (chatNotiSoundUri == null) {
						builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
					} else {
						builder.setSound(chatNotiSoundUri, AudioManager.STREAM_NOTIFICATION);
					}
				}
			}
			if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this)) {
				if (!nowDND) {
					builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
				}
			}
		}

		Notification notification = builder.build();
		mNotificationManagerCompat.notify(notificationID, notification);
	}

	/**
	 * Posts a per-room message notification and returns its id, which is derived from the room
	 * key, so each room keeps one notification that newer messages replace. On API 24+ it adds
	 * read and direct-reply actions for every type except conference and, when the chat menu is
	 * supported, chat.
	 */
	private int sendNewMsgNotification(String push_type, String msg_roomid, String msg_from_id, String msg_from_name, String msg_msg, String avatarUrl, String func, boolean nowDND, String service_type, String ch_id, String customer_key) {
		LogHelper.d(TAG, "sendNewMsgNotification");
		int notifyIcon = R.drawable.ic_chat_white_24;
		String messageTitle = null;
		// An unmatched push type keeps this default action, the chat icon and a null summary
		// title.
		String intentActionStr = "채팅";

		if (push_type.equalsIgnoreCase("message")) {
			intentActionStr = "kr.ne.pridania.push_chat_room_key";
			messageTitle = "채팅";
		} else if (push_type.equalsIgnoreCase("sms")) {
			intentActionStr = "kr.ne.pridania.push_sms_room_key";
			messageTitle = "SMS";
			notifyIcon = R.drawable.ic_sms_white_24;
		} else if (push_type.equalsIgnoreCase("mo_sms")) {
			intentActionStr = "kr.ne.pridania.push_mo_sms_room_key";
			messageTitle = "MO SMS";
			notifyIcon = R.drawable.ic_sms_white_24;
		} else if (push_type.equalsIgnoreCase("conference")) {
			notifyIcon = R.drawable.ic_conference_white_24;
			intentActionStr = "kr.ne.pridania.push_video_chat_room_key";
			messageTitle = "영상채팅";
		} else if (push_type.equalsIgnoreCase("consult_talk")) {
			intentActionStr = "kr.ne.pridania.push_consult_talk_room_key";
			messageTitle = "상담톡";
			notifyIcon = R.drawable.ic_sms_white_24;
		}

		// The typed reply text is delivered with the reply intent under this result key.
		RemoteInput remoteInput = new RemoteInput.Builder("kr.ne.pridania.Service.handlers.extra.REPLAY")
						.setLabel("답장").build();

		// The expanded view shows the sender as title, the type name as summary and the full
		// (possibly shortened) body.
		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle()
						.setSummaryText(messageTitle)
						.bigText(msg_msg)
						.setBigContentTitle(msg_from_name);

		String packageName = this.getPackageName();
		Intent notificationIntent = new Intent(this, CheckJumpActivity.class);
		notificationIntent.setAction(intentActionStr);

		// The room id is stored under the action string itself as the extra key, so the receiver
		// reads it with the same string it dispatches on.
		notificationIntent.putExtra(intentActionStr, msg_roomid);
		notificationIntent.putExtra("packageName", packageName);
		notificationIntent.putExtra("func", func);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The same derivation is used by pushMsgNotiyCancel and by the invite path, so the same
		// room key always maps to the same id.
		int chatNotificationID = ChatUtils.getSumOfString(msg_roomid);

		LogHelper.d(TAG, "chatNotificationID = " + chatNotificationID);

		// The request code equals the room's notification id, so content intents for different
		// rooms keep their own PendingIntent slot and FLAG_UPDATE_CURRENT only refreshes the same room.
		PendingIntent mPendingIntent = PendingIntent.getActivity(this,
				chatNotificationID,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String channelId;
		if (!nowDND) {
			channelId = SharedPreferenceManager.getMessageChannelId(this);
		} else {
			channelId = "message_id";
		}

		// This builder is created from the application context; the other routines pass the
		// service itself.
		NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
		NotificationCompat.Builder builder = notificationHelper.createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
		builder.setStyle(bigText);
		builder.setContentTitle(msg_from_name);
		builder.setContentIntent(mPendingIntent);
		builder.setContentText(msg_msg);
		builder.setSmallIcon(notifyIcon);
		builder.setAutoCancel(true);

		// Read and reply actions need API 24 (N) or higher. Conference messages, and chat messages
		// when the chat menu is supported, get no actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if ((push_type.equalsIgnoreCase("conference"))
					|| (push_type.equalsIgnoreCase("message") && MainMenu2.isSupportChat(this))
			) {
			} else {
				Intent readIntent = new Intent(this, MessageReplyIntentService.class);
				readIntent.setAction("kr.ne.pridania.Service.handlers.action.READ");
				readIntent.putExtra("chatNotificationID", chatNotificationID);
				readIntent.putExtra("roomKey", msg_roomid);
				readIntent.putExtra("msgType", push_type);

				// The read action uses request code id + 1 so that its PendingIntent does not
				// collide with the content or reply intents of the same room.
				PendingIntent readPendingIntent = PendingIntent.getService(this, chatNotificationID + 1,
						readIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Action readAction = new NotificationCompat.Action
						.Builder(R.drawable.ic_baseline_reply_24, "읽음", readPendingIntent)
						.build();

				builder.addAction(readAction);

				Intent replyIntent = new Intent(this, MessageReplyIntentService.class);
				replyIntent.setAction("kr.ne.pridania.Service.handlers.action.REPLAY");
				replyIntent.putExtra("chatNotificationID", chatNotificationID);
				replyIntent.putExtra("roomKey", msg_roomid);
				replyIntent.putExtra("msgType", push_type);
				replyIntent.putExtra("to_user", msg_from_id);

				// Optional routing fields are attached only when non-empty, so the reply handler
				// sees them only for payloads that carried them.
				if (!TextUtils.isEmpty(service_type)) {
					replyIntent.putExtra("service_type", service_type);
				}

				if (!TextUtils.isEmpty(ch_id)) {
					replyIntent.putExtra("ch_id", ch_id);
				}

				if (!TextUtils.isEmpty(customer_key)) {
					replyIntent.putExtra("customer_key", customer_key);
				}

				// Request code id + 2 keeps this PendingIntent separate from the read one. It must
				// be mutable so the system can add the RemoteInput results when the user sends a
				// reply.
				PendingIntent replyPendingIntent = PendingIntent.getService(this, chatNotificationID + 2,
						replyIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

				// setShowsUserInterface(false) and the reply semantic action mark it as an inline
				// reply that opens no activity.
				NotificationCompat.Action directReplyAction = new NotificationCompat.Action
						.Builder(R.drawable.ic_baseline_reply_24, "답장", replyPendingIntent)
						.addRemoteInput(remoteInput)
						.setShowsUserInterface(false)
						.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
						.build();
				builder.addAction(directReplyAction);
			}
		}

		// On API 26+ only the small badge icon is set, since sound and vibration come from the
		// channel; older versions apply the usual preference and do-not-disturb rules.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
		} else {
			if (SharedPreferenceManager.getNotifySoundMsgPreference(this)) {
				if (!nowDND) {
					Uri chatNotiSoundUri = SharedPreferenceManager.getNotiSoundUriPreference(this);
					if (chatNotiSoundUri == null) {
						builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
					} else {
						builder.setSound(chatNotiSoundUri, AudioManager.STREAM_NOTIFICATION);
					}
				}
			}
			if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this)) {
				if (!nowDND) {
					builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
				}
			}
		}
		Notification notification = builder.build();
		mNotificationManagerCompat.notify(chatNotificationID, notification);

		return chatNotificationID;
	}

	/**
	 * Recomputes the room-derived id and cancels that notification. The push type argument does
	 * not affect which id is cancelled.
	 */
	private void pushMsgNotiyCancel(String push_type, String msg_roomid) {
		int notificationID = ChatUtils.getSumOfString(msg_roomid);
		LogHelper.d(TAG, "pushMsgNotiyCancel = " + notificationID);

		mNotificationManagerCompat.cancel(notificationID);
	}

	/**
	 * Shows the custom pop-up toast with sender, text and optional avatar. It does nothing on API
	 * 30 and above, and nothing when the pop-up preference is off.
	 */
	private void showToastMessage(String msg_from_name, String msg_msg, String avatarUrl) {
			int osVer = Build.VERSION.SDK_INT;
			if (osVer >= 30 ) {
				// custom toast views are not used on API 30 and above
			} else if (!SharedPreferenceManager.getNotifyPopupMsgPreference(this)) {
				return ;
			} else {
				sender.setText(msg_from_name);
				message.setText(msg_msg);

				if (avatarUrl != null && (!avatarUrl.isEmpty())) {
					// The avatar URL is turned into a thumbnail path before loading. An empty or
					// null URL hides the image view, so a previous sender's avatar is not reused.
					String strAvatarImage = ChatUtils.convertThumbFullPath(avatarUrl);
					chatPhotoAvatar.setVisibility(View.VISIBLE);
					// Glide loads asynchronously into the shared view; thumbnail(0.1f) first shows
					// a 10 percent size version while the full image loads.
					Glide.with(getApplicationContext()).load(strAvatarImage).thumbnail(0.1f).into(chatPhotoAvatar);
				} else {
					chatPhotoAvatar.setVisibility(View.GONE);
				}

				// The previous toast is cancelled first, since the same view instance is about to
				// be attached to a new Toast.
				if (toast != null) {
					toast.cancel();
				}

				toast = new Toast(this);
				// Anchored to the top with a 250-pixel vertical offset and shown for the long
				// duration.
				toast.setGravity(Gravity.TOP, 0, 250);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(toastView);
				toast.show();
			}
	}

	/**
	 * Clears the single notice notification; all notices share one fixed id.
	 */
	private void pushNoticeNotiyCancel() {
		mNotificationManagerCompat.cancel(PUSH_NOTICE_NOTIY_ID);
	}

	/**
	 * Posts a notice notification unless the uuid was already seen. The body is a fixed "new" or
	 * "modified" string, while the notice index, text and sender travel in the tap intent to
	 * CheckJumpActivity.
	 */
	private void sendNoticeNotification(Bundle receive_notice) {
		LogHelper.d(TAG, "sendNoticeNotification");
		String notice_idx = receive_notice.getString("notice_idx");
		String notice_msg = receive_notice.getString("message");
		String from_id = receive_notice.getString("from_id");
		String uuid = receive_notice.getString("uuid");
		boolean nowDND = receive_notice.getBoolean("nowDND");

		// Only the exact string "1" marks a modification; TextUtils.equals also returns false for
		// a missing value.
		boolean isModify = TextUtils.equals(receive_notice.getString("is_modify"), "1");

		boolean existedUUID = CommUtil.checkExistedAndInsertUUID(this, uuid);

		if (existedUUID) {
			LogHelper.d(TAG, "sendNoticeNotification existedUUID true.. so return " + uuid);
			return;
		}

		// A fixed id, so the newest notice replaces any earlier one still shown.
		int notificationID = PUSH_NOTICE_NOTIY_ID;
		Intent intent = new Intent(this, CheckJumpActivity.class);
		intent.setAction("kr.ne.pridania.RequestNoticeView");

		intent.putExtra("notice_idx", notice_idx);
		intent.putExtra("message", notice_msg);
		intent.putExtra("from_id", from_id);
		String packageName = getPackageName();
		intent.putExtra("packageName", packageName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String channelId;
		if (!nowDND) {
			channelId = SharedPreferenceManager.getMessageChannelId(this);
		} else {
			channelId = "message_id";
		}

		NotificationHelper notificationHelper = new NotificationHelper(this);
		NotificationCompat.Builder builder = notificationHelper.createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
		builder.setContentIntent(mPendingIntent);
		builder.setSmallIcon(R.drawable.ic_notice_white_24);
		builder.setAutoCancel(true);

		// For example, a bundle with is_modify "1" shows the modified-notice text, and any other
		// value shows the new-notice text.
		String detaiMessage = isModify ? getString(R.string.notice_notice_modify) : getString(R.string.notice_new_notice_add);
		String title = getString(R.string.action_mainmenu_notice);

		builder.setContentText(detaiMessage);
		builder.setContentTitle(title);

		if (Build.VERSION.SDK_INT < 26) {
			if (SharedPreferenceManager.getNotifySoundMsgPreference(this)) {
				if (!nowDND) {
					Uri chatNotiSoundUri = SharedPreferenceManager.getNotiSoundUriPreference(this);
					if (chatNotiSoundUri == null) {
						builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
					} else {
						builder.setSound(chatNotiSoundUri, AudioManager.STREAM_NOTIFICATION);
					}
				}
			}
			if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this)) {
				if (!nowDND) {
					builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
				}
			}
		}

		Notification notification = builder.build();
		mNotificationManagerCompat.notify(notificationID, notification);

		// The screen is woken only outside do-not-disturb, and setLightOn still checks its own
		// preference.
		if (!nowDND) {
			setLightOn(this);
		}
	}

	/**
	 * Posts an admin message under an id offset by the message length, so messages of different
	 * lengths stack while messages of equal length replace each other. The bundle must hold a
	 * "message"; it is dereferenced without a check.
	 */
	private void sendAdminNotification(Bundle receive_notice) {
		LogHelper.d(TAG, "sendAdminNotification");
		String message = receive_notice.getString("message");
		// For example, a 20-character message gets id 19005 + 20 = 19025, and the same value
		// serves as the PendingIntent request code.
		int nId = PUSH_ADMIN_NOTIY_ID + message.length();

		Intent notiIntent = new Intent(this, NotiDisplayActivity.class);
		notiIntent.putExtra("id", 1);
		notiIntent.putExtra("params", receive_notice);
		notiIntent.putExtra("param1", nId);
		// MULTIPLE_TASK together with NEW_TASK lets each tapped admin message open
		// NotiDisplayActivity in a task of its own.
		notiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// Using nId as the request code keeps a separate PendingIntent, and its extras, for each
		// distinct id.
		PendingIntent notiPendingIntent = PendingIntent.getActivity(this, nId, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Always the stored message channel; admin messages do not switch channels for
		// do-not-disturb.
		String channelId = SharedPreferenceManager.getMessageChannelId(this);

		NotificationHelper notificationHelper = new NotificationHelper(this);
		NotificationCompat.Builder builder = notificationHelper.createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
		builder.setContentIntent(notiPendingIntent);
		builder.setSmallIcon(R.drawable.app_logo_white);
		builder.setAutoCancel(true);

		builder.setContentText(message);
		builder.setContentTitle(getString(R.string.noti_admin));

		// Before API 26, admin messages always get sound and vibration, without checking the
		// message preferences or do-not-disturb.
		if (Build.VERSION.SDK_INT < 26) {
			Uri chatNotiSoundUri = SharedPreferenceManager.getNotiSoundUriPreference(this);
			if (chatNotiSoundUri == null) {
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
			} else {
				builder.setSound(chatNotiSoundUri, AudioManager.STREAM_NOTIFICATION);
			}

			builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
		}
		
		Notification notification = builder.build();
		mNotificationManagerCompat.notify(nId, notification);

		// Called unconditionally, so only the screen-on preference inside setLightOn can stop the
		// wake-up.
		setLightOn(this);
	}
}
