/*
 * Runs the screen for a second outgoing call placed from within an ongoing call, with the host
 * CallScreenActivity3 owning the actual call state. After the view is built, it shows the other
 * party's name, number and avatar plus the hangup and speaker buttons, then asks the host to dial
 * the "number" argument. The host pushes changes back through the public methods: onCallConnected,
 * the update*Btn methods, displayHoldButton, hideTransferButton and hideHoldandConsultButton.
 * Button clicks are forwarded to the host. Once connected, a CallTimer counts seconds on a
 * background Timer and posts the formatted duration to the UI thread. onDestroyView resets the
 * host's second-call status, removes the notification and cancels the timer.
 */
package kr.ne.pridania.CallUI;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.util.Timer;
import java.util.TimerTask;

import kr.ne.pridania.CallUI.Notification.ConsultNotification;
import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * Every call to the host is guarded by an isInstance check on CallScreenActivity3. Under any other
 * activity, the click actions do nothing and the getters return their defaults (false, null, or
 * the unknown-caller string).
 */
public class AudioSecondCallFragment extends Fragment {
    private final static String TAG = AudioSecondCallFragment.class.getSimpleName();
    private View mView;
    /**
     * Set only by hideTransferButton and never cleared here. While it is true,
     * hideHoldandConsultButton leaves the transfer button alone, so it stays INVISIBLE.
     */
    private boolean mHideTransferButton = false;

    private CardView funcKeyLayoutCardView;
    private FrameLayout bottom_white_layout;
    private CircleImageView callSendReceiveAvatar;
    private TextView opperName;
    private TextView opperNumber;
    private TextView callDurationTextView;
    private TextView consultDesc;

    private LinearLayout muteButtonWrap;
    private LinearLayout keypadWrap;
    private LinearLayout speakerButtonWrap;
    private LinearLayout holdButtonWrap;
    private LinearLayout consultButtonWrap;
    private LinearLayout transferButtonWrap;
    private ImageView muteButton;
    private ImageView keypadButton;
    private ImageView holdButton;
    private ImageView speakerButton;
    private ImageView consultButton;

    private TextView callingMuteText;
    private TextView callingKeypadText;
    private TextView callingSpeakerText;
    private TextView callingHoldText;
    private TextView callingConsultText;

    /**
     * Read from the fragment arguments in initValue and handed unchanged to the host's
     * sendSecondCall.
     */
    private String number = null;
    private ImageButton acceptButton;
    private ImageButton hangupButton;
    private ImageButton denyButton;

    private FrameLayout container;
    /**
     * Non-null while the keypad child fragment is shown. Speaker state and call time are mirrored
     * into it, and backPress uses it to decide whether to close the keypad.
     */
    private SendDTMFFragment dtmfFragment = null;

    /**
     * Created when the call connects and removed in onDestroyView.
     */
    private ConsultNotification consultNotification = null;

