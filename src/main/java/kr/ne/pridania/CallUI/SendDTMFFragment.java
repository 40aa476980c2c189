/*
 * A keypad shown inside an audio call screen: each 0–9, # or * press adds the key to an on-screen
 * line and sends it as a SIP INFO body. The body goes to the second call when the parent is
 * AudioSecondCallFragment and to the first call otherwise. Speaker, hangup and speaker-state
 * lookups are handed to whichever of AudioFirstCallFragment or AudioSecondCallFragment is the
 * parent fragment; with any other parent they do nothing. onCreateView finds the views, resets
 * state, sets up the hangup animation and attaches listeners in that order, since the later steps
 * use the views found first.
 */
package kr.ne.pridania.CallUI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class SendDTMFFragment extends Fragment {
    private static final String TAG = "SendDTMFFragment";

    /**
     * When true, the next key press throws away the current text before appending. initValue sets
     * it to false on every view creation.
     */
    private boolean isFirst = true;
    private View mView = null;

    private UserInfo mUser;

    // components
    private TextView transferNum;
    private TextView callDuration;

    private Button button0;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    private Button button8;
    private Button button9;
    private Button sharpButton;
    private ImageButton asteriskButton;

    private RelativeLayout speakerButtonWrap;
    private ImageView speakerButton;
    private TextView callingSpeakerText;
    private ImageButton hangupButton;

    // animations
    private Animation scaleAnimHangupButton = new ScaleAnimation(
            1f, 0f, 1f, 0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "SendDTMFFragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "SendDTMFFragment onCreateView");

        mView = inflater.inflate(R.layout.fragment_send_dtmf, container, false);
        mUser = DBManager.getInstance(getContext()).selectUserInfo();

        setComponent();
        initValue();
        setAnimation();
        setEvent();

        return mView;
    }

    private void setComponent() {
        transferNum = mView.findViewById(R.id.transferNum);
        callDuration = mView.findViewById(R.id.callDuration);
        button0 = mView.findViewById(R.id.button0);
        button1 = mView.findViewById(R.id.button1);
        button2 = mView.findViewById(R.id.button2);
        button3 = mView.findViewById(R.id.button3);
        button4 = mView.findViewById(R.id.button4);
        button5 = mView.findViewById(R.id.button5);
        button6 = mView.findViewById(R.id.button6);
        button7 = mView.findViewById(R.id.button7);
        button8 = mView.findViewById(R.id.button8);
        button9 = mView.findViewById(R.id.button9);
        sharpButton = mView.findViewById(R.id.sharpButton);
        asteriskButton = mView.findViewById(R.id.asteriskButton);
        speakerButtonWrap = mView.findViewById(R.id.speakerButtonWrap);
        speakerButton = mView.findViewById(R.id.speakerButton);
        callingSpeakerText = mView.findViewById(R.id.callingSpeakerText);
        hangupButton = mView.findViewById(R.id.hangupButton);
    }

    /**
     * Starts each new view with an empty digit line and a speaker highlight matching the parent's
     * current speaker state.
     */
    private void initValue() {
        isFirst = false;
        transferNum.setText("");

        updateSpeakerBtn();
    }

    private void setAnimation() {
        // Shrinks the hangup button from full size to zero around its centre over 350 ms.
        // fillAfter keeps it shrunk until onAnimationEnd hides it.
        scaleAnimHangupButton.setDuration(350);
        scaleAnimHangupButton.setFillAfter(true);
        scaleAnimHangupButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hangup request is sent only here, once the animation has finished. The
                // second-call parent is checked first. With a parent of neither type the button
                // stays hidden and no hangup is requested.
                hangupButton.setVisibility(View.INVISIBLE);

                if (AudioSecondCallFragment.class.isInstance(getParentFragment()))
                    ((AudioSecondCallFragment) getParentFragment()).requestCallHanup();
                else if (AudioFirstCallFragment.class.isInstance(getParentFragment()))
                    ((AudioFirstCallFragment) getParentFragment()).requestCallHanup();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }
    /**
     * The twelve keypad keys share one listener that branches on view id. The speaker wrapper and
     * hangup button share another.
     */
    private void setEvent() {
        button0.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        button1.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        button2.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        button3.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        button4.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        button5.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        button6.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        button7.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        button8.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        button9.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        sharpButton.setOnClickListener(callingKeypadDTMFButtonOnClickListener);
        asteriskButton.setOnClickListener(callingKeypadDTMFButtonOnClickListener);

        speakerButtonWrap.setOnClickListener(callBtnClickListener);
        hangupButton.setOnClickListener(callBtnClickListener);
    }

    View.OnClickListener callingKeypadDTMFButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            String phoneNumbers = transferNum.getText().toString();

            if (isFirst) {
                isFirst = false;
                phoneNumbers = "";
            }

            // Only the twelve keys wired in setEvent use this listener, so exactly one branch
            // below sets digit.
            String digit = null;
            if (view.getId() == R.id.button0) {
                digit = "0";
            }
            else if (view.getId() == R.id.button1) {
                digit = "1";
            }
            else if (view.getId() == R.id.button2) {
                digit = "2";
            }
            else if (view.getId() == R.id.button3) {
                digit = "3";
            }
            else if (view.getId() == R.id.button4) {
                digit = "4";
            }
            else if (view.getId() == R.id.button5) {
                digit = "5";
            }
            else if (view.getId() == R.id.button6) {
                digit = "6";
            }
            else if (view.getId() == R.id.button7) {
                digit = "7";
            }
            else if (view.getId() == R.id.button8) {
                digit = "8";
            }
            else if (view.getId() == R.id.button9) {
                digit = "9";
            }
            else if (view.getId() == R.id.sharpButton) {
                digit = "#";
            }
            else if (view.getId() == R.id.asteriskButton) {
                digit = "*";
            }

            // Digits are sent as themselves, # as 11 and * as 10. For example, pressing * shows
            // "*" but sends Signal=10.
            String mSignal = digit;

            if (digit.equals("#")) {
                mSignal = "11";
            }
            else if (digit.equals("*")) {
                mSignal = "10";
            }

            // The display always gets the literal key. For example, "12" followed by # shows
            // "12#".
            String result = phoneNumbers + digit;

            transferNum.setText(result);

            // On an incoming first call ("receive_call") with FunctionMenu.isSupportDTMF false,
            // the key is still shown but nothing is sent.
            if (AudioFirstCallFragment.class.isInstance(getParentFragment())) {
                if (((AudioFirstCallFragment) getParentFragment()).checkCallAction("receive_call") && !FunctionMenu.isSupportDTMF(getContext())) {
                    LogHelper.d(TAG, "no support DTMF");
                    return;
                }
            }

            // Key=value lines ending in CRLF with a fixed duration of 480. Pressing 5 gives
            // "Signal=5\r\nDuration=480\r\n".
            String dtmfString = "Signal=" + mSignal + "\r\nDuration=480\r\n";

            // Only an AudioSecondCallFragment parent routes to the second-call sender. Any other
            // parent, including none, uses the first-call sender.
            if (isSecondCallFragment()) {
                LogHelper.d(TAG, "second call dtmfString = " + dtmfString);
                CallUtil.pridaNiaSipSendInfoSecond(dtmfString);

            } else {
                LogHelper.d(TAG, "first call dtmfString = " + dtmfString);
                CallUtil.pridaNiaSipSendInfo(dtmfString);
            }
        }
    };

    View.OnClickListener callBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.speakerButtonWrap) {
                clickSpeakerBtn();
            }
            else if (id == R.id.hangupButton) {
                clickHangupBtn();
            }
        }
    };


    private boolean isMainCallFragment() {
        if (AudioFirstCallFragment.class.isInstance(getParentFragment()))
            return true;

        return false;
    }

    private boolean isSecondCallFragment() {
        if (AudioSecondCallFragment.class.isInstance(getParentFragment()))
            return true;

        return false;
    }

    /**
     * Reads the speaker state from the parent and has that same parent tint both the icon and its
     * label. With a parent of neither type nothing changes.
     */
    public void updateSpeakerBtn() {
        boolean isSpeakerOn = getSpeakerOnStatus();

        if (AudioSecondCallFragment.class.isInstance(getParentFragment())) {
            ((AudioSecondCallFragment) getParentFragment()).setSelectColorFilter(speakerButton, isSpeakerOn);
            ((AudioSecondCallFragment) getParentFragment()).setSelectColorFilter(callingSpeakerText, isSpeakerOn);
        }
        else if (AudioFirstCallFragment.class.isInstance(getParentFragment())) {
            ((AudioFirstCallFragment) getParentFragment()).setSelectColorFilter(speakerButton, isSpeakerOn);
            ((AudioFirstCallFragment) getParentFragment()).setSelectColorFilter(callingSpeakerText, isSpeakerOn);
        }

    }

    /**
     * Returns false when the parent is neither audio call fragment.
     */
    private boolean getSpeakerOnStatus() {
        boolean isSpeakerOn = false;
        if (AudioSecondCallFragment.class.isInstance(getParentFragment()))
            isSpeakerOn = ((AudioSecondCallFragment) getParentFragment()).getSpeakerOnStatus();
        else if (AudioFirstCallFragment.class.isInstance(getParentFragment()))
            isSpeakerOn = ((AudioFirstCallFragment) getParentFragment()).getSpeakerOnStatus();

        return isSpeakerOn;
    }

    /**
     * Shows the given text as is; no formatting happens here.
     */
    public void updateCallTime(String callTime) {
        callDuration.setText(callTime);
    }

    /**
     * Only asks the parent to toggle the speaker. This fragment's highlight changes only when
     * updateSpeakerBtn runs.
     */
    private void clickSpeakerBtn() {
        LogHelper.d(TAG, "clickSpeakerBtn");
        if (AudioSecondCallFragment.class.isInstance(getParentFragment()))
            ((AudioSecondCallFragment) getParentFragment()).clickSpeakerButton();
        else if (AudioFirstCallFragment.class.isInstance(getParentFragment()))
            ((AudioFirstCallFragment) getParentFragment()).clickSpeakerButton();
    }

    /**
     * Starts the shrink animation only. The actual hangup request waits for onAnimationEnd, 350 ms
     * later.
     */
    private void clickHangupBtn() {
        LogHelper.d(TAG, "clickHangupBtn");
        hangupButton.startAnimation(scaleAnimHangupButton);
    }
}
