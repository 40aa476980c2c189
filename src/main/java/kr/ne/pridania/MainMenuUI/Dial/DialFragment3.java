/*
 * Dial-pad screen that builds a phone number from key presses, looks up matching contacts as the
 * number grows and places audio or video calls through VOIPService. Each digit press appends to
 * the number field, reformats it and runs findPhoneNumberInfo, which fills or hides the
 * matched-contact panel. A call press shrinks the pressed call button, and the call is placed only
 * when that animation ends; isTouch and isSendCall stop a second press and restore the buttons on
 * return. Long presses on digits trigger speed dial, and on the number field paste from the
 * clipboard. Server requests fill in the caller ID, the product name and an expiry warning, and
 * options-menu items switch call forwarding.
 */
package kr.ne.pridania.MainMenuUI.Dial;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gun0912.tedpermission.PermissionListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.CallUI.AudioFirstCallFragment;
import kr.ne.pridania.CallUI.WebRtcVideo.ContactChoiceTempActivity;
import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.ServerHttpManage.AsyncOrganizationSeverRequest;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment hosted either in MainActivity or under an AudioFirstCallFragment; in the latter case
 * the chosen number is handed to the parent instead of being dialled here.
 */
public class DialFragment3 extends Fragment {

    private static final String TAG = DialFragment3.class.getSimpleName();

    private ImageView chatPhotoAvatar;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so onCreate can read
     * system services from it.
     */
    Context mContext = null;
    View mMainView = null;