    /**
     * Stays null until the call connects, so cancelCallTimer must tolerate null.
     */
    private CallTimer secondCallTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mView = inflater.inflate(R.layout.audio_call_fragment2, container, false);
        // The order matters: createComponent must run before initComponent, setAnimation and
        // setComponentEvent, because they dereference the views it looks up; calling them earlier
        // throws NullPointerException.
        initValue();
        createComponent();
        initComponent();
        setAnimation();
        setComponentEvent();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The caller info and pre-connect buttons are shown before the host is asked to dial, so
        // the screen is populated when the call attempt starts.
        showPreConnectCallUI();
        sendSecondCall();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        LogHelper.d(TAG, "onDestroyView");
        // Tells the host that no second call remains once this screen's view is gone.
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            ((CallScreenActivity3) getActivity()).setSecondCallStatus(CallUtil.SecondCallStatus.CALL_STATUS_NONE);
        }
        hideConsultNotification();
        // Stops the per-second task so it no longer posts duration updates to a destroyed view.
        cancelCallTimer();
        super.onDestroyView();
    }

    private void initValue() {
        // Requires the fragment to be created with an arguments Bundle; a null Bundle throws here,
        // and a missing "number" key yields null.
        number = getArguments().getString("number");
    }

    private void createComponent() {
        callSendReceiveAvatar = (CircleImageView) mView.findViewById(R.id.callSendReceiveAvatar);
        opperName = (TextView) mView.findViewById(R.id.opperName);
        opperNumber = (TextView) mView.findViewById(R.id.opperNumber);
        callDurationTextView = (TextView) mView.findViewById(R.id.callTime);
        consultDesc = (TextView) mView.findViewById(R.id.consultDesc);

        funcKeyLayoutCardView = (CardView) mView.findViewById(R.id.funcKeyLayoutCardView);
        muteButtonWrap = (LinearLayout) mView.findViewById(R.id.muteButtonWrap);
        keypadWrap = (LinearLayout) mView.findViewById(R.id.keypadWrap);
        speakerButtonWrap = (LinearLayout) mView.findViewById(R.id.speakerButtonWrap);
        holdButtonWrap = (LinearLayout) mView.findViewById(R.id.holdButtonWrap);
        consultButtonWrap = (LinearLayout) mView.findViewById(R.id.consultButtonWrap);
        transferButtonWrap = (LinearLayout) mView.findViewById(R.id.transferButtonWrap);

        muteButton = (ImageView) mView.findViewById(R.id.muteButton);
        keypadButton = (ImageView) mView.findViewById(R.id.keypadButton);
        speakerButton = (ImageView) mView.findViewById(R.id.speakerButton);
        holdButton = (ImageView) mView.findViewById(R.id.holdButton);
        consultButton = (ImageView) mView.findViewById(R.id.consultButton);

        callingMuteText = (TextView) mView.findViewById(R.id.callingMuteText);
        callingKeypadText = (TextView) mView.findViewById(R.id.callingKeypadText);
        callingSpeakerText = (TextView) mView.findViewById(R.id.callingSpeakerText);
        callingHoldText = (TextView) mView.findViewById(R.id.callingHoldText);
        callingConsultText = (TextView) mView.findViewById(R.id.callingConsultText);

        acceptButton = (ImageButton) mView.findViewById(R.id.acceptButton);
        hangupButton = (ImageButton) mView.findViewById(R.id.hangupButton);
        denyButton = (ImageButton) mView.findViewById(R.id.denyButton);

        bottom_white_layout = (FrameLayout) mView.findViewById(R.id.bottom_white_layout);

        container = (FrameLayout) mView.findViewById(R.id.container);
    }
    /**
     * Starts from a blank state that later methods reveal piece by piece. INVISIBLE keeps a
     * button's slot in the layout, while GONE (call time, consult button) removes it. Only the
     * consult description is visible.
     */
    private void initComponent() {
        callDurationTextView.setVisibility(View.GONE);
        consultDesc.setVisibility(View.VISIBLE);
        muteButtonWrap.setVisibility(View.INVISIBLE);
        keypadWrap.setVisibility(View.INVISIBLE);
        speakerButtonWrap.setVisibility(View.INVISIBLE);
        holdButtonWrap.setVisibility(View.INVISIBLE);
        consultButtonWrap.setVisibility(View.GONE);
        transferButtonWrap.setVisibility(View.INVISIBLE);
        acceptButton.setVisibility(View.INVISIBLE);
        hangupButton.setVisibility(View.INVISIBLE);
        denyButton.setVisibility(View.INVISIBLE);
    }

    private void setAnimation() {

        // Shrinks the hangup button to nothing over 400 ms. fillAfter keeps it at zero scale after
        // the animation ends instead of springing back.
        scaleDownAnimHangupButton.setDuration(400);
        scaleDownAnimHangupButton.setFillAfter(true);

        scaleDownAnimHangupButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Disables the button again at animation start, matching clickHangupButton, so no
                // tap is accepted while it shrinks.
                hangupButton.setEnabled(false);
                hangupButton.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogHelper.e(TAG, "scaleDownAnimHangupButton onAnimationEnd");
                // The hangup request goes out only when the animation finishes, about 400 ms after
                // the tap.
                requestCallHanup();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void setComponentEvent() {
        muteButtonWrap.setOnClickListener(funcButtonClickListener);
        keypadWrap.setOnClickListener(funcButtonClickListener);
        speakerButtonWrap.setOnClickListener(funcButtonClickListener);
        holdButtonWrap.setOnClickListener(funcButtonClickListener);
        // A single listener dispatches by view id for all five function buttons. The consult
        // button has no listener attached.
        transferButtonWrap.setOnClickListener(funcButtonClickListener);

        // callButtonClickListener only handles the hangup id, so taps on accept and deny match no
        // case and do nothing.
        acceptButton.setOnClickListener(callButtonClickListener);
        hangupButton.setOnClickListener(callButtonClickListener);
        denyButton.setOnClickListener(callButtonClickListener);
    }

    private void sendSecondCall() {
        LogHelper.d(TAG, "sendSecondCall number = "+number);
        // The host places the call; this fragment later learns it connected through
        // onCallConnected.
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            ((CallScreenActivity3) getActivity()).sendSecondCall(number);
        }
    }


    private void showPreConnectCallUI() {
        LogHelper.d(TAG, "showPreConnectCallUI");
        showOpperUserInfo();
        showSendPreConnectCallUI();
    }

    /**
     * Pre-connect state: only hangup and speaker are shown, with the speaker highlight taken from
     * the host's current speaker status.
     */
    private void showSendPreConnectCallUI() {
        LogHelper.d(TAG, "showReceivePreConnectCallUI");
        hangupButton.setVisibility(View.VISIBLE);
        speakerButtonWrap.setVisibility(View.VISIBLE);
        updateSpeakerBtn();
    }

    private void showConnectedCallUI() {
        LogHelper.d(TAG, "showConnectedCallUI");
        callDurationTextView.setVisibility(View.VISIBLE);
        muteButtonWrap.setVisibility(View.VISIBLE);
        keypadWrap.setVisibility(View.VISIBLE);
        speakerButtonWrap.setVisibility(View.VISIBLE);
        // Revealing the function card, and hold and transfer via false, is part of switching into
        // the connected layout.
        showFuncKeyLayout();
        hideHoldandConsultButton(false);

        // The timer starts only on connection, so the shown duration counts from connect time, not
        // dial time.
        createCallTimer();
    }

    private void createCallTimer() {
        secondCallTimer = new CallTimer(new Timer());
    }

    private void cancelCallTimer() {
        if (secondCallTimer != null) {
            // Cancelling the TimerTask stops its future runs; a run already in progress can still
            // finish and post one more update.
            secondCallTimer.cancel();
        }
    }

    public void displayHoldButton(boolean bVisible) {
        LogHelper.d(TAG, "displayHoldButton "+bVisible);

        // Normal login users never see hold. It is kept INVISIBLE whatever bVisible says, while
        // for other users false removes it with GONE.
        if (CommUtil.isNormalLoginUser(getContext())) {
            holdButtonWrap.setVisibility(View.INVISIBLE);
            return;
        }

        if (bVisible) {
            holdButtonWrap.setVisibility(View.VISIBLE);
        } else {
            holdButtonWrap.setVisibility(View.GONE);
        }
    }

    public void showFuncKeyLayout() {
        funcKeyLayoutCardView.setVisibility(View.VISIBLE);
    }
    public void hideFuncKeyLayout() {
        funcKeyLayoutCardView.setVisibility(View.INVISIBLE);
    }

    private void showOpperName() {
        opperName.setText(getOpperName());
    }
    private void showOpperNumber() {
        // The host number is passed through CommUtil's formatter; it is null when the host is not
        // CallScreenActivity3.
        opperNumber.setText(CommUtil.changePhoneNumberFormat(getOpperNumber()));
    }
    private void showOpperAvater() {
        displayAvatarImage(getOpperAvatar());
    }
    public void displayAvatarImage(String avatarImage) {
        // A null or empty avatar shows the default person icon. Otherwise Glide loads the given
        // string, falls back to the same icon on error, and skips the crossfade.
        if (TextUtils.isEmpty(avatarImage)) {
            Glide.with(this).load(R.drawable.ic_person_circle).dontAnimate().into(callSendReceiveAvatar);
        } else {
            Glide.with(this).load(avatarImage).error(R.drawable.ic_person_circle).dontAnimate().into(callSendReceiveAvatar);
        }
    }

    private String getOpperName() {
        // The unknown-caller string is used only when the host is not CallScreenActivity3.
        // Otherwise the host's value is returned as is, even if null.
        String opperName = getString(R.string.call_unknown_incomming_call);
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            opperName = ((CallScreenActivity3) getActivity()).getOpperNameSecond();
        }
        return opperName;
    }
    private String getOpperNumber() {
        String opperNumber = null;
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            opperNumber = ((CallScreenActivity3) getActivity()).getOpperNumberSecond();
        }
        return opperNumber;
    }
    private String getOpperAvatar() {
        String opperAvatar = null;
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            opperAvatar = ((CallScreenActivity3) getActivity()).getOpperAvatarSecond();
        }
        return opperAvatar;
    }

    private boolean getHold() {
        boolean hold = false;
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            hold = ((CallScreenActivity3) getActivity()).getHoldSecond();
        }
        return hold;
    }

    public boolean getSpeakerOnStatus() {
        boolean isSpeakerOn = false;
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            isSpeakerOn = ((CallScreenActivity3) getActivity()).getSpeakerOnStatus();
        }
        return isSpeakerOn;
    }

    private boolean getAudioMuteStatus() {
        boolean isAudioMuteStatus = false;
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            isAudioMuteStatus = ((CallScreenActivity3) getActivity()).getAudioMuteStatusSecond();
        }
        return isAudioMuteStatus;
    }

    private void clickHangupButton() {
        LogHelper.d(TAG, "clickHangupButton");
        // Disabling before starting the animation blocks repeat taps that would restart it and
        // delay the hangup.
        hangupButton.setEnabled(false);
        hangupButton.setClickable(false);
         hangupButton.startAnimation(scaleDownAnimHangupButton);
    }

    /**
     * Built as a field initializer, so it already exists when setAnimation runs from onCreateView.
     * It scales X and Y from 1 to 0 around the view's centre (pivot 0.5 relative to self).
     */
    private Animation scaleDownAnimHangupButton = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    View.OnClickListener callButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.hangupButton:
                    clickHangupButton();
                    break;
            }
        }
    };

    /**
     * Reached from the hangup animation's end callback; the host does the actual hangup of the
     * second call.
     */
    public void requestCallHanup() {
        LogHelper.d(TAG, "requestCallHanup");

        if (CallScreenActivity3.class.isInstance(getActivity())) {
            ((CallScreenActivity3) getActivity()).secondCallHangup();
        }
    }


    private void clickMuteButton() {
        LogHelper.d(TAG, "clickMuteButton");
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            ((CallScreenActivity3) getActivity()).callMuteSecond();
        }
    }
    private void clickKeyPadButton() {
        LogHelper.d(TAG, "clickKeyPadButton");
        showDTMFFragment();
    }
    private void showDTMFFragment() {
        LogHelper.d(TAG, "showDTMFFragment");
        container.setVisibility(View.VISIBLE);
        // A new keypad fragment is created each time; replace removes whatever child was already
        // in the container.
        dtmfFragment = new SendDTMFFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.container, dtmfFragment);
        ft.commit();
    }
    private void hideDTMFFragment() {
        LogHelper.d(TAG, "hideDTMFFragment");
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The keypad is removed only if the container's current child is a SendDTMFFragment and
        // the container is visible. Otherwise nothing changes and dtmfFragment keeps its value.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
        if (fragment == null || !SendDTMFFragment.class.isInstance(fragment)) {
            return;
        }

        if (container.getVisibility() == View.VISIBLE) {
            ft.remove(fragment);
            ft.commit();
            dtmfFragment = null;
            container.setVisibility(View.GONE);
        }
    }


    public void updateMuteBtn() {
        // The mute state is read from the host, not tracked here. Both the icon and its label are
        // recoloured so they stay in step.
        boolean selected = getAudioMuteStatus();
        setSelectColorFilter(muteButton, selected);
        setSelectColorFilter(callingMuteText, selected);
    }

    public void clickSpeakerButton() {
        LogHelper.d(TAG, "clickSpeakerButton");
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            ((CallScreenActivity3) getActivity()).callSpeaker();
        }

    }
    public void updateSpeakerBtn() {
        boolean selected = getSpeakerOnStatus();
        setSelectColorFilter(speakerButton, selected);
        setSelectColorFilter(callingSpeakerText, selected);

        // Keeps the keypad screen's own speaker button in step with this one while it is open.
        if (dtmfFragment != null) {
            dtmfFragment.updateSpeakerBtn();
        }
    }

    private void clickHoldButton() {
        LogHelper.d(TAG, "clickHoldButton");
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            ((CallScreenActivity3) getActivity()).clickHoldButtonSecond();
        }
    }
    public void updateHoldBtn() {
        // While the second call is on hold, the keypad button is hidden (INVISIBLE) and comes back
        // when the hold is released.
        if (getHold()) {
            setSelectColorFilter(holdButton, true);
            setSelectColorFilter(callingHoldText, true);
            keypadWrap.setVisibility(View.INVISIBLE);
        } else {
            setSelectColorFilter(holdButton, false);
            setSelectColorFilter(callingHoldText, false);
            keypadWrap.setVisibility(View.VISIBLE);
        }
    }

    public void clickTransferButton() {
        LogHelper.d(TAG, "clickTransferButton");
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            ((CallScreenActivity3) getActivity()).requestTransferCall();
        }
    }

    View.OnClickListener funcButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.muteButtonWrap:
                    clickMuteButton();
                    break;
                case R.id.keypadWrap:
                    clickKeyPadButton();
                    break;
                case R.id.speakerButtonWrap:
                    clickSpeakerButton();
                    break;
                case R.id.holdButtonWrap:
                    clickHoldButton();
                    break;
                case R.id.transferButtonWrap:
                    clickTransferButton();
                    break;
            }
        }
    };



    /**
     * A selected view gets the callBtnSelected colour, as an icon tint or a text colour. An
     * unselected view gets a transparent filter or the phoneStatusTxt text colour. Views of other
     * types are left unchanged.
     */
    public void setSelectColorFilter(View view, boolean value) {
        if (value == true) {
            // 선택
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(getResources().getColor(R.color.callBtnSelected));
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(getResources().getColor(R.color.callBtnSelected));
            } else if (view instanceof ImageButton) {
                ((ImageButton) view).setColorFilter(getResources().getColor(R.color.callBtnSelected));
            }
        } else {
            // 선택 해제
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(getResources().getColor(R.color.transparent));
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(getResources().getColor(R.color.phoneStatusTxt));
            } else if (view instanceof ImageButton) {
                ((ImageButton) view).setColorFilter(getResources().getColor(R.color.transparent));
            }
        }
    }

    public void showOpperUserInfo() {
        showOpperName();
        showOpperNumber();
        showOpperAvater();
    }

    /**
     * Called by the host when the second call connects; switches to the connected layout, starts
     * the timer and posts the consult notification.
     */
    public void onCallConnected() {
        LogHelper.d(TAG, "onCallConnected");
        showConnectedCallUI();
        showConsultNotification();
    }

    private void showConsultNotification() {
        // Kept in a field so hideConsultNotification can remove it when the view is destroyed.
        consultNotification = new ConsultNotification(getContext());
        consultNotification.sendNotification();
    }

    private void hideConsultNotification() {
        if (consultNotification != null) {
            consultNotification.removeNotification();
        }
    }

    public void updateCallDuration(String text) {
        // Receives the text built by CallTimer and also forwards it to the keypad screen, so both
        // show the same duration.
        callDurationTextView.setText(text);
        if (dtmfFragment != null) {
            dtmfFragment.updateCallTime(text);
        }
    }

    public void hideTransferButton() {
        // The flag is set before hiding so that later hideHoldandConsultButton calls cannot bring
        // the transfer button back.
        mHideTransferButton = true;
        transferButtonWrap.setVisibility(View.INVISIBLE);
    }

    /**
     * True hides hold and transfer and false shows them. Transfer is never shown again once
     * hideTransferButton() has set its flag.
     */
    public void hideHoldandConsultButton(boolean bHide) {
        LogHelper.d(TAG, "hideHoldandConsultButton "+bHide);
        if (bHide) {
            holdButtonWrap.setVisibility(View.INVISIBLE);
            if (!mHideTransferButton) {
                transferButtonWrap.setVisibility(View.INVISIBLE);
            }
        } else {
            holdButtonWrap.setVisibility(View.VISIBLE);
            if (!mHideTransferButton) {
                transferButtonWrap.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Back closes the keypad if it is open; otherwise this fragment takes no action.
     */
    public void backPress() {
        LogHelper.d(TAG, "backPress");
        if (dtmfFragment!=null){
            hideDTMFFragment();
        }
    }

    // 통화 타이머
    public class CallTimer extends TimerTask {
        public Timer timer;
        public int hours = 0;
        public int minute = 0;
        public int second = 0;
        public int ONE_HOUR = 3600;
        public int SIXTY_SECOND = 60;
        public int callDuration = 0;
        public String callDurationText = "00:00:00";

        public CallTimer(Timer timer) {
            this.timer = timer;
            this.callDuration = 0;
            // Scheduling inside the constructor means creating a CallTimer starts counting at
            // once; a TimerTask can be scheduled only once.
            this.timer.scheduleAtFixedRate(this, 100L, 1000L);
        }

        @Override
        public void run() {
            LogHelper.e(TAG, "SecondCall TimerTask ===>");
            // Example: callDuration 3725 gives hours 3725/3600 = 1, minute (3725 % 3600 = 125) /
            // 60 = 2, second 125 % 60 = 5, so the text is "01:02:05". From 100 hours on, the hour
            // field grows past two digits.
            hours = this.callDuration / ONE_HOUR;
            minute = (this.callDuration % ONE_HOUR) / SIXTY_SECOND;
            second = (this.callDuration % ONE_HOUR) % SIXTY_SECOND;
            callDurationText = String.format("%02d", hours) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);

            // Views may only be touched on the main thread, so the update is posted through a
            // view's handler; opperName serves only as that handle.
            opperName.post(new Runnable() {
                @Override
                public void run() {
                    updateCallDuration(callDurationText);
                }
            });

            // The counter is incremented after formatting, so the first run, at about 100 ms,
            // shows 00:00:00 and the run at about 1100 ms shows 00:00:01.
            ++callDuration;
        }
    }
}
