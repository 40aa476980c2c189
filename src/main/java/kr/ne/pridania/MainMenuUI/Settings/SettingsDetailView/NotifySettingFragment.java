/*
 * Notification settings screen for calls and messages. Switches write their boolean to
 * SharedPreferenceManager as they change. Two buttons open the system ringtone picker to choose
 * the call ringtone and the message notification sound; the chosen URI is stored and its title is
 * shown. On API 26+, a change to call or message sound, vibration or tone deletes that
 * notification channel and stores a new channel id built from the current time, because Android
 * fixes a channel's sound and vibration once it exists. The mInitializing flag stops this rotation
 * while initSettingsValue, called at the end of onCreateView after every listener is attached,
 * copies stored values into the switches.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class NotifySettingFragment extends Fragment {

    private static final String TAG = NotifySettingFragment.class.getSimpleName();

    private View mView;

    // True while initSettingsValue() loads stored values into the switches.
    private boolean mInitializing;

    /*
     * 벨소리 설정 변수
     */
    private Switch soundSwitchCall, vibratorSwitchCall;
    private RelativeLayout ringtoneSelectBtn;

    /*
    * 메세지 수신 설정 변수
    * */
    private LinearLayout eachSettingWrap;
    private Switch soundSwitch, vibratorSwitch;
    private Switch popupSwitch, screenOnSwitch;
    private RelativeLayout popupSettingMsg;

    /**
     * These labels show the picked tone's title, or empty text when no URI is stored or no title
     * resolves.
     */
    private TextView currentRingtone;
    private TextView currentNotiSound;

    // 알림음 설정
    private RelativeLayout notiSoundSelectBtn;

    /**
     * The arguments bundle is empty but attached, so getArguments() returns non-null.
     */
    public static NotifySettingFragment newInstance() {
        NotifySettingFragment fragment = new NotifySettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        mView = inflater.inflate(R.layout.fragment_settings_notify, container, false);

        // 벨소리 설정
        soundSwitchCall = mView.findViewById(R.id.soundSwitchCall);
        // CompoundButton calls this listener only when the checked state actually changes,
        // including from setChecked in initSettingsValue, which is why the mInitializing guard is
        // needed there.
        soundSwitchCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferenceManager.setNotifySoundCallPreference(getContext(), b);
                if (!mInitializing) deleteCallNotificationChannel();
            }
        });
        vibratorSwitchCall = mView.findViewById(R.id.vibratorSwitchCall);
        vibratorSwitchCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferenceManager.setNotifyVibratorCallPreference(getContext(), b);
                if (!mInitializing) deleteCallNotificationChannel();
            }
        });

        // 벨소리 선택 버튼 이벤트 처리
        ringtoneSelectBtn = mView.findViewById(R.id.ringtoneSelectBtn);
        ringtoneSelectBtn.setOnClickListener(notifySettingClick);
        currentRingtone = mView.findViewById(R.id.currentRingtone);

        // 메세지 수신 설정
        eachSettingWrap = mView.findViewById(R.id.eachSettingWrap);

        // 소리
        soundSwitch = mView.findViewById(R.id.soundSwitch);
        // Message sound and vibration rotate the message channel, not the call channel.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferenceManager.setNotifySoundMsgPreference(getContext(), b);
                if (!mInitializing) deleteMessageNotificationChannel();
            }
        });
        // 진동
        vibratorSwitch = mView.findViewById(R.id.vibratorSwitch);
        vibratorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferenceManager.setNotifyVibratorMsgPreference(getContext(), b);
                if (!mInitializing) deleteMessageNotificationChannel();
            }
        });
        // 화면 깨우기
        popupSettingMsg = mView.findViewById(R.id.popupSetting);
        popupSwitch = mView.findViewById(R.id.popupSwitch);
        // On API 30 and above the popup row is hidden, but its switch is still wired and loaded,
        // so its stored value stays unchanged.
        if(Build.VERSION.SDK_INT >= 30) {
            popupSettingMsg.setVisibility(View.GONE);
        }
        // The popup and screen-on switches only store a preference and never rotate a channel.
        popupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferenceManager.setNotifyPopupMsgPreference(getContext(), b);
            }
        });
        // 화면 켜기
        screenOnSwitch = mView.findViewById(R.id.screenOnSwitch);
        screenOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferenceManager.setNotifyPopupMsgScreenOnPreference(getContext(), b);
            }
        });

        // The sound and vibration rows are forced visible whatever the layout's default is.
        View soundSetting = mView.findViewById(R.id.soundSetting);
        soundSetting.setVisibility(View.VISIBLE);
        View vibratorSetting = mView.findViewById(R.id.vibratorSetting);
        vibratorSetting.setVisibility(View.VISIBLE);

        // 알림음 변수
        notiSoundSelectBtn = mView.findViewById(R.id.notiSoundSelectBtn);
        notiSoundSelectBtn.setOnClickListener(notifySettingClick);
        currentNotiSound = mView.findViewById(R.id.currentNotiSound);

        // 설정값 초기화
        initSettingsValue();

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (SettingsDetailViewActivity.class.isInstance(getActivity())) {
            ((SettingsDetailViewActivity)getActivity()).setTitleSettings(getString(R.string.settings_notification_settings));
        }
    }

    /**
     * Loads stored values into the widgets. mInitializing stays true only around the four switches
     * whose listeners rotate channels. Their listeners still write the same value back to
     * preferences. Tone titles come from CommUtil.getRingToneTitle; a null URI, an exception, or a
     * null or empty title all leave the label blank.
     */
    private void initSettingsValue() {
        mInitializing = true;
        boolean notifySoundCallPreference = SharedPreferenceManager.getNotifySoundCallPreference(getContext());
        soundSwitchCall.setChecked(notifySoundCallPreference);
        boolean notifyVibratorCallPreference = SharedPreferenceManager.getNotifyVibratorCallPreference(getContext());
        vibratorSwitchCall.setChecked(notifyVibratorCallPreference);

        // init ringtone
        Uri ringToneUri = SharedPreferenceManager.getRingToneUriPreference(getContext());
        if(ringToneUri != null) {
            String sound = null;
            // An exception is swallowed, so a stored URI that no longer resolves just shows an
            // empty label.
            try {
                sound = CommUtil.getRingToneTitle(getContext(), ringToneUri);
            } catch (Exception e) {
            }
            if(sound != null && !sound.isEmpty()) {
                currentRingtone.setText(sound);
            } else {
                currentRingtone.setText("");
            }
        } else {
            currentRingtone.setText("");
        }

        boolean notifySoundMsgPreference = SharedPreferenceManager.getNotifySoundMsgPreference(getContext());
        soundSwitch.setChecked(notifySoundMsgPreference);
        boolean notifyVibratorMsgPreference = SharedPreferenceManager.getNotifyVibratorMsgPreference(getContext());
        vibratorSwitch.setChecked(notifyVibratorMsgPreference);
        // The flag is cleared before the popup switches, since their listeners have no channel
        // side effect.
        mInitializing = false;

        boolean notifyPopupMsgPreference = SharedPreferenceManager.getNotifyPopupMsgPreference(getContext());
        popupSwitch.setChecked(notifyPopupMsgPreference);
        boolean notifyPopupMsgScreenOnPreference = SharedPreferenceManager.getNotifyPopupMsgScreenOnPreference(getContext());
        screenOnSwitch.setChecked(notifyPopupMsgScreenOnPreference);

        // init notiSound
        ringToneUri = SharedPreferenceManager.getNotiSoundUriPreference(getContext());
        if(ringToneUri != null) {
            String sound = null;
            try {
                sound = CommUtil.getRingToneTitle(getContext(), ringToneUri);
            } catch (Exception e) {
            }
            if(sound != null && !sound.isEmpty()) {
                currentNotiSound.setText(sound);
            } else {
                currentNotiSound.setText("");
            }
        } else {
            currentNotiSound.setText("");
        }
    }

    /**
     * One listener serves both picker buttons and dispatches by view id.
     */
    View.OnClickListener notifySettingClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ringtoneSelectBtn:
                    selectRingtone();
                    break;
                case R.id.notiSoundSelectBtn:
                    selectNotificationSound();
                    break;
            }
        }
    };

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    ActivityResultLauncher<Intent> launcher_select_ringtone = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            // When the picker returns no URI, the code falls back first to the
                            // system's default ringtone and then to getValidRingtoneUri. Any
                            // exception in this block, including from a URI still null, is logged
                            // and nothing is saved.
                            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                            try {
                                if (uri == null) {
                                    LogHelper.e(TAG, "launcher_select_ringtone uri is null");
                                    uri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE);
                                    if (uri == null) {
                                        uri = RingtoneManager.getValidRingtoneUri(getContext());
                                        LogHelper.d(TAG, "default ringtone is null so.. getValidRingtoneUri = " + uri.toString());
                                    } else {
                                        LogHelper.d(TAG, "set default ringtone = " + uri.toString());
                                    }
                                }
                                String link = uri.toString();
                                LogHelper.d(TAG, "launcher_select_ringtone = " + link);
                                String sound = CommUtil.getRingToneTitle(getContext(), uri);
                                LogHelper.d(TAG, "launcher_select_ringtone = " + sound);

                                // The URI is saved before the label and toast, and the call
                                // channel is then rotated so the new tone is not held by the old
                                // channel.
                                SharedPreferenceManager.setRingToneUriPreference(getContext(), uri);
                                if(sound != null && !sound.isEmpty()) {
                                    currentRingtone.setText(sound);
                                } else {
                                    currentRingtone.setText("");
                                }
                                Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
                                deleteCallNotificationChannel();
                            } catch (Exception ex) {
                                LogHelper.e(TAG, "Error launcher_select_ringtone " + ex.getMessage());
                            }
                        }
                    }
                }
            }
    );

    /**
     * Same flow as the ringtone launcher, but with a single fallback to the default notification
     * sound; if that is also null, toString throws, the catch logs it, and nothing is stored.
     */
    ActivityResultLauncher<Intent> launcher_noti_sound = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                            try {
                                if (uri == null) {
                                    LogHelper.e(TAG, "launcher_noti_sound uri is null");
                                    uri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
                                }
                                String link = uri.toString();
                                LogHelper.d(TAG, "launcher_noti_sound = " + link);
                                String sound = CommUtil.getRingToneTitle(getContext(), uri);
                                LogHelper.d(TAG, "launcher_noti_sound = " + sound);

                                SharedPreferenceManager.setNotiSoundUriPreference(getContext(), uri);
                                if (sound != null && !sound.isEmpty()) {
                                    currentNotiSound.setText(sound);
                                } else {
                                    currentNotiSound.setText("");
                                }
                                Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
                                deleteMessageNotificationChannel();
                            } catch (Exception ex) {
                                LogHelper.e(TAG, "Error launcher_noti_sound " + ex.getMessage());
                            }
                        }
                    }
                }
            }
    );

    /**
     * Opens the picker with the stored ringtone preselected and no default or silent entries;
     * unlike selectNotificationSound, it sets no ringtone type.
     */
    public void selectRingtone() {
        Uri uri = SharedPreferenceManager.getRingToneUriPreference(getContext());

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

        if(uri != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            LogHelper.d(TAG, "selectRingtone uri = " + uri.toString());
        } else {
            // The cast picks the Parcelable overload of putExtra for a null value.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
            LogHelper.d(TAG, "selectRingtone uri is null");
        }

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_choice_ringtone));
        launcher_select_ringtone.launch(intent);
    }

    public void selectNotificationSound() {
        Uri uri = SharedPreferenceManager.getNotiSoundUriPreference(getContext());

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // TYPE_NOTIFICATION limits the picker's list to notification sounds.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

        if(uri != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            LogHelper.d(TAG, "selectRingtone uri = " + uri.toString());
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
            LogHelper.d(TAG, "selectRingtone uri is null");
        }

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_choice_noti_sound));
        launcher_noti_sound.launch(intent);
    }

    /**
     * Only on API 26+: deletes the channel under the stored call id and stores a new id from the
     * current millisecond time, such as 123456 becoming "123456". No channel is created here; only
     * the new id is saved.
     */
    private void deleteCallNotificationChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String oldChannelId = SharedPreferenceManager.getCallChannelId(getContext());
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity().getApplicationContext());
            notificationManager.deleteNotificationChannel(oldChannelId);

            String newChannelId = String.valueOf(System.currentTimeMillis());
            SharedPreferenceManager.setCallChannelId(getContext(), newChannelId);
            LogHelper.d(TAG, "deleteCallNotificationChannel oldId[" + oldChannelId + "], newId[" + newChannelId + "]");
        }
    }

    /**
     * Message-channel counterpart of deleteCallNotificationChannel, using the stored message
     * channel id.
     */
    private void deleteMessageNotificationChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String oldChannelId = SharedPreferenceManager.getMessageChannelId(getContext());
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity().getApplicationContext());
            notificationManager.deleteNotificationChannel(oldChannelId);

            String newChannelId = String.valueOf(System.currentTimeMillis());
            SharedPreferenceManager.setMessageChannelId(getContext(), newChannelId);
            LogHelper.d(TAG, "deleteMessageNotificationChannel oldId[" + oldChannelId + "], newId[" + newChannelId + "]");
        }
    }
}