    //dial
    private Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, sharpButton;
    private ImageButton asteriskButton;
    public ImageButton callButton;
    public RelativeLayout delButton;
    private TextView transferNum;
    /**
     * Fade animations for the delete key, 300 ms each once setAnimation runs.
     */
    private Animation fadeInDel = new AlphaAnimation(0.0f, 1.0f);
    private Animation fadeOutDel = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Scale from nothing to full size around the view's centre (pivot 0.5 of its own width and
     * height); it brings a call button back after a call attempt.
     */
    private Animation scaleUpAnimCallButton = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Scale to nothing around the centre; its end listener is what actually starts the call.
     */
    private Animation scaleDownAnimCallButton = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * True from an accepted call-button press until the shrink animation ends, camera permission
     * is denied, the video fallback dialog is dismissed, or a digit is pressed; while true,
     * further call presses are ignored.
     */
    private boolean isTouch = false;
    /**
     * Set when the shrink animation starts; onResume uses it to grow both call buttons back once
     * the user returns from the call screen.
     */
    private boolean isSendCall = false;
    /**
     * Chosen by which call button was pressed (or by the audio fallback) and read when the shrink
     * animation ends to decide the call type.
     */
    private PridaniaRTC.RTCType rtcMode = PridaniaRTC.RTCType.AUDIO;

    public AudioManager audioManager = null;
    public Vibrator vibrator = null;

    /**
     * When true, displayFindContactAtFirst leaves the panel alone so a contact picked in the
     * dialog is not replaced by the first lookup match; digit entry and deletion set it back to
     * false.
     */
    private boolean mNoUpdate = false;

    /**
     * True only while findPhoneNumberInfo is running a lookup; taps on the match-count area are
     * ignored meanwhile so the dialog never opens with a stale list.
     */
    private boolean waitMCIDResponse = false;

    private RelativeLayout findAllWrap;
    private TextView findNumberTxt;
    private TextView findNameTxt;
    private LinearLayout findCntWrap;
    private TextView findCntTxt;

    /**
     * Matches from the most recent lookup, handed to FindContactDialogFragment when the count area
     * is tapped.
     */
    private ArrayList<McidInfo> mFindContactList;

    /**
     * Calling onResume here re-runs its button restore: if a call had started, both call buttons
     * are scaled back up.
     */
    private BroadcastReceiver broadcastReceiverForNetworkInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 데이터 네트워크 연결 불가 알림 수신 시 화면 상태 갱신
            onResume();
        }
    };

    private RelativeLayout videoCallButtonWrap;
    private RelativeLayout videoCallButton;
    private RelativeLayout addNewContact;

    private UserInfo mMyInfo;

    private ProgressDialog asyncDialog = null;

    private RelativeLayout selectContact;

    private Menu mMenu;

    /**
     * Factory that attaches an empty argument bundle.
     */
    public static DialFragment3 newInstance() {
        DialFragment3 fragment = new DialFragment3();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DialFragment3() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        LogHelper.d(TAG, "[onCreate]");

        setHasOptionsMenu(true);

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, as registerForActivityResult requires. Only RESULT_OK reloads the contact list
     * (passing true, with an empty callback), so a newly saved contact can be found by later
     * lookups.
     */
    ActivityResultLauncher<Intent> launcher_add_contact = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK)
                        return;

                    ManageAllContactInfo.getInstance(getContext()).getAllContactList(getContext(), true, new ManageAllContactInfo.ContactListRequestInterface() {
                        @Override
                        public void notifyContactList(ArrayList<ContactsInfo> contactsInfos) {

                        }
                    }, "DialFragment onActivityResult");

                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "[onCreateView]");

        mMyInfo = DBManager.getInstance(getContext()).selectUserInfo();

        try {
            // ToneGenerator can throw if the audio system refuses it; dtmfGenerator then stays
            // null and key presses simply play no tone.
            dtmfGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 50);
        } catch (Exception e) {
            LogHelper.e(TAG, "error dtmfGenerator init");
        }

        //networkInfo changed receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiverForNetworkInfo, new IntentFilter("kr.ne.pridania.service.action.CannotConnectDataNetwork"));

        mMainView = inflater.inflate(R.layout.fragment_dial3, container, false);

        // Flags are reset for every new view so a recreated view does not start with call buttons
        // blocked.
        isTouch = false;
        isSendCall = false;
        waitMCIDResponse = false;

        setComponent();
        setAnimation();
        setEvent();

        getMyAtalkBalanceInfo();
		
        return mMainView;
    }

    /**
     * Looks up every view once and starts the asynchronous loads (caller ID, product name,
     * speed-dial list) that fill parts of the screen later.
     */
    private void setComponent() {

        //dial
        button0 = mMainView.findViewById(R.id.button0);
        button1 = mMainView.findViewById(R.id.button1);
        button2 = mMainView.findViewById(R.id.button2);
        button3 = mMainView.findViewById(R.id.button3);
        button4 = mMainView.findViewById(R.id.button4);
        button5 = mMainView.findViewById(R.id.button5);
        button6 = mMainView.findViewById(R.id.button6);
        button7 = mMainView.findViewById(R.id.button7);
        button8 = mMainView.findViewById(R.id.button8);
        button9 = mMainView.findViewById(R.id.button9);
        sharpButton = mMainView.findViewById(R.id.sharpButton);
        asteriskButton = mMainView.findViewById(R.id.asteriskButton);
        callButton = mMainView.findViewById(R.id.callButton);
        transferNum = mMainView.findViewById(R.id.transferNum);
        delButton = mMainView.findViewById(R.id.delButton);

        TextView myNumber = mMainView.findViewById(R.id.myNumber);

        // Shows the user's SIP number straight away; getCIDNumberFromServer may replace it with
        // the caller ID when its response arrives.
        myNumber.setText(CommUtil.changePhoneNumberFormat(mMyInfo.user_sip_id));

        getCIDNumberFromServer();

        findAllWrap = mMainView.findViewById(R.id.findAllWrap);
        selectContact = mMainView.findViewById(R.id.selectContact);
        findNameTxt = mMainView.findViewById(R.id.findName);
        findNumberTxt = mMainView.findViewById(R.id.findNumber);
        findCntWrap = mMainView.findViewById(R.id.findCntWrap);
        findCntTxt = mMainView.findViewById(R.id.findCntTxt);
        addNewContact = mMainView.findViewById(R.id.addNewContact);
        firstName = mMainView.findViewById(R.id.firstName);

        chatPhotoAvatar = mMainView.findViewById(R.id.chatPhotoAvatar);

        videoCallButtonWrap = mMainView.findViewById(R.id.videoCallButtonWrap);
        // The video button shows when either feature check passes, but under
        // AudioFirstCallFragment it is always hidden because that path only returns a number.
        // INVISIBLE rather than GONE keeps the button row's layout fixed.
        if (MainMenu2.isSupportWebRtcVideoCall(getContext()) || FunctionMenu.isSupportVideoCall(getContext())) {
            videoCallButtonWrap.setVisibility(View.VISIBLE);
        } else {
            videoCallButtonWrap.setVisibility(View.INVISIBLE);
        }
        if (AudioFirstCallFragment.class.isInstance(getParentFragment())) {
            videoCallButtonWrap.setVisibility(View.INVISIBLE);
        }

        videoCallButton = mMainView.findViewById(R.id.videoCallButton);

        getMyAtalkServiceName();

        // The speed-dial list is requested when the view is built; checkSpeedDialAction later
        // reads entries through the same helper.
        SpeedDialHelper.getInstance().requestGetSpeedDialList(getActivity());

        speedWrap = mMainView.findViewById(R.id.speedWrap);
        speedTxt = mMainView.findViewById(R.id.speedTxt);
    }


    /**
     * 브릿지 사용자이면 브릿지 서비스 표시, 아니면 조회된 상품명을 표시한다.
     */
    private void showAtalkServiceName() {
        TextView bridgeMode = mMainView.findViewById(R.id.bridgeMode);
        if (SharedPreferenceManager.getBridgeUser(getContext()) == true) {
            bridgeMode.setVisibility(View.VISIBLE);
            bridgeMode.setText(R.string.login_bridge_service);
            bridgeMode.setVisibility(View.VISIBLE);
        } else {
            if (!TextUtils.isEmpty(product_name)) {
                bridgeMode.setText(product_name);
                bridgeMode.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LogHelper.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.dial_menu, menu);
        mMenu = menu;

        MenuItem search_item = menu.findItem(R.id.menu_search);
        if (MainMenu2.isSupportContact(getContext()) == true) {
            search_item.setVisible(true);
        } else {
            search_item.setVisible(false);
        }

        MenuItem setVmsOnItem = menu.findItem(R.id.menu_set_vms_on);
        setVmsOnItem.setVisible(false);

        MenuItem setVmsOffItem = menu.findItem(R.id.menu_set_vms_off);
        setVmsOffItem.setVisible(false);

        MenuItem speedDialItem = menu.findItem(R.id.menu_speed_dial);
        speedDialItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).changeMainMenu(R.string.action_mainmenu_contact);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_set_vms_on) {
            //착신 전환 등록
            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.settings_call_change_forward_all)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FORWARD_ALL = 2;
                            requestCallForward();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null).show();
            return true;
        } else if (item.getItemId() == R.id.menu_set_vms_off) {
            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage("착신 전환을 해제 하시겠습니까?")
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FORWARD_ALL = 0;
                            requestCallForward();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null).show();
            return true;
        } else if (item.getItemId() == R.id.menu_speed_dial) {
            Intent speedIntent = new Intent(getActivity(), SpeedDialSettingActivity.class);
            startActivity(speedIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opaque colour passed to ContactUtil.setColorSpan to highlight the typed digits inside a
     * matched number.
     */
    public static final int HIGHTLIGHT_CONTACT_COLOR = 0xFFFF6A11;

    /**
     * Long press on a digit key: the key's label is appended to the typed number and tried as a
     * speed-dial index, e.g. typed "1" plus long-pressed "2" tries index 12. Returning true
     * consumes the press so the normal click does not also add the digit.
     */
    View.OnLongClickListener dialButtonLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String number = "";
            if (v instanceof Button) {
                number = ((Button) v).getText().toString();
                return checkSpeedDialAction(number);
            }
            return false;
        }
    };

    /**
     * Configures durations and listeners once; the same animation objects are reused for every
     * call attempt.
     */
    private void setAnimation() {

        fadeInDel.setDuration(300);
        fadeOutDel.setDuration(300);

        scaleUpAnimCallButton.setDuration(500);
        // Growth waits 350 ms and then runs 500 ms; fillAfter keeps the button at full size
        // afterwards.
        scaleUpAnimCallButton.setStartOffset(350);
        scaleUpAnimCallButton.setFillAfter(true);
        scaleUpAnimCallButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //애니메이션 동작 완료 전까지는 Disable 상태 유지
                setCallButtonEnable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setCallButtonEnable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The shrink runs 350 ms, and fillAfter keeps the button hidden until the growth animation
        // replays.
        scaleDownAnimCallButton.setDuration(350);
        scaleDownAnimCallButton.setFillAfter(true);
        scaleDownAnimCallButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isSendCall = true;
                LogHelper.d(TAG, "onAnimationStart isSendCall = " + isSendCall);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing isTouch here re-arms the call buttons for the next attempt whatever the
                // dial result.
                isTouch = false;
                setCallButtonEnable(true);

                // The number is re-read at animation end, so it is the field's content 350 ms
                // after the press, stripped to dialable characters.
                String oppNumber = CommUtil.removeExtraStringInPhoneNumber(transferNum.getText().toString());
                LogHelper.d(TAG, "onAnimationEnd send call oppNumber = " + oppNumber);
                // Under AudioFirstCallFragment the number goes to the parent and nothing is
                // dialled here.
                if (AudioFirstCallFragment.class.isInstance(getParentFragment()) == true) {
                    ((AudioFirstCallFragment) getParentFragment()).notifySelectDialNumber(oppNumber);
                } else {
                    // If the service refuses to start the call, the button of the current mode is
                    // grown back so the user can retry; on success the input and contact panel are
                    // cleared.
                    if (!VOIPService.startActionIDialCall(mContext, oppNumber, rtcMode)) {
                        if (rtcMode == PridaniaRTC.RTCType.AUDIO) {
                            callButton.startAnimation(scaleUpAnimCallButton);
                        } else {
                            videoCallButton.startAnimation(scaleUpAnimCallButton);
                        }
                    } else {
                        transferNum.setText("");
                        hideAllContactInfoLayout();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Attaches every listener; all twelve keys share one click listener, and only the ten digit
     * keys get the speed-dial long press.
     */
    private void setEvent() {

        //입력번호 일치하는 주소록 정보 보여줌.
        button0.setOnClickListener(dialMainDTMFButtonOnClickListener);
        button1.setOnClickListener(dialMainDTMFButtonOnClickListener);
        button2.setOnClickListener(dialMainDTMFButtonOnClickListener);
        button3.setOnClickListener(dialMainDTMFButtonOnClickListener);
        button4.setOnClickListener(dialMainDTMFButtonOnClickListener);
        button5.setOnClickListener(dialMainDTMFButtonOnClickListener);
        button6.setOnClickListener(dialMainDTMFButtonOnClickListener);
        button7.setOnClickListener(dialMainDTMFButtonOnClickListener);
        button8.setOnClickListener(dialMainDTMFButtonOnClickListener);
        button9.setOnClickListener(dialMainDTMFButtonOnClickListener);
        sharpButton.setOnClickListener(dialMainDTMFButtonOnClickListener);
        asteriskButton.setOnClickListener(dialMainDTMFButtonOnClickListener);

        button0.setOnLongClickListener(dialButtonLongClickListener);
        button1.setOnLongClickListener(dialButtonLongClickListener);
        button2.setOnLongClickListener(dialButtonLongClickListener);
        button3.setOnLongClickListener(dialButtonLongClickListener);
        button4.setOnLongClickListener(dialButtonLongClickListener);
        button5.setOnLongClickListener(dialButtonLongClickListener);
        button6.setOnLongClickListener(dialButtonLongClickListener);
        button7.setOnLongClickListener(dialButtonLongClickListener);
        button8.setOnLongClickListener(dialButtonLongClickListener);
        button9.setOnLongClickListener(dialButtonLongClickListener);

        // Deletes one character, then also a trailing '-' so a separator never needs its own
        // press: "010-1" becomes "010-" and then "010". The rest is reformatted afterwards.
        delButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (transferNum.getText().length() > 0) {
                    if (transferNum.getText().length() > 0) {
                        transferNum.setText(transferNum.getText().subSequence(0, transferNum.getText().length() - 1));
                    }
                    //전화번호가 00-00 이런식으로 되어 있을때 마이너스 부분에서 다시 지워질수 있도록
                    if (transferNum.getText().length() > 0) {
                        if (transferNum.getText().charAt(transferNum.getText().length() - 1) == '-') {
                            transferNum.setText(transferNum.getText().subSequence(0, transferNum.getText().length() - 1));
                        }
                    }
                }

                setDialFontSize();

                // An empty field hides the contact panel; otherwise the lookup reruns with
                // mNoUpdate cleared so the panel follows the shorter number.
                if (transferNum.length() == 0) {
                    hideAllContactInfoLayout();
                }

                if (transferNum.length() > 0) {
                    mNoUpdate = false;
                    findPhoneNumberInfo();
                }

                String number = CommUtil.changePhoneNumberFormat(transferNum.getText().toString());
                transferNum.setText(number);

                LogHelper.d(TAG, "delButton = " + number);

            }
        });

        // Long press clears the whole number and the contact panel.
        delButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                transferNum.setText("");
                setDialFontSize(true);
                mNoUpdate = false;
                hideAllContactInfoLayout();
                return false;
            }
        });

        // Audio and video buttons share one listener, which tells them apart by view id.
        callButton.setOnClickListener(callSendBtnClickListener);

        // Opens manual contact entry pre-filled with the typed number, then clears the field; the
        // launcher reloads contacts if the entry is saved.
        addNewContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = transferNum.getText().toString();
                addNewContactInsert(phoneNumber);
                hideAllContactInfoLayout();

                transferNum.setText("");
            }
        });

        // Opens the list of all matches unless a lookup is still running.
        findCntWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (waitMCIDResponse == true) {
                    LogHelper.d(TAG, "waitMCIDResponse true.. ");
                    return;
                }

                showContactDialogFragment();
            }
        });

        // Copies the matched contact's number into the field in formatted form and reruns the
        // lookup for it.
        selectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String findNumber = CommUtil.changePhoneNumberFormat(findNumberTxt.getText().toString());
                transferNum.setText(findNumber);
                findPhoneNumberInfo();
            }
        });

        videoCallButton.setOnClickListener(callSendBtnClickListener);

        // Pastes the clipboard as a number, keeping only dialable characters; returns true
        // (consumed) only when something was pasted, so an empty clipboard leaves the press
        // unhandled.
        transferNum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String phoneNumber = CommUtil.getTextFromClipboard(getContext());
                phoneNumber = CommUtil.removeExtraStringInPhoneNumber(phoneNumber);
                if (phoneNumber.isEmpty() == false) {
                    transferNum.setText(CommUtil.changePhoneNumberFormat(phoneNumber));
                    setDialFontSize();
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * Confirms, then dials the user's voicemail code as an audio call; an empty or null code shows
     * an error toast instead. The badge reset is requested before dialling.
     */
    View.OnClickListener vmsSendBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.vms_connect_server)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String num = mMyInfo.vms_cd;
                            if (num == null || num.isEmpty() == true) {
                                Toast.makeText(getContext(), R.string.vms_error_number, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            requestResetVMSBadgeCnt();
                            VOIPService.startActionIDialCall(mContext, num, PridaniaRTC.RTCType.AUDIO);
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    };

    /**
     * Skips the notification cancel and server reset when the stored unread voicemail count is
     * already zero.
     */
    private void requestResetVMSBadgeCnt() {
        if (SharedPreferenceManager.getUnreadVMSCntPreference(getActivity()) == 0) {
            return;
        }
        MessageNoticeService.pushVMSNotifyCancel(getContext());
        RequestUtils.resetVmsFaxBadgeCnt(getContext(), 1);
    }

    /**
     * Starts the fade before hiding, and disables the key so an invisible delete key cannot be
     * tapped.
     */
    private void hideDelButton() {
        delButton.startAnimation(fadeOutDel);
        delButton.setVisibility(View.INVISIBLE);
        delButton.setEnabled(false);
    }

    private void showDelButton() {
        delButton.startAnimation(fadeInDel);
        delButton.setVisibility(View.VISIBLE);
        delButton.setEnabled(true);
    }

    /**
     * With an empty field the press recalls the last dialled number from preferences without
     * calling. Offline shows a toast, numbers starting with "*8" are ignored, and isTouch blocks
     * repeat presses. Audio starts the shrink (which dials at its end) and saves the number; video
     * asks for camera permission, then checks the number with the server first.
     */
    View.OnClickListener callSendBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogHelper.d(TAG, "callSendBtnClickListener");

            final String oppNumber = CommUtil.removeExtraStringInPhoneNumber(transferNum.getText().toString());

            if ("".equals(oppNumber)) {
                // Stored under PREF_SAVE_BEFORE_PHONE_NUMBER whenever an audio, video or
                // speed-dial call is started.
                String beforeNumber = getAppPreferences().getString(PREF_SAVE_BEFORE_PHONE_NUMBER, "");
                if (beforeNumber.equals("") == false) {
                    transferNum.setText(CommUtil.changePhoneNumberFormat(beforeNumber));
                    setDialFontSize();
                    findPhoneNumberInfo();
                }
                return;
            } else if (CommUtil.isOnline(getContext()) == false) {
                Toast.makeText(getContext(), R.string.call_no_network_connect, Toast.LENGTH_SHORT).show();
                return;
            }

            if (oppNumber.startsWith("*8")) {
                return;
            }

            if (isTouch == false) {
                isTouch = true;
                // Buttons are disabled before any asynchronous step so the permission prompt or
                // server check cannot be started twice.
                setCallButtonEnable(false);
                if (v.getId() == R.id.callButton) {
                    rtcMode = PridaniaRTC.RTCType.AUDIO;
                    callButton.startAnimation(scaleDownAnimCallButton);
                    getAppPreferences().edit().putString(PREF_SAVE_BEFORE_PHONE_NUMBER, oppNumber).apply();
                } else if (v.getId() == R.id.videoCallButton) {
                    CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            rtcMode = PridaniaRTC.RTCType.VIDEO;
                            checkVideoCallSendAvailable();
                            getAppPreferences().edit().putString(PREF_SAVE_BEFORE_PHONE_NUMBER, oppNumber).apply();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                            isTouch = false;
                            setCallButtonEnable(true);
                        }
                    }, getString(R.string.permission_camera), Manifest.permission.CAMERA);
                }
            } else {
                LogHelper.d(TAG, "callSendBtnClickListener already click.. isTouch == true");
            }
        }
    };

    /**
     * Always switches both call buttons together, since only one call attempt may run at a time.
     */
    private void setCallButtonEnable(boolean b) {
        callButton.setEnabled(b);
        callButton.setClickable(b);
        videoCallButton.setEnabled(b);
        videoCallButton.setClickable(b);
    }

    /**
     * Asks the server whether the typed number can take a video call. If it can, the video button
     * shrinks and the call is placed as video when the shrink ends. If not, a dialog offers an
     * audio call instead; its confirm switches rtcMode to AUDIO and shrinks the audio button,
     * while cancel or back releases the press lock.
     */
    private void checkVideoCallSendAvailable() {
        //전화걸 대상 번호에 대체호 가능한 단말인지 확인 한다.
        String phoneNumber = CommUtil.removeExtraStringInPhoneNumber(transferNum.getText().toString().trim());
        LogHelper.d(TAG, "checkVideoCallSendAvailable = " + phoneNumber);
        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("num", phoneNumber);
        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        AsyncCallSeverRequest asyncCallSeverRequest = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_CHECK_VIDEO_CALL_AVAILABLE, param);
        asyncCallSeverRequest.setCheckVideoCallSendAvailableCallBack(new AsyncCallSeverRequest.CheckVideoCallSendAvailableInterface() {
            @Override
            public void notifyVideoCallAvailable(boolean result) {
                LogHelper.d(TAG, "notifyVideoCallAvailable = " + result);
                if (result == true) {
                    videoCallButton.startAnimation(scaleDownAnimCallButton);
                } else {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.call_video_call_do_not_support_number)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    rtcMode = PridaniaRTC.RTCType.AUDIO;
                                    //음성 발신
                                    callButton.startAnimation(scaleDownAnimCallButton);
                                }
                            }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogHelper.d(TAG, "notifyVideoCallAvailable onCancel");
                            isTouch = false;
                            setCallButtonEnable(true);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            LogHelper.d(TAG, "notifyVideoCallAvailable onCancel");
                            isTouch = false;
                            setCallButtonEnable(true);
                        }
                    }).show();
                }
            }
        });
        asyncCallSeverRequest.execute();
    }

    /**
     * Shows all matches for the stripped number in a dialog owned by this fragment's child
     * fragment manager.
     */
    private void showContactDialogFragment() {
        String phoneNumber = transferNum.getText().toString();
        phoneNumber = CommUtil.removeExtraStringInPhoneNumber(phoneNumber);
        FindContactDialogFragment dialogFragment = FindContactDialogFragment.newInstance(mFindContactList, phoneNumber);
        dialogFragment.show(this.getChildFragmentManager(), "dialogFragment");
    }

    @Override
    public void onResume() {
        super.onResume();

        LogHelper.d(TAG, "onResume isSendCall = " + isSendCall);

        if (isSendCall == true) {
            isSendCall = false;
            callButton.startAnimation(scaleUpAnimCallButton);
            videoCallButton.startAnimation(scaleUpAnimCallButton);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LogHelper.d(TAG, "onDestroyView");

        if (dtmfGenerator != null) {
            dtmfGenerator.stopTone();
            dtmfGenerator.release();
        }

        //networkInfo changed receiver
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiverForNetworkInfo);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * Builds a contact holding the stripped number as its only mobile number and opens the
     * manual-entry screen with mode 0; the result goes to launcher_add_contact.
     */
    public void addNewContactInsert(String phoneNumber) {
        phoneNumber = CommUtil.removeExtraStringInPhoneNumber(phoneNumber);
        ContactsInfo info = new ContactsInfo();
        ContactsNumInfo numInfo = new ContactsNumInfo();
        numInfo.nums = phoneNumber;
        numInfo.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        info.number_mobile.add(numInfo);
        Intent i = new Intent(getContext(), ContactInputManualActivity.class);
        i.putExtra("mode", 0);
        i.putExtra("ContactsInfo", info);

        launcher_add_contact.launch(i);
    }

    /**
     * Result of picking a contact for an empty speed-dial slot: only the first selected contact is
     * used, together with the index stored in mSpeedDialIdx before launch. A non-OK result changes
     * nothing.
     */
    ActivityResultLauncher<Intent> launcher_select_contact_speed_dial = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() != Activity.RESULT_OK)
                        return;

                    Intent intent = result.getData();

                    ArrayList<ContactsInfo> selectedList = intent.getParcelableArrayListExtra("selectedList");

                    if (selectedList.size() > 0) {
                        ContactsInfo sum_contactsInfo = selectedList.get(0);
                        resultSelectContactInfoForSpeedDial(sum_contactsInfo, mSpeedDialIdx);
                    }
                }
            });

    /**
     * Speed-dial index waiting for a contact pick; it is set just before launch because the
     * launcher callback cannot carry it.
     */
    private String mSpeedDialIdx;

    /**
     * Gathers the contact's numbers in a fixed order (mobile, work, home, fax, other) with a
     * matching label list. A contact with exactly one number saves it directly; otherwise a
     * single-choice dialog opens with the first entry preselected, and the chosen position indexes
     * the same menuList.
     */
    private void resultSelectContactInfoForSpeedDial(final ContactsInfo contactsInfo, final String speedDialIdx) {

        ArrayList<String> menuList = new ArrayList<String>();
        ArrayList<String> menuNoteList = new ArrayList<String>();


        for (ContactsNumInfo numInfo : contactsInfo.number_mobile) {
            menuList.add(numInfo.nums);
            menuNoteList.add(getString(R.string.contact_represent_mobile_number));
        }
        for (ContactsNumInfo numInfo : contactsInfo.number_work) {
            menuList.add(numInfo.nums);
            menuNoteList.add(getString(R.string.contact_represent_work_number));
        }
        for (ContactsNumInfo numInfo : contactsInfo.number_home) {
            menuList.add(numInfo.nums);
            menuNoteList.add(getString(R.string.contact_represent_home_number));
        }
        for (ContactsNumInfo numInfo : contactsInfo.number_fax) {
            menuList.add(numInfo.nums);
            menuNoteList.add(getString(R.string.contact_fax_number));
        }
        for (ContactsNumInfo numInfo : contactsInfo.number_other) {
            menuList.add(numInfo.nums);
            menuNoteList.add(getString(R.string.contact_represent_etc_number));
        }

        if (menuList.size() == 1) {
            LogHelper.d(TAG, "resultSelectContactInfoForSpeedDial 1 speed dial idx[" + speedDialIdx + "], number[" + menuList.get(0) + "]");
            saveSpeedDialNumber(speedDialIdx, menuList.get(0));
        } else {
            SingleChoiceDialog.SelectSingleChoiceInterface selectSingleChoiceInterface = new SingleChoiceDialog.SelectSingleChoiceInterface() {
                @Override
                public void notifySelectedMenu(int Select) {

                    LogHelper.d(TAG, "resultSelectContactInfoForSpeedDial 2 speed dial idx[" + speedDialIdx + "], number[" + menuList.get(Select) + "]");

                    saveSpeedDialNumber(speedDialIdx, menuList.get(Select));
                }
            };

            SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(getActivity(), contactsInfo.username, menuList, 0, null, menuNoteList);
            singleChoiceDialog.setResultCallback(selectSingleChoiceInterface);
            singleChoiceDialog.showDlg();
        }

    }

    /**
     * On success shows a confirmation and re-requests the speed-dial list so the new entry is
     * found on the next long press; on failure shows the helper's error text.
     */
    private void saveSpeedDialNumber(String speedDialIdx, String number) {
        SpeedDialHelper.getInstance().requestSaveSpeedDialNumber(getActivity(), speedDialIdx, number).done(new DoneCallback<String>() {
            @Override
            public void onDone(String s) {
                Toast.makeText(getContext(), R.string.speed_dial_set_dial, Toast.LENGTH_LONG).show();
                SpeedDialHelper.getInstance().requestGetSpeedDialList(getContext());
            }
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String errorMsg) {
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the candidate index from the typed text plus the long-pressed digit and accepts only
     * 1 to 99 with no leading zero: "" + "7" gives "7" (accepted), "4" + "2" gives "42"
     * (accepted), "0" + "5" or "12" + "3" is rejected. A stored number is dialled at once as audio
     * and saved as the last number; otherwise the user is offered to assign a contact. The return
     * value tells the long-press listener whether to consume the press, and any exception yields
     * false.
     */
    private boolean checkSpeedDialAction(String digit) {
        String number = transferNum.getText().toString().trim() + digit;
        LogHelper.d(TAG, "checkSpeedDialAction : " + number);
        boolean hasNumberHangul = false;
        try {
            String regexPatternStr = "^[1-9][0-9]?$"; //숫자 1~99 만 허용
            Pattern regexPattern = Pattern.compile(regexPatternStr);
            Matcher reg = regexPattern.matcher(number);
            if (reg.matches()) {
                String setNumber = SpeedDialHelper.getInstance().getSpeedDialNumberByIdx(number);
                if (setNumber != null) {
                    VOIPService.startActionIDialCall(mContext, setNumber, PridaniaRTC.RTCType.AUDIO);

                    getAppPreferences().edit().putString(PREF_SAVE_BEFORE_PHONE_NUMBER, setNumber).apply();
                    transferNum.setText(setNumber);
                } else {
                    //등록된 번호가 없으면 주소록 추가
                    showAddSpeedDialNumberPopup(number);
                    transferNum.setText(number);
                }
                hasNumberHangul = true;
            }
        } catch (Exception e) {

        }

        return hasNumberHangul;
    }

    /**
     * Remembers the index in mSpeedDialIdx only when the user confirms, then opens contact choice
     * in mode 2.
     */
    private void showAddSpeedDialNumberPopup(final String speedDialIdx) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.speed_dial_select_contact)
                .setMessage(R.string.speed_dial_no_dial_u_set)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSpeedDialIdx = speedDialIdx;
                        Intent intent = new Intent(getActivity(), ContactChoiceTempActivity.class);
                        intent.putExtra("contactMode",2);
                        launcher_select_contact_speed_dial.launch(intent);
                    }
                }).setNegativeButton(R.string.common_cancel, null).show();
    }

    /**
     * Compared against the raw typed digits after every key press; an exact match inside
     * MainActivity switches on the banner test mode.
     */
    private void checkHiddenProcess(String number) {
        if (TextUtils.equals(number, "*#226637*#") == true) {
            //배너 테스트 모드 설정
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).setBannerTest();
                Toast.makeText(getActivity(), "설정됨", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 다이얼 키별 DTMF 톤 재생용
     */
    private ToneGenerator dtmfGenerator;
    /**
     * Shared by all twelve keys: it re-enables call buttons, appends the key's symbol to the
     * stripped number, reformats the field, plays a 100 ms tone, reruns the contact lookup and
     * checks for the hidden code.
     */
    View.OnClickListener dialMainDTMFButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            isTouch = false;
            setCallButtonEnable(true);

            String number = CommUtil.removeExtraStringInPhoneNumber(transferNum.getText().toString());

            // Defaults for a view id not listed below; in that case asterisksymbol stays null and
            // string concatenation would append "null".
            int buttonNumber = ToneGenerator.TONE_DTMF_0;
            String asterisksymbol = null;

            if (v.getId() == R.id.button0) {
                asterisksymbol = "0";
                buttonNumber = ToneGenerator.TONE_DTMF_0;

            } else if (v.getId() == R.id.button1) {
                asterisksymbol = "1";
                buttonNumber = ToneGenerator.TONE_DTMF_1;

            } else if (v.getId() == R.id.button2) {
                asterisksymbol = "2";
                buttonNumber = ToneGenerator.TONE_DTMF_2;

            } else if (v.getId() == R.id.button3) {
                asterisksymbol = "3";
                buttonNumber = ToneGenerator.TONE_DTMF_3;

            } else if (v.getId() == R.id.button4) {
                asterisksymbol = "4";
                buttonNumber = ToneGenerator.TONE_DTMF_4;

            } else if (v.getId() == R.id.button5) {
                asterisksymbol = "5";
                buttonNumber = ToneGenerator.TONE_DTMF_5;

            } else if (v.getId() == R.id.button6) {
                asterisksymbol = "6";
                buttonNumber = ToneGenerator.TONE_DTMF_6;

            } else if (v.getId() == R.id.button7) {
                asterisksymbol = "7";
                buttonNumber = ToneGenerator.TONE_DTMF_7;

            } else if (v.getId() == R.id.button8) {
                asterisksymbol = "8";
                buttonNumber = ToneGenerator.TONE_DTMF_8;

            } else if (v.getId() == R.id.button9) {
                asterisksymbol = "9";
                buttonNumber = ToneGenerator.TONE_DTMF_9;

            } else if (v.getId() == R.id.sharpButton) {
                asterisksymbol = "#";
                buttonNumber = ToneGenerator.TONE_DTMF_3;

            } else if (v.getId() == R.id.asteriskButton) {
                asterisksymbol = "*";
                buttonNumber = ToneGenerator.TONE_DTMF_1;

            }

            number += asterisksymbol;

            LogHelper.d(TAG, "dialMainDTMFButtonOnClickListener (1) = " + number);

            transferNum.setText(CommUtil.changePhoneNumberFormat(number));
            setDialFontSize();

            // 일반 벨소리 모드에서만 키 톤 재생
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                try {
                    if (MainActivity.class.isInstance(getActivity()) && dtmfGenerator != null) {
                        dtmfGenerator.startTone(buttonNumber, 100);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error startTone " + e.getMessage());
                }
            }

            mNoUpdate = false;
            findPhoneNumberInfo();

            // Receives the unformatted string, so the comparison is not affected by the separators
            // the field shows.
            checkHiddenProcess(number);
        }
    };

    private LinearLayout speedWrap;
    private TextView speedTxt;

    /**
     * Delay in milliseconds between network-speed probes.
     */
    public static final int CHEC_REPEAT_TIME = 5 * 1000;
    public Handler handler = new Handler();
    /**
     * Each run sends one probe; a successful response schedules the next run through
     * chceckRepeatNetworkSpeed.
     */
    Runnable checkSpeedRunnable = new Runnable() {
        @Override
        public void run() {
            requestCheckNetworkSpeed();
        }
    };

    /**
     * post runs the first probe as soon as the handler's queue allows; stopCheckNetworkSpeed
     * removes any pending run.
     */
    private void startCheckNetworkSpeed() {
        handler.post(checkSpeedRunnable);
    }

    private void stopCheckNetworkSpeed() {
        handler.removeCallbacks(checkSpeedRunnable);
    }

    private void chceckRepeatNetworkSpeed() {
        handler.postDelayed(checkSpeedRunnable, CHEC_REPEAT_TIME);
    }

    /**
     * Timestamps in milliseconds shared between a probe's send and its response; only one probe is
     * meant to be in flight at a time.
     */
    long startTime = 0;
    long endTime = 0;

    /**
     * Times one HTTP round trip: the shared Volley cache is cleared before and after so the
     * response is not served from cache. A response containing "ipv4" shows the elapsed time, e.g.
     * start 1000 and end 1180 give "Speed 180 ms"; any other body shows "Speed unKnown". An error
     * returns without rescheduling, which ends the loop.
     */
    private void requestCheckNetworkSpeed() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ipv6", "127.0.0.1");

        //캐쉬 사용하지 않음.
        PridaniaRTCApplication.getInstance().getRequestQueue().getCache().clear();

        startTime = System.currentTimeMillis();

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONVERT_IP4_IP6, params);
        request.setRequestTimeOut(5 * 1000);
        request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyErrorResult() {
                return;
            }

            @Override
            public void notifyResult(final String response) {

                // A response arriving after the fragment is detached is dropped before touching
                // views or getActivity().
                if (!isAdded()) return;

                speedWrap.setVisibility(View.VISIBLE);

                endTime = System.currentTimeMillis();

                LogHelper.d(TAG, "response " + response + ", checkTime = " + (endTime - startTime));

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String results = "Speed unKnown";

                        if (response.contains("ipv4")) {
                            results = "Speed " + (endTime - startTime) + " ms";
                        }

                        speedTxt.setText(results);
                    }
                });

                //캐쉬 사용하지 않음.
                PridaniaRTCApplication.getInstance().getRequestQueue().getCache().clear();

                chceckRepeatNetworkSpeed();
            }
        });
    }

    /**
     * Key for the last number a call was started to; the empty-field call press reads it back.
     */
    private static final String PREF_SAVE_BEFORE_PHONE_NUMBER = "pref_save_before_phone_number";
    private SharedPreferences getAppPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Fewer than two characters, or exactly "01" or "010", hide the panel without a lookup because
     * such prefixes match too broadly. The check runs on the formatted text; the lookup then uses
     * only digits and '+'. No matches show the add-contact button; otherwise the panel shows the
     * count and the first match.
     */
    private synchronized void findPhoneNumberInfo() {
        String number = transferNum.getText().toString();

        LogHelper.d(TAG, "findPhoneNumberInfo = " + number);

        if (number.length() < 2) {
            hideAllContactInfoLayout();
            return;
        } else if ("01".equalsIgnoreCase(number) == true || "010".equalsIgnoreCase(number) == true) {
            hideAllContactInfoLayout();
            return;
        }

        waitMCIDResponse = true;

        //webrtc 에서는 번호 찾을때 숫자와 + 외에는 모두 제거 해야 함.
        number = CommUtil.removeExtraStringInPhoneNumber(number);

        ArrayList<McidInfo> findList = ManageAllContactInfo.getInstance(getContext()).getMcidList(getContext(), number);
        if (findList == null || findList.size() == 0) {
            showAddContactLayout();
            waitMCIDResponse = false;
            return;
        }

        // A field emptied in the meantime hides the panel rather than showing matches for nothing.
        if (transferNum.length() == 0) {
            hideAllContactInfoLayout();
            return;
        }

        findAllWrap.setVisibility(View.VISIBLE);
        addNewContact.setVisibility(View.INVISIBLE);

        mFindContactList = findList;
        findCntTxt.setText(findList.size() + "");

        displayFindContactAtFirst(findList.get(0));

        waitMCIDResponse = false;
    }

    /**
     * Hides the avatar for a null or empty URL or a failed load and shows it when the image is
     * ready; thumbnail(0.1f) first shows a one-tenth-size version. The listeners return false so
     * Glide still applies the result to the view itself.
     */
    private void displayAvatarImage(final ImageView chatPhotoAvatar, String avatar_url) {
        if (avatar_url == null || avatar_url.isEmpty()) {
            chatPhotoAvatar.setVisibility(View.GONE);
        } else {
            avatar_url = ChatUtils.convertThumbFullPath(avatar_url);

            Glide.with(getContext()).load(avatar_url)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            chatPhotoAvatar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            chatPhotoAvatar.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .thumbnail(0.1f)
                    .dontAnimate().into(chatPhotoAvatar);
        }
    }

    private TextView firstName;

    /**
     * Highlights the typed digits inside the contact's primary number, then shows the name, with
     * the grade appended unless it is empty or the literal text "null" ("name" + "grade" gives
     * "namegrade"). With no name the number itself is shown. The initial comes from the displayed
     * text, which is non-empty here, so substring(0,1) has a character to take.
     */
    private synchronized void  displayFindContactAtFirst(final McidInfo info) {
        if (mNoUpdate) {
            return;
        }

        displayAvatarImage(chatPhotoAvatar, info.avatar_url);

        String keyword = CommUtil.removeExtraStringInPhoneNumber(transferNum.getText().toString());
        String find_number = info.primary_number;
        if (find_number != null && find_number.isEmpty() == false) {
            //검색된 번호 색상 처리
            ContactUtil.setColorSpan(findNumberTxt, keyword, find_number, HIGHTLIGHT_CONTACT_COLOR);
            String find_name;
            if (info.grade != null && info.grade.isEmpty() == false && info.grade.equalsIgnoreCase("null") == false) {
                find_name = info.username + info.grade;
            } else {
                find_name = info.username;
            }
            if (TextUtils.isEmpty(find_name) == false) {
                find_number = find_name;
            }
            findNameTxt.setText(find_number);

            firstName.setText(find_number.substring(0,1));
        } else{
            LogHelper.d(TAG, "findNumber is null");
        }

    }

    /**
     * Applies a contact chosen outside this screen: fills the field, name, highlighted number and
     * avatar. Setting mNoUpdate before findPhoneNumberInfo lets the lookup refresh the count and
     * panel visibility while displayFindContactAtFirst keeps this chosen contact.
     */
    public void setSelectedDialogItem(String username, String phoneNumber, String grade, String avatar_url) {
        LogHelper.d(TAG, "setSelectedDialogItem = " + phoneNumber);

        transferNum.setText(CommUtil.changePhoneNumberFormat(phoneNumber));

        if (!username.isEmpty()) {
            if (grade != null && grade.isEmpty() == false && grade.equalsIgnoreCase("null") == false) {
                username += grade;
            }
        } else {
            // Without a name the phone number doubles as the name, so the initial is its first
            // character.
            username = phoneNumber;
        }
        findNameTxt.setText(username);

        firstName.setText(username.substring(0,1));

        ContactUtil.setColorSpan(findNumberTxt, phoneNumber, phoneNumber, HIGHTLIGHT_CONTACT_COLOR);
        displayAvatarImage(chatPhotoAvatar, avatar_url);

        mNoUpdate = true;
        findPhoneNumberInfo();
    }

    /**
     * Hides both the match panel and the add-contact button, e.g. when the field is cleared or a
     * call starts.
     */
    private void hideAllContactInfoLayout() {
        findAllWrap.setVisibility(View.INVISIBLE);
        addNewContact.setVisibility(View.INVISIBLE);
    }

    private void showAddContactLayout() {
        findAllWrap.setVisibility(View.INVISIBLE);
        addNewContact.setVisibility(View.VISIBLE);
    }

    /**
     * Static, so a product name fetched by one instance is still shown by a later instance of this
     * fragment.
     */
    private static String product_name;

    /**
     * 전화 걸기 화면에서 뒤로가기를 눌렀을때 호출 된다.
     */
    public void pressBackkey() {
        if (AudioFirstCallFragment.class.isInstance(getParentFragment())) {
            ((AudioFirstCallFragment) getParentFragment()).notifySelectDialNumber(null);
        }
    }

    /**
     * Requests the user's own organisation record (the user id is sent as both myid and userid)
     * and shows its extension as the user's number; a null record or null extension leaves the
     * display unchanged.
     */
    public void getMyInfoFromServer() {
        String userId = mMyInfo.user_id;
        String dgCD = SharedPreferenceManager.getMyCompany(getContext());

        LogHelper.d(TAG, "getMyInfoFromServer " + userId + ", " + dgCD);

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("company", dgCD);
        param.put("myid", userId);
        param.put("userid", userId);
        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncOrganizationSeverRequest asyncOrganizationSeverRequest = new AsyncOrganizationSeverRequest(AsyncOrganizationSeverRequest.REQUEST_GET_USER_INFO, param);
        asyncOrganizationSeverRequest.setUserInfoInterface(new AsyncOrganizationSeverRequest.UserInfoInterface() {
            @Override
            public void notifyUserInfo(OrgUserInfo orgUserInfo) {

                if (orgUserInfo == null || orgUserInfo.ext == null)
                    return;
                LogHelper.d(TAG, "getMyInfoFromServer notifyUserInfo mMyInfo.ext : " + orgUserInfo.ext);
                TextView myNumber = mMainView.findViewById(R.id.myNumber);
                myNumber.setText(CommUtil.changePhoneNumberFormat(orgUserInfo.ext));
            }
        });
        asyncOrganizationSeverRequest.execute();

    }

    /**
     * 본인 전화번호 확인
     */
    private void getCIDNumberFromServer() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", mMyInfo.user_id);
            jsonObject.put("svcno", mMyInfo.user_sip_id);
        } catch (Exception e) {

        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CID_NUMBER, jsonObject);
        request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyErrorResult() {
                return;
            }

            @Override
            public void notifyResult(String response) {

                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    LogHelper.d(TAG, "REQUEST_GET_CID_NUMBER response = " + jsonObject.toString(2));
                    int result_code = -1;
                    if (jsonObject.has("result_code")) {
                        result_code = jsonObject.getInt("result_code");
                    }
                    if (result_code == 0) {
                        JSONArray jsonArray = jsonObject.getJSONArray("vas_list");
                        JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                        final String cidNumber = jsonObject1.getString("item_value1");
                        LogHelper.d(TAG, "get cid = " + cidNumber);

                        if (TextUtils.isEmpty(cidNumber) == false) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView myNumber = (TextView) mMainView.findViewById(R.id.myNumber);
                                    myNumber.setText(CommUtil.changePhoneNumberFormat(cidNumber));

                                    TextView number_1 = mMainView.findViewById(R.id.number_1);
                                    number_1.setText(String.format("(%s)",CommUtil.changePhoneNumberFormat(mMyInfo.user_sip_id)));
                                    number_1.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_GET_CID_NUMBER " + e.getMessage());
                }
            }
        });
    }

    /**
     * 본인 서비스 상품명 조회
     */
    private void getMyAtalkServiceName() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", mMyInfo.user_id);
            jsonObject.put("voip_number", mMyInfo.user_sip_id);
        } catch (Exception e) {

        }

        VolleyHttpRequest request = new VolleyHttpRequest(1204, jsonObject);
        request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyErrorResult() {
                return;
            }

            @Override
            public void notifyResult(String response) {

                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    int result_code = -1;
                    if (jsonObject.has("result_code")) {
                        result_code = jsonObject.getInt("result_code");
                    }

                    // Without result_code 0 the previous static value is kept and still shown.
                    if (result_code == 0) {
                        product_name = jsonObject.getString("Product_name");
                    }

                    if (isAdded() == false) {
                        return;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.d(TAG, "product_name = " + product_name);

                            showAtalkServiceName();
                        }
                    });

                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_GET_ATALK_SERVICE_INFO " + e.getMessage());
                }

            }
        });
    }

    /**
     * 만료일(Exp_dt)을 조회하여 만료된 경우 안내 팝업을 띄운다.
     */
    private void getMyAtalkBalanceInfo() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", mMyInfo.user_id);
            jsonObject.put("password", mMyInfo.user_pswd);
        } catch (Exception e) {

        }

        VolleyHttpRequest request = new VolleyHttpRequest(1237, jsonObject);
        request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyErrorResult() { return;
            }

            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject objResponse = new JSONObject(response);

                    int resultCode = objResponse.optInt("result_code", -1);
                    if (resultCode != 0) {
                        LogHelper.e(TAG, "REQUEST_GET_BALANCE_INFO - response code error : " + resultCode);
                        return;
                    }
                    if (!isAdded()) return;

                    // getString throws when Exp_dt is absent, which lands in the outer catch and
                    // is logged.
                    String Exp_dt = objResponse.getString("Exp_dt");
                    if(Exp_dt == null){
                        LogHelper.e(TAG,"REQUEST_GET_BALANCE_INFO - no Exp_dt data");
                    } else{
                        // 만료 날짜 Date 변환
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat simpleDateFormatYMD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        try {
                            // The yyyyMMdd date is moved to 23:59:59 local time, so the expiry day
                            // itself still counts as valid: checking at noon that day gives
                            // compareTo < 0 and no popup, while any time the next day gives > 0.
                            Date date_Exp_dt = simpleDateFormat.parse(Exp_dt);
                            date_Exp_dt.setHours(23);
                            date_Exp_dt.setMinutes(59);
                            date_Exp_dt.setSeconds(59);
                            LogHelper.d(TAG, "date_Exp_dt : " + simpleDateFormatYMD.format(date_Exp_dt));

                            //현재 시간 Date 변환
                            Calendar calendarCur = Calendar.getInstance();
                            Date date_now = calendarCur.getTime();
                            LogHelper.d(TAG, "date_now : " + (simpleDateFormatYMD.format(date_now)));

                            //만료 여부 확인
                            int cwNow = date_now.compareTo(date_Exp_dt);
                            if (cwNow > 0) {
                                // 현재 시간이 만료일 이후: 만료 상태, 경고 팝업 띄움
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                                                .setTitle(R.string.common_confirm)
                                                .setMessage(R.string.blance_exp_dt_desc)
                                                .setIcon(R.drawable.ic_alram_yellow_36)
                                                .setCancelable(true)
                                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                                                        intent.putExtra("menuID",41);
                                                        startActivity(intent);
                                                    }
                                                }).setNegativeButton(R.string.common_cancel, null).show();

                                    }
                                });
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_GET_BALANCE_INFO " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
    }

    private void setDialFontSize() {
    }

    private void setDialFontSize(boolean isForce) {
    }

    /**
     * Forwarding state sent by requestCallForward; for FORWARD_ALL the menu handlers use 2 for
     * forward-all and 0 for off, and parsingcheckCallForwardAction loads all four from the server
     * query.
     */
    private int FORWARD_ALL = 0;
    private int FORWARD_BUSY = 0;
    private int FORWARD_TIMEOUT = 0;
    private int FORWARD_UNREGISTER = 0;
    /**
     * Forward target from the last query; it stays null until requestCheckCallForward has
     * returned.
     */
    private String CURRENT_CFW_NO;

    /**
     * Temporary users and accounts without VMS return before the progress dialog is shown, so no
     * dialog is left open. Every flag is sent as a string inside job_type. The callback closes the
     * dialog only if the fragment is still added; a failure while building the request closes it
     * and shows a toast.
     */
    private void requestCallForward() {
        if (CommUtil.isTemporyUser(getContext())) {
            LogHelper.d(TAG, "requestCallForward current user is temp user.. so can not check CallForward");
            return;
        }

        if (FunctionMenu.isSupportVMS(getContext()) == false) {
            LogHelper.d(TAG, "no support VMS");
            return;
        }

        LogHelper.d(TAG, "requestCallForward FORWARD_ALL = " + FORWARD_ALL + ", FORWARD_BUSY = " + FORWARD_BUSY + ", FORWARD_TIMEOUT = " + FORWARD_TIMEOUT + ", FORWARD_UNREGISTER = " + FORWARD_UNREGISTER);

        String userId = mMyInfo.user_id;
        String password = mMyInfo.user_pswd;

        //착신전환 설정 진행창 표시
        showProgress();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("password", password);
            jsonObject.put("forward_number", CURRENT_CFW_NO);

            JSONObject jobType = new JSONObject();
            jobType.put("FORWARD_ALL", String.valueOf(FORWARD_ALL));
            jobType.put("FORWARD_TIMEOUT", String.valueOf(FORWARD_TIMEOUT));
            jobType.put("FORWARD_BUSY", String.valueOf(FORWARD_BUSY));
            jobType.put("FORWARD_UNREGISTER", String.valueOf(FORWARD_UNREGISTER));

            jsonObject.put("job_type", jobType);

            AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_CALL_FORWARD2, jsonObject);

            asyncSettingsServerHttp.setRequestCallForwardCallback(new AsyncSettingsServerHttp.CallForwardInterface() {
                @Override
                public void notifyCallForward(Bundle bundle) {
                    if (DialFragment3.this.isAdded() == false) {
                        return;
                    }
                    hideProgress();
                    checkCallForwardAction(bundle, String.valueOf(FORWARD_ALL));
                }
            });
            asyncSettingsServerHttp.execute();

        } catch (Exception e) {
            LogHelper.e(TAG, "Error requestCallForward " + e.getMessage());
            hideProgress();
            Toast.makeText(getContext(), R.string.common_register_fail, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * result_code "0" means success: a FORWARD_ALL of "2" reports forwarding registered, any other
     * value reports it removed. Missing keys default to empty strings, so a response without
     * result_code is treated as failure and shows the fixed failure toast.
     */
    private void checkCallForwardAction(Bundle parmas, String checkAll) {
        String result_code = "";
        if (parmas.containsKey("result_code")) {
            result_code = parmas.getString("result_code");
        }
        String result_message = "";
        if (parmas.containsKey("result_message")) {
            result_message = parmas.getString("result_message");
        }
        String current_cfw_no = "";
        if (parmas.containsKey("current_cfw_no")) {
            current_cfw_no = parmas.getString("current_cfw_no");
        }

        LogHelper.d(TAG, "result_code = " + result_code);
        LogHelper.d(TAG, "result_message = " + result_message);
        LogHelper.d(TAG, "current_cfw_no = " + current_cfw_no);

        if ("0".equalsIgnoreCase(result_code)) {
            int resId = R.string.settings_call_forward_registered;
            if ("2".equals(checkAll)) {
                toggleCallFordOptionMenu(false);
            } else {
                toggleCallFordOptionMenu(true);
                resId = R.string.settings_call_forward_unregistered;
            }
            Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "'무조건 VMS' 설정 실패\n[설정 -> 통화설정 -> VMS 사용 요청]\n설정 후 실행 바랍니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queries the current forwarding state (job_type "S", empty forward number) when the VMS list
     * is supported and the user is not temporary; the reply is parsed only if the fragment is
     * still added.
     */
    private void requestCheckCallForward() {
        if (MainMenu2.isSupportVMSList(getContext()) == false) {
            LogHelper.d(TAG, "no support VMS list");
            return;
        }

        LogHelper.d(TAG, "requestCheckCallForward");

        if (CommUtil.isTemporyUser(getContext())) {
            LogHelper.d(TAG, "requestCheckCallForward current user is temp user.. so can not check CallForward");
            return;
        }

        String userId = mMyInfo.user_id;
        String password = mMyInfo.user_pswd;

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("user_id", userId);
        param.put("password", password);
        param.put("job_type", "S");
        param.put("forward_number", "");

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CALL_FORWARD, param);
        asyncSettingsServerHttp.setRequestCallForwardCallback(new AsyncSettingsServerHttp.CallForwardInterface() {
            @Override
            public void notifyCallForward(Bundle bundle) {
                if (DialFragment3.this.isAdded() == false) {
                    LogHelper.e(TAG, "requestCheckCallForward isAdded false");
                    return;
                }
                parsingcheckCallForwardAction(bundle);
            }
        });
        asyncSettingsServerHttp.execute();
    }

    /**
     * Overwrites the local forwarding flags with the server's values, defaulting each missing one
     * to 0, so the next requestCallForward sends the current state for the fields it does not
     * change.
     */
    private void parsingcheckCallForwardAction(Bundle parmas) {
        String result_code = "";
        if (parmas.containsKey("result_code")) {
            result_code = parmas.getString("result_code");
        }
        String result_message = "";
        if (parmas.containsKey("result_message")) {
            result_message = parmas.getString("result_message");
        }

        FORWARD_ALL = parmas.getInt("FORWARD_ALL", 0);
        FORWARD_BUSY = parmas.getInt("FORWARD_BUSY", 0);
        FORWARD_TIMEOUT = parmas.getInt("FORWARD_TIMEOUT", 0);
        FORWARD_UNREGISTER = parmas.getInt("FORWARD_UNREGISTER", 0);

        CURRENT_CFW_NO = parmas.getString("current_cfw_no", "");

        LogHelper.d(TAG, "FORWARD_ALL = " + FORWARD_ALL + ", FORWARD_BUSY = " + FORWARD_BUSY + ", FORWARD_TIMEOUT = " + FORWARD_TIMEOUT + ", FORWARD_UNREGISTER = " + FORWARD_UNREGISTER);

        if (FORWARD_ALL == 2) {
            toggleCallFordOptionMenu(false);
        } else {
            toggleCallFordOptionMenu(true);
        }
    }

    private void toggleCallFordOptionMenu(boolean isOn) {
        if (FunctionMenu.isSupportVMS(getContext()) == false) {
            LogHelper.d(TAG, "no support VMS");
            return;
        }
    }

    /**
     * A non-cancelable dialog, so the user cannot dismiss it while the forwarding request is
     * running; hideProgress closes it and tolerates it never having been created.
     */
    private void showProgress() {
        asyncDialog = new ProgressDialog(getContext());
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(getString(R.string.common_registering));
        asyncDialog.show();
    }

    private void hideProgress() {
        if (asyncDialog != null) {
            asyncDialog.dismiss();
        }
    }

}
