/*
 * Drives the first audio call screen. The hosting CallScreenActivity3 owns the real call state,
 * and this fragment forwards each accept, deny, hangup, mute, speaker and hold request to it, then
 * recolors its buttons from the activity's getters. onCreateView builds and wires the views,
 * onViewCreated shows the incoming or outgoing pre-connect controls, and onCallConnected switches
 * to the in-call controls. Consult calls put the first call on hold and open a child picker in
 * container or container2; the picker reports back through a notifySelect method, which either
 * asks the activity for a second call or unholds. Tapping a busy message sends it as an SMS
 * through a chain of server requests and then declines the call.
 */
package kr.ne.pridania.CallUI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Collections;

import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Dial.DialFragment3;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Organization.OrganizationFragment2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallBusyMessageInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallBusyMessageListAdapter;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

/**
 * The getters fall back to fixed defaults (false, null or the unknown-caller string) and requests
 * to the activity are skipped whenever the host is not a CallScreenActivity3, so the screen only
 * works inside that activity.
 */
public class AudioFirstCallFragment extends Fragment {
    private static final String TAG = "AudioFirstCallFragment";

    private View mView;
    private CircleImageView callSendReceiveAvatar;
    private TextView opperName;
    private TextView opperNumber;
    private TextView callDurationTextView;
    private CardView funcKeyLayoutCardView;
    private LinearLayout muteButtonWrap;
    private LinearLayout keypadWrap;
    private LinearLayout speakerButtonWrap;
    private LinearLayout holdButtonWrap;
    private LinearLayout consultButtonWrap;
    private LinearLayout transferButtonWrap;
    private ImageView muteButton;
    private ImageView keypadButton;
    private ImageView speakerButton;
    private ImageView holdButton;
    private ImageView consultButton;
    private TextView callingConsultText;
    private TextView callingMuteText;
    private TextView callingKeypadText;
    private TextView callingSpeakerText;
    private TextView callingHoldText;
    /**
     * Set only by showDTMFFragment and cleared by hideDTMFFragment; while it is non-null, speaker
     * state and call duration are forwarded to the keypad, and backPress treats the keypad as
     * open.
     */
    private SendDTMFFragment dtmfFragment;
    /**
     * Child host for the keypad and for the organization and contact pickers; each show uses
     * replace, so opening one swaps out whichever of these is already there.
     */
    private FrameLayout container;
    /**
     * Separate host for the dial-pad picker, so it can sit on top of whatever container holds.
     */
    private FrameLayout container2;

    private ImageButton acceptButton;
    private ImageButton denyButton;
    private ImageButton hangupButton;
    private TextView consultDesc;

    private FrameLayout bottom_white_layout;

    private LinearLayout send_busy_message_btn;
    private ListView callBusyListView;

    private CallBusyMessageListAdapter callBusyMessageListAdapter = null;
    /**
     * Rebuilt on each open of the busy list, and list click positions index straight into it, so
     * it must stay in step with the adapter built from it.
     */
    private ArrayList<CallBusyMessageInfo> mCallBusyMessageList = new ArrayList<>();
    private String[] defaultBusyStrArray;

    /**
     * Set when an accept request is sent and cleared in onCallConnected; while it is true,
     * clickDenyButton reports an error to the activity instead of declining.
     */
    private boolean isPressAcceptBtn = false;
    /**
     * Read by the deny animation's end listener, so the deny request only goes out after a real
     * deny click has started that animation.
     */
    private boolean isPressDenyBtn = false;

    /**
     * Shrinks the view from full size to zero about its own center (pivot 0.5 of its width and
     * height).
     */
    private Animation scaleDownAnimAcceptButton = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private Animation scaleDownAnimDenyButton = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private Animation scaleDownAnimHangupButton = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration or process change.
     */
    public AudioFirstCallFragment(){

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mView = inflater.inflate(R.layout.audio_call_fragment2, container, false);
        // Order matters: the field lookups in createComponent must run before initComponent,
        // setAnimation and setComponentEvent, which all use those fields.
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
        // Runs here rather than in onCreateView so the view is fully returned before the layout is
        // chosen from the activity's call action.
        showPreConnectCallUI();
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
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");
        // Dismisses any open consult option dialog so it does not outlive the view it highlights.
        hideConsultOptionPopup();
    }


    private void initValue(){
        isPressAcceptBtn = false;
        isPressDenyBtn = false;


        // Built-in busy replies always come first in the list shown by showCallBusyMessage.
        defaultBusyStrArray = this.getResources().getStringArray(R.array.call_busy_message);
    }

    private void createComponent() {
        callSendReceiveAvatar = (CircleImageView) mView.findViewById(R.id.callSendReceiveAvatar);
        opperName = mView.findViewById(R.id.opperName);
        opperNumber = mView.findViewById(R.id.opperNumber);
        callDurationTextView = mView.findViewById(R.id.callTime);
        consultDesc = mView.findViewById(R.id.consultDesc);

        funcKeyLayoutCardView = (CardView) mView.findViewById(R.id.funcKeyLayoutCardView);

        muteButtonWrap = mView.findViewById(R.id.muteButtonWrap);
        keypadWrap = mView.findViewById(R.id.keypadWrap);
        speakerButtonWrap = mView.findViewById(R.id.speakerButtonWrap);
        holdButtonWrap = mView.findViewById(R.id.holdButtonWrap);
        consultButtonWrap = mView.findViewById(R.id.consultButtonWrap);
        transferButtonWrap = mView.findViewById(R.id.transferButtonWrap);

        muteButton = mView.findViewById(R.id.muteButton);
        keypadButton = (ImageView) mView.findViewById(R.id.keypadButton);

        speakerButton = mView.findViewById(R.id.speakerButton);
        holdButton = mView.findViewById(R.id.holdButton);

        consultButton = mView.findViewById(R.id.consultButton);

        callingMuteText = mView.findViewById(R.id.callingMuteText);
        callingKeypadText = mView.findViewById(R.id.callingKeypadText);
        callingSpeakerText = mView.findViewById(R.id.callingSpeakerText);
        callingHoldText = mView.findViewById(R.id.callingHoldText);
        callingConsultText = (TextView) mView.findViewById(R.id.callingConsultText);

        acceptButton = mView.findViewById(R.id.acceptButton);
        hangupButton = mView.findViewById(R.id.hangupButton);
        denyButton = mView.findViewById(R.id.denyButton);
        bottom_white_layout = mView.findViewById(R.id.bottom_white_layout);

        container = (FrameLayout) mView.findViewById(R.id.container);
        container2 = (FrameLayout) mView.findViewById(R.id.container2);

        send_busy_message_btn = (LinearLayout) mView.findViewById(R.id.send_busy_message_btn);

        callBusyListView = (ListView) mView.findViewById(R.id.callBusyListView);
        // The listener is attached once, and it reads items by position from mCallBusyMessageList,
        // not from the adapter.
        callBusyListView.setOnItemClickListener(BusyCallMessageListClickListener);
    }

    private void initComponent() {
        // Every control starts hidden, and showPreConnectCallUI or showConnectedCallUI later
        // reveals only what the call state needs; INVISIBLE keeps each slot's space in the layout,
        // while GONE on the transfer slot removes it.
        callDurationTextView.setVisibility(View.GONE);
        consultDesc.setVisibility(View.GONE);

        muteButtonWrap.setVisibility(View.INVISIBLE);
        keypadWrap.setVisibility(View.INVISIBLE);
        speakerButtonWrap.setVisibility(View.INVISIBLE);
        holdButtonWrap.setVisibility(View.INVISIBLE);
        consultButtonWrap.setVisibility(View.INVISIBLE);
        transferButtonWrap.setVisibility(View.GONE);

        acceptButton.setVisibility(View.INVISIBLE);
        hangupButton.setVisibility(View.INVISIBLE);
        denyButton.setVisibility(View.INVISIBLE);
    }

    private void setAnimation(){
        scaleDownAnimAcceptButton.setDuration(300);
        // fillAfter keeps the button at zero size after the shrink ends instead of snapping back
        // to full size.
        scaleDownAnimAcceptButton.setFillAfter(true);
        scaleDownAnimAcceptButton.setStartOffset(0);

        scaleDownAnimDenyButton.setDuration(300);
        scaleDownAnimDenyButton.setFillAfter(true);
        scaleDownAnimDenyButton.setStartOffset(0);
        scaleDownAnimDenyButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(CallScreenActivity3.class.isInstance(getActivity())){
                    if(isPressDenyBtn){
                        ((CallScreenActivity3)getActivity()).requestCallDeny();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Hangup uses a longer 400 ms shrink, and the request is sent only at its end.
        scaleDownAnimHangupButton.setDuration(400);
        scaleDownAnimHangupButton.setFillAfter(true);
        scaleDownAnimHangupButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Disables the button again when the animation starts, so a second tap during the
                // shrink cannot start another hangup.
                hangupButton.setEnabled(false);
                hangupButton.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogHelper.e(TAG, "scaleDownAnimHangupButton onAnimationEnd");
                // The hangup reaches the activity only after the animation ends, so a tap takes
                // about 400 ms to take effect.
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
        consultButtonWrap.setOnClickListener(funcButtonClickListener);
        transferButtonWrap.setOnClickListener(funcButtonClickListener);

        acceptButton.setOnClickListener(callButtonClickListener);
        hangupButton.setOnClickListener(callButtonClickListener);
        denyButton.setOnClickListener(callButtonClickListener);

        send_busy_message_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle, and each reopen rebuilds the list so newly saved messages from
                // the database appear.
                if(callBusyListView.getVisibility() == View.VISIBLE){
                    callBusyListView.setVisibility(View.GONE);
                }
                else{
                    callBusyListView.setVisibility(View.VISIBLE);
                    showCallBusyMessage();
                }
            }
        });
    }

    private void showCallBusyMessage(){
        // Clearing first stops repeated opens from piling up duplicates; with, say, 3 resource
        // strings and 2 saved rows, the list holds exactly 5 entries after every open.
        mCallBusyMessageList.clear();

        for(int i = 0; i < defaultBusyStrArray.length; i++){
            CallBusyMessageInfo tempCallBusyMessageInfo = new CallBusyMessageInfo();
            // idx -1 and canDelete false mark the built-in resource messages, as opposed to the
            // database rows added below.
            tempCallBusyMessageInfo.idx = -1;
            tempCallBusyMessageInfo.canDelete = false;
            tempCallBusyMessageInfo.message = defaultBusyStrArray[i];

            mCallBusyMessageList.add(tempCallBusyMessageInfo);
        }

        // Saved messages are appended after the defaults, so a click at position 3 with 3 defaults
        // picks the first saved row.
        ArrayList<CallBusyMessageInfo> callBusyMessageInfoArrayList = DBManager.getInstance(getContext()).getAllCallBusyMessageList();
        for(CallBusyMessageInfo info : callBusyMessageInfoArrayList){
            mCallBusyMessageList.add(info);
        }

        callBusyMessageListAdapter = new CallBusyMessageListAdapter(getContext(), mCallBusyMessageList, false);
        callBusyListView.setAdapter(callBusyMessageListAdapter);
    }

    private void showPreConnectCallUI(){
        LogHelper.d(TAG,  "showPreConnectCallUI");
        // Locks the call screen to portrait before showing any controls.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        showOpperUserInfo();
        // If the action is neither value, only the caller's name, number and avatar are shown,
        // because initComponent left every button hidden.
        if(checkCallAction("receive_call")){
            showReceivePreConnectCallUI();
        }
        else if(checkCallAction("send_call")){
            showSendPreConnectCallUI();
        }
        else{
            LogHelper.e(TAG, "showPreConnectCallUI abnormal checkCallAction");
        }
    }

    private void showReceivePreConnectCallUI(){
        LogHelper.d(TAG,  "showReceivePreConnectCallUI");
        acceptButton.setVisibility(View.VISIBLE);
        acceptButton.setEnabled(true);

        denyButton.setVisibility(View.VISIBLE);
        denyButton.setEnabled(true);

        // Function keys stay hidden while the call is ringing and only appear in
        // showConnectedCallUI.
        hideFuncKeyLayout();

        // The busy-reply entry is only offered when MainMenu2 reports SMS parsing support.
        if(MainMenu2.isSupportParseSms(getContext())){
            send_busy_message_btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An outgoing call only needs a hangup button before it connects.
     */
    private void showSendPreConnectCallUI(){
        LogHelper.d(TAG,  "showSendPreConnectCallUI");
        hangupButton.setVisibility(View.VISIBLE);
        bottom_white_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Public so the activity can reveal the speaker toggle on an outgoing call before it connects.
     */
    public void showSendPreFuncBtn(){
        speakerButtonWrap.setVisibility(View.VISIBLE);
    }

    private void showConnectedCallUI(){
        LogHelper.d(TAG,  "showConnectedCallUI");
        callDurationTextView.setVisibility(View.VISIBLE);

        muteButtonWrap.setVisibility(View.VISIBLE);
        keypadWrap.setVisibility(View.VISIBLE);
        speakerButtonWrap.setVisibility(View.VISIBLE);
        bottom_white_layout.setVisibility(View.VISIBLE);

        showFuncKeyLayout();

        // Goes through the display methods so normal-login users get the INVISIBLE slot instead of
        // a working hold or consult button.
        displayHoldButton(true);
        displayConsultButton(true);
        // Syncs the highlight state from the activity, since mute or speaker may have changed
        // before the call connected.
        updateMuteBtn();
        updateSpeakerBtn();

        // On an incoming call, accept and deny give way to hangup, and hangup is made clickable
        // and enabled explicitly. On an outgoing call hangup is already showing.
        if(checkCallAction("receive_call")){
            acceptButton.setVisibility(View.INVISIBLE);
            denyButton.setVisibility(View.INVISIBLE);
            hangupButton.setClickable(true);
            hangupButton.setEnabled(true);
            hangupButton.setVisibility(View.VISIBLE);
        }
        // Busy replies make no sense once the call is connected.
        hideCallBusyMessageLayout();
    }

    private void hideCallBusyMessageLayout(){
        send_busy_message_btn.setVisibility(View.GONE);
        callBusyListView.setVisibility(View.GONE);
    }

    public void displayHoldButton(boolean ison){
        LogHelper.d(TAG, "displayHoldButton " + ison);
        // Normal-login users always get INVISIBLE, whatever ison is. For everyone else, false
        // gives GONE, which also frees the slot's layout space.
        if(CommUtil.isNormalLoginUser(getContext())){
            holdButtonWrap.setVisibility(View.INVISIBLE);
            return;
        }

        if(ison){
            holdButtonWrap.setVisibility(View.VISIBLE);
        }
        else{
            holdButtonWrap.setVisibility(View.GONE);
        }
    }

    public void displayConsultButton(boolean ison){
        LogHelper.d(TAG, "displayConsultButton " + ison);
        if(CommUtil.isNormalLoginUser(getContext())){
            consultButtonWrap.setVisibility(View.INVISIBLE);
            return;
        }

        if(ison){
            consultButtonWrap.setVisibility(View.VISIBLE);
        }
        else{
            consultButtonWrap.setVisibility(View.GONE);
        }
    }

    private void showOpperName(){
        opperName.setText(getOpperName());
    }

    private void showOpperNumber(){
        // The raw number from the activity is reformatted by CommUtil before display.
        opperNumber.setText(CommUtil.changePhoneNumberFormat(getOpperNumber()));
    }

    private void showOpperAvater(){
        String opperAvatar = getOpperAvatar();

        displayAvatarImage(opperAvatar);
    }


    public void displayAvatarImage(String avatarPicture){
        // A null or empty URL loads the default person icon, and a failed load falls back to the
        // same icon through error(); dontAnimate drops Glide's transition so the image appears at
        // once.
        if(TextUtils.isEmpty(avatarPicture)){
            Glide.with(this).load(R.drawable.ic_person_circle).dontAnimate().into(callSendReceiveAvatar);
        }
        else{
            Glide.with(this).load(avatarPicture).error(R.drawable.ic_person_circle).dontAnimate().into(callSendReceiveAvatar);
        }
    }


    /**
     * Compares the given action to the activity's current action. With any other host the current
     * action is the empty string, so for example checkCallAction("receive_call") returns false.
     */
    public boolean checkCallAction(String callAction){
        String currentAction = "";
        if(CallScreenActivity3.class.isInstance(getActivity())){
            currentAction = ((CallScreenActivity3)getActivity()).getCallAction();
        }

        return callAction.equals(currentAction);
    }

    private String getOpperName(){
        // The unknown-caller string is used only when the host is not CallScreenActivity3;
        // otherwise whatever the activity returns is shown.
        String opper = getString(R.string.call_unknown_incomming_call);
        if(CallScreenActivity3.class.isInstance(getActivity())) {
            opper = ((CallScreenActivity3) getActivity()).getOpperName();
        }

        return opper;
    }

    private String getOpperNumber(){
        String opperNumber = null;
        if(CallScreenActivity3.class.isInstance(getActivity())) {
            opperNumber = ((CallScreenActivity3) getActivity()).getOpperNumber();
        }

        return opperNumber;
    }

    private String getOpperAvatar(){
        String opperAvartar = null;
        if(CallScreenActivity3.class.isInstance(getActivity())) {
            opperAvartar = ((CallScreenActivity3) getActivity()).getOpperAvatar();
        }
        return opperAvartar;
    }

    private boolean getHold(){
        boolean hold = false;
        if(CallScreenActivity3.class.isInstance(getActivity())) {
            hold = ((CallScreenActivity3) getActivity()).getHold();
        }
        return hold;
    }

    public boolean getSpeakerOnStatus(){
        boolean speakerOn = false;
        if(CallScreenActivity3.class.isInstance(getActivity())){
            speakerOn = ((CallScreenActivity3)getActivity()).getSpeakerOnStatus();
        }
        return speakerOn;
    }

    private boolean getAudioMuteStatus(){
        boolean muteStatus = false;
        if(CallScreenActivity3.class.isInstance(getActivity())){
            muteStatus = ((CallScreenActivity3)getActivity()).getAudioMuteStatus();
        }
        return muteStatus;
    }

    /**
     * One listener serves accept, deny and hangup, dispatching by view id.
     */
    View.OnClickListener callButtonClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.acceptButton:
                    clickAcceptButton();
                    break;
                case R.id.denyButton:
                    clickDenyButton();
                    break;
                case R.id.hangupButton:
                    clickHangupButton();
                    break;
                default:
                    LogHelper.e(TAG, "oh~ no.. unKnown id");
                    break;
            }
        }
    };

    /**
     * Bound to the wrap layouts, not the inner icons, so taps anywhere on a key's wrap are
     * dispatched here by id.
     */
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
                case R.id.consultButtonWrap:
                    clickConsultButton();
                    break;
            }
        }
    };

    public void clickAcceptButton(){
        LogHelper.d(TAG, "clickAcceptButton");
        if(CallScreenActivity3.class.isInstance(getActivity())) {
            // The flag is set only when a request is actually sent, and it makes any later deny,
            // including the one after a busy SMS, report an error instead.
            isPressAcceptBtn = true;
            ((CallScreenActivity3)getActivity()).requestCallAccept("clickAcceptButton");
        }
    }

    private void clickHangupButton() {
        LogHelper.d(TAG, "clickHangupButton");
        // Disabling first blocks a double tap; the real request comes from the animation's end
        // listener.
        hangupButton.setEnabled(false);
        hangupButton.setClickable(false);
        hangupButton.startAnimation(scaleDownAnimHangupButton);
    }

    public void requestCallHanup(){
        LogHelper.d(TAG, "requestCallHanup");
        if(CallScreenActivity3.class.isInstance(getActivity())) {
            ((CallScreenActivity3)getActivity()).requestCallHanup();
        }
    }

    public void clickDenyButton(){
        LogHelper.d(TAG, "clickDenyButton");
        // Once accept has been sent, declining is refused: the activity is told of the error and
        // no animation starts.
        if(isPressAcceptBtn){
            LogHelper.d(TAG, "clickDenyButton, but isPressAcceptBtn is true");
            if(CallScreenActivity3.class.isInstance(getActivity())) {
                ((CallScreenActivity3)getActivity()).requestCallDenyError();
            }
            return;
        }
        isPressDenyBtn = true;
        // Hides the busy-reply UI, then shrinks both ringing buttons; the deny request itself
        // fires when the deny shrink ends. This also runs after a busy SMS has been sent.
        hideCallBusyMessageLayout();
        acceptButton.setEnabled(false);
        acceptButton.setClickable(false);
        acceptButton.startAnimation(scaleDownAnimAcceptButton);

        denyButton.setEnabled(false);
        denyButton.setClickable(false);
        denyButton.startAnimation(scaleDownAnimDenyButton);
    }


    private void clickMuteButton(){
        LogHelper.d(TAG, "clickMuteButton");
        if(CallScreenActivity3.class.isInstance(getActivity())){
            ((CallScreenActivity3)getActivity()).callMute();
        }
    }

    private void clickKeyPadButton() {
        LogHelper.d(TAG, "clickKeyPadButton");
        showDTMFFragment();
    }


    private void showDTMFFragment(){
        LogHelper.d(TAG, "showDTMFFragment");
        container.setVisibility(View.VISIBLE);

        // A new keypad is created on each open and replaces any picker that container is holding.
        dtmfFragment = new SendDTMFFragment();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, dtmfFragment);
        fragmentTransaction.commit();
        // Runs the commit at once, so the keypad is in place before this method returns.
        getChildFragmentManager().executePendingTransactions();
    }

    private void hideDTMFFragment(){
        LogHelper.d(TAG, "hideDTMFFragment");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
        // Acts only when container is visible and holds the keypad; it then clears dtmfFragment
        // and hides container, so backPress and the speaker and duration forwarding stop treating
        // the keypad as open.
        if(fragment != null && SendDTMFFragment.class.isInstance(fragment)){
            if(container.getVisibility() == View.VISIBLE){
                transaction.remove(fragment);
                dtmfFragment = null;
                container.setVisibility(View.GONE);
            }
        }
    }


    public void updateMuteBtn(){
        boolean muteStatus = getAudioMuteStatus();

        // Icon and label are highlighted together from the activity's mute state.
        setSelectColorFilter(muteButton, muteStatus);
        setSelectColorFilter(callingMuteText, muteStatus);
    }

    public void clickSpeakerButton(){
        LogHelper.d(TAG, "clickSpeakerButton");
        if(CallScreenActivity3.class.isInstance(getActivity())){
            ((CallScreenActivity3)getActivity()).callSpeaker();
        }
    }


    public void updateSpeakerBtn(){
        boolean isSpeakerOn = getSpeakerOnStatus();

        setSelectColorFilter(speakerButton, isSpeakerOn);
        setSelectColorFilter(callingSpeakerText, isSpeakerOn);

        // Keeps the keypad's own speaker button in step while the keypad is open.
        if(dtmfFragment != null){
            dtmfFragment.updateSpeakerBtn();
        }
    }


    public void clickHoldButton(){
        LogHelper.d(TAG, "clickHoldButton");
        // The activity decides whether this tap holds or resumes the call.
        if(CallScreenActivity3.class.isInstance(getActivity())){
            ((CallScreenActivity3)getActivity()).clickHoldButton();
        }
    }
    /**
     * Called when a consult picker opens, so the first call waits on hold while the user chooses.
     */
    private void setHold(){

        if(CallScreenActivity3.class.isInstance(getActivity())){
            ((CallScreenActivity3)getActivity()).setHold();
        }
    }

    /**
     * Used only through cancelConsultMenu, when a picker returns with nothing chosen.
     */
    private void unHold(){

        if(CallScreenActivity3.class.isInstance(getActivity())){
            ((CallScreenActivity3)getActivity()).unHold();
        }
    }

    public void updateHoldBtn(){
        if(getHold()){
            setSelectColorFilter(holdButton, true);
            setSelectColorFilter(callingHoldText, true);

            // While the call is held the keypad key is hidden, and it reappears when the call is
            // resumed.
            keypadWrap.setVisibility(View.INVISIBLE);
        }
        else{
            setSelectColorFilter(holdButton, false);
            setSelectColorFilter(callingHoldText, false);

            keypadWrap.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Non-null from showConsultOptionPopup until hideConsultOptionPopup. The option buttons
     * dismiss the dialog without clearing this field.
     */
    private Dialog consultOptionDlg = null;
    private void clickConsultButton(){
        LogHelper.d(TAG, "clickConsultButton");

        showConsultOptionPopup();
    }

    private void showConsultOptionPopup(){
        consultOptionDlg = new Dialog(getContext());
        consultOptionDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        consultOptionDlg.setCancelable(true);
        consultOptionDlg.setContentView(R.layout.popup_call_select_option);
        // The transparent window background lets the layout's own shape show, and dimming the
        // screen behind it to 0.3 keeps the call screen visible.
        consultOptionDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        consultOptionDlg.getWindow().setDimAmount(0.3f);

        Button selectOrgButton = (Button) consultOptionDlg.findViewById(R.id.selectOrgButton);
        Button selectContactButton = (Button) consultOptionDlg.findViewById(R.id.selectContactButton);
        Button selectInputButton = (Button) consultOptionDlg.findViewById(R.id.selectInputButton);

        // The consult key stays highlighted while the dialog or a picker is open; a cancel resets
        // it here, and a picker result resets it in the notifySelect methods.
        setSelectColorFilter(consultButton, true);
        setSelectColorFilter(callingConsultText, true);
        consultOptionDlg.show();

        // Fires only on back or outside-tap cancels, not on the dismiss calls made by the option
        // buttons.
        consultOptionDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setConsultButtonColor(false);
            }
        });

        selectOrgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogHelper.d(TAG, "selectOrgButton");
                consultOptionDlg.dismiss();
                showOrganizationFragment();
                // Holds the first call after the picker is shown; the result arrives later through
                // notifySelectOrgUserInfo.
                setHold();
            }
        });

        selectContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogHelper.d(TAG, "selectContactButton");
                consultOptionDlg.dismiss();
                showContactFragment();
                setHold();
            }
        });

        selectInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogHelper.d(TAG, "selectInputButton");
                consultOptionDlg.dismiss();
                showDialFragment();
                setHold();
            }
        });
    }

    public void cancelConsultMenu(){
        LogHelper.d(TAG, "cancelConsultMenu");
        // Resumes the first call that was held when the picker opened.
        unHold();
    }

    public void requestConsultCall(String number){
        LogHelper.d(TAG, "requestConsultCall number = " + number);
        // The activity creates the second call screen for this number; the first call stays on
        // hold.
        if(CallScreenActivity3.class.isInstance(getActivity())){
            ((CallScreenActivity3)getActivity()).createAudioSecondCallFragment(number);
        }
    }

    public void hideConsultOptionPopup(){
        if(consultOptionDlg != null){
            LogHelper.d(TAG, "hideConsultOptionPopup");
            consultOptionDlg.dismiss();
            consultOptionDlg = null;
            setConsultButtonColor(false);
        }
    }

    private void setConsultButtonColor(boolean flag){
        setSelectColorFilter(consultButton, flag);
        setSelectColorFilter(callingConsultText, flag);
    }

    private void showOrganizationFragment(){
        LogHelper.d(TAG, "showOrganizationFragment");

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        // The picker receives mode 1 in its arguments.
        args.putInt("mode", 1);

        OrganizationFragment2 organizationFragment2 = new OrganizationFragment2();
        organizationFragment2.setArguments(args);

        fragmentTransaction.replace(R.id.container, organizationFragment2);
        fragmentTransaction.commit();
        // Commits at once so the picker is in place before container is made visible.
        getChildFragmentManager().executePendingTransactions();
        container.setVisibility(View.VISIBLE);
    }

    private void hideOrganizationFragment(){
        LogHelper.d(TAG, "hideDTMFFragment");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
        // Acts only when container is visible and holds the organization picker, so a stray call
        // after the picker has closed does nothing.
        if(fragment != null && OrganizationFragment2.class.isInstance(fragment)){
            if(container.getVisibility() == View.VISIBLE){
                transaction.remove(fragment);
                transaction.commit();
                container.setVisibility(View.GONE);
            }
        }
    }

    public void notifySelectOrgUserInfo(OrgUserInfo user){

        // A null user means the picker closed without a choice, so the held call is resumed.
        if(user != null){
            LogHelper.d(TAG, "notifySelectOrgUserInfo = " + user.username + " , user.voip = " + user.voip);
            // Extra characters are stripped from the VoIP number first. If nothing is left, only a
            // toast is shown: the call is neither dialed nor unheld.
            String number = CommUtil.removeExtraStringInPhoneNumber(user.voip);

            if(number == null || number.isEmpty()){
                LogHelper.d(TAG, "notifySelectOrgUserInfo number error");
                Toast.makeText(getContext(), R.string.call_invalid_phone_number, Toast.LENGTH_SHORT).show();
            }
            else{
                LogHelper.d(TAG, "DIAL Second Call " + number);
                requestConsultCall(number);
            }
        }
        else{
            cancelConsultMenu();
        }

        // Every outcome clears the consult highlight and closes the picker.
        setConsultButtonColor(false);
        hideOrganizationFragment();
    }

    private void showContactFragment(){
        LogHelper.d(TAG, "showContactFragment");

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        // The contact picker is created with 2 as its argument and replaces whatever container
        // holds.
        ContactFragment contactFragment = ContactFragment.newInstance(2);
        fragmentTransaction.replace(R.id.container, contactFragment);
        fragmentTransaction.commit();
        getChildFragmentManager().executePendingTransactions();
        container.setVisibility(View.VISIBLE);
    }

    private void hideContactFragment(){
        LogHelper.d(TAG, "hideContactFragment");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
        if(fragment != null && ContactFragment.class.isInstance(fragment)){
            if(container.getVisibility() == View.VISIBLE){
                transaction.remove(fragment);
                transaction.commit();
                container.setVisibility(View.GONE);
            }
        }
    }


    public void notifySelectContactInfo(ContactsInfo contactsInfo){
        LogHelper.d(TAG, "notifySelectContactInfo");
        if(contactsInfo != null){
            // Uses the contact's representative number, cleaned the same way as the organization
            // path, before the empty check.
            String number = ContactUtil.findRepresentNumber(contactsInfo);
            number = CommUtil.removeExtraStringInPhoneNumber(number);


            if(number == null || number.isEmpty()){
                LogHelper.d(TAG, "notifySelectContactInfo number error");
                Toast.makeText(getContext(), R.string.call_invalid_phone_number, Toast.LENGTH_SHORT).show();
            }
            else{
                LogHelper.d(TAG, "DIAL Second Call " + number);
                requestConsultCall(number);
            }
        }
        else{
            cancelConsultMenu();
        }
        setConsultButtonColor(false);
        hideContactFragment();
    }

    private void showDialFragment(){
        LogHelper.d(TAG, "showDialFragment");

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The dial pad goes into container2 as a new instance each time.
        fragmentTransaction.replace(R.id.container2, DialFragment3.newInstance());
        fragmentTransaction.commit();
        getChildFragmentManager().executePendingTransactions();
        container2.setVisibility(View.VISIBLE);
    }

    private void hideDialFragment(){
        LogHelper.d(TAG, "hideDialFragment");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container2);
        if(fragment != null && DialFragment3.class.isInstance(fragment)){
            if(container2.getVisibility() == View.VISIBLE){
                transaction.remove(fragment);
                transaction.commit();
                container2.setVisibility(View.GONE);
            }
        }
    }

    public void notifySelectDialNumber(String number){
        LogHelper.d(TAG, "notifySelectDialNumber");
        // Only null counts as a cancel; a non-null number, even an empty one, goes to
        // requestConsultCall without the cleaning and empty check the other pickers apply.
        if(number != null){
            LogHelper.d(TAG, "notifySelectDialNumber = " + number);
            requestConsultCall(number);
        }
        else{
            cancelConsultMenu();
        }
        setConsultButtonColor(false);
        hideDialFragment();
    }

    public void setSelectColorFilter(View v, boolean isPress){
        // Highlight coloring is done by the activity, and with any other host nothing changes.
        if(CallScreenActivity3.class.isInstance(getActivity())){
            ((CallScreenActivity3)getActivity()).setSelectColorFilter(v, isPress);
        }
    }

    public void showOpperUserInfo(){
        showOpperName();
        showOpperNumber();
        showOpperAvater();
    }

    public void onCallConnected(){
        LogHelper.d(TAG, "onCallConnected");

        // Clearing the flag lets a later clickDenyButton take its normal path instead of reporting
        // an error.
        isPressAcceptBtn = false;
        showConnectedCallUI();
    }

    public void updateCallDuration(String callDuration) {
        callDurationTextView.setText(callDuration);
        // The keypad shows its own copy of the duration, so each tick is forwarded while it is
        // open.
        if(dtmfFragment != null){
            dtmfFragment.updateCallTime(callDuration);
        }
    }

    public void showFuncKeyLayout(){
        funcKeyLayoutCardView.setVisibility(View.VISIBLE);
    }

    public void hideFuncKeyLayout(){
        funcKeyLayoutCardView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the function wraps and hangup are toggled; accept and deny keep their state.
     */
    public void setFuncBtnEnable(boolean enable){
        muteButtonWrap.setEnabled(enable);
        keypadWrap.setEnabled(enable);
        speakerButtonWrap.setEnabled(enable);
        holdButtonWrap.setEnabled(enable);
        consultButtonWrap.setEnabled(enable);
        transferButtonWrap.setEnabled(enable);

        hangupButton.setEnabled(enable);
    }

    public void backPress(){
        LogHelper.d(TAG, "backPress");
        // Closes the keypad first, then forwards the back press to any picker in either container;
        // because the two containers are checked separately, both a picker in container and a dial
        // pad in container2 receive it.
        if(dtmfFragment != null){
            hideDTMFFragment();
        }
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
        if(fragment != null && OrganizationFragment2.class.isInstance(fragment)){
            ((OrganizationFragment2)fragment).pressBackkey();
        }
        else if(fragment != null && ContactFragment.class.isInstance(fragment)){
            ((ContactFragment)fragment).pressBackkey();
        }

        fragment = getChildFragmentManager().findFragmentById(R.id.container2);
        if (fragment != null && DialFragment3.class.isInstance(fragment)) {
            ((DialFragment3) fragment).pressBackkey();
        }
    }




    AdapterView.OnItemClickListener BusyCallMessageListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position maps straight into mCallBusyMessageList, defaults first and then saved
            // rows, in the order showCallBusyMessage built it.
            CallBusyMessageInfo info = mCallBusyMessageList.get(position);
            LogHelper.d(TAG, "send call busy message : " + info.message);

            String pay_type = DBManager.getInstance(getContext()).selectUserInfo().payment_type;
            // Payment type "1" first asks the server how many messages may still be sent; "2"
            // sends directly; any other value sends nothing and shows a toast. rep_number is null
            // from here, so the callback number comes from preferences.
            if ( "1".equals(pay_type) ) {
                requestCheckSmsCount(info.message, getOpperNumber(), null);
            }
            else if ( "2".equals(pay_type) ) {
               sendCallBusySmsMessage(info.message, getOpperNumber(), null);
            } else {
                Toast.makeText(getContext(), "unknown Payment type", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private String makeSmsSingleRoomKey(String opponetNumber){
        // The other party is wrapped with zeroed and empty extra fields so both members can be
        // sorted the same way.
        ChattingMemberInfo notMeUser = new ChattingMemberInfo(opponetNumber, 0, "", "");
        String mySmsDN = SharedPreferenceManager.getMySmsDN(getContext());
        // Falls back to the account's SIP id from the database when no SMS number is stored in
        // preferences.
        if(mySmsDN.isEmpty()){
            LogHelper.d(TAG, "makeSmsSingleRoomKey mySMSDN is empty");
            mySmsDN = DBManager.getInstance(getContext()).selectUserInfo().user_sip_id;
        }

        ChattingMemberInfo me = new ChattingMemberInfo(mySmsDN, 0, "", "");
        // userid 기준으로 소팅한다.
        ArrayList<ChattingMemberInfo> room_members = new ArrayList<>();
        room_members.add(me);
        room_members.add(notMeUser);

        // Sorting makes the key independent of who sends; if the ordering puts 1001 before 1002,
        // both sides get "1001_1002".
        Collections.sort(room_members);

        String roomKey = room_members.get(0).userid + "_" + room_members.get(1).userid;
        LogHelper.e(TAG, "makeSingleRoomKey roomKey = "+roomKey);
        return roomKey;
    }

    private void requestCheckSmsCount(String msg, String to_user, String rep_number){
        String msg_type;
        // checkSmsOrLms returning 1 means the message is sent as LMS; any other value means SMS.
        // The type is sent so the server reports the count for that kind.
        if(CommUtil.checkSmsOrLms(msg) == 1){
            msg_type = "LMS";
        }
        else{
            msg_type = "SMS";
        }
        LogHelper.d(TAG, "requestCheckSmsCount msg_type : " + msg_type);
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("from_user", SharedPreferenceManager.getMySmsDN(getContext()));
        params.put("type", msg_type);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        // Request id 101 fetches the remaining message count, and the answer comes back through
        // the callback set below.
        AsyncSettingsServerHttp request1 = new AsyncSettingsServerHttp(101, params);
        request1.setRequestGetPrepaidSmsCount(new AsyncSettingsServerHttp.GetPrepaidSmsCount() {
            @Override
            public void notifySmsCount(int count) {
                LogHelper.d(TAG, "notifySmsCount = " + count);
                // The count may arrive after the fragment has left its activity, so it is ignored
                // unless the fragment is still added.
                if (isAdded()) {
                    // Zero or a negative count only shows the low-balance toast and stops the
                    // chain; a positive count goes on to create the room and send.
                    if (count <= 0) {
                        Toast.makeText(getContext(), "잔액이 부족합니다. SMS 잔액을 충전해 주세요!", Toast.LENGTH_SHORT).show();
                    } else {
                        sendCallBusySmsMessage(msg, to_user, rep_number);
                    }
                }
            }
        });
        request1.execute();
    }


    private void sendCallBusySmsMessage(String msg, String to_user, String rep_number){
        LogHelper.d(TAG, "sendCallBusySmsMessage " + to_user + ", " + msg);

        // First step of sending: the shared room is created or confirmed on the server before any
        // message is posted to it.
        String roomId = makeSmsSingleRoomKey(to_user);
        String mySmsDN = SharedPreferenceManager.getMySmsDN(getContext());

        JSONObject smsSingleRoomInfoJSONObj = new JSONObject();
        try{
            smsSingleRoomInfoJSONObj.put("from_user", mySmsDN);
            smsSingleRoomInfoJSONObj.put("room_id", roomId);
            smsSingleRoomInfoJSONObj.put("to_user", to_user);
            smsSingleRoomInfoJSONObj.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        }
        catch (Exception e){
            // If the request body cannot be built, the reply is silently dropped and the call is
            // not declined.
            return;
        }


        int API_ID = 2108;
        // Request 2108 creates the single SMS room for this pair of numbers.
        VolleyHttpRequest createSingleRoomRequest = new VolleyHttpRequest(API_ID, smsSingleRoomInfoJSONObj);
        createSingleRoomRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try{
                    JSONObject responseObj = new JSONObject(result);
                    LogHelper.d(TAG, "execCreateSingleSmsRoom " + responseObj.toString(2));
                    int code = responseObj.getInt("code");
                    String resultValue = responseObj.getString("result");
                    // Only code 200 together with result "success" moves on to sending. Parse
                    // errors are only logged, and a network error does nothing, so the call keeps
                    // ringing in both cases.
                    if(code == 200 && resultValue.equals("success")) {
                        requestSendCallBusySmsMessage(msg, to_user, rep_number);
                    }
                }catch (Exception e){
                    LogHelper.e(TAG, "error execCreateSingleSmsRoom " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    private void requestSendCallBusySmsMessage(String msg, String to_user, String rep_number){
        LogHelper.d(TAG, "requestSendCallBusySmsMessage " + to_user + ", " + msg);
        String roomId = makeSmsSingleRoomKey(to_user);
        String mySmsDN = SharedPreferenceManager.getMySmsDN(getContext());
        String pay_type = DBManager.getInstance(getContext()).selectUserInfo().payment_type;
        // client_key joins the own SMS number and the current UTC time with "-", giving each
        // message its own key.
        String mykey = mySmsDN + "-" + CommUtil.getCurrentUTCTime();
        String defaultNumber = mySmsDN;
        String mySendNumber = SharedPreferenceManager.getSmsChangedSendNumber(getContext());
        String callback_no = mySendNumber;

        // "Default" 이면 나의 번호로 보낸다.
        if(mySendNumber.equalsIgnoreCase("Default") || mySendNumber.isEmpty()){
            callback_no = defaultNumber;
        }

        // 받는 번호에서 rep_number 가 있으면 그 값으로 callback_no 선언.
        if(rep_number != null && !rep_number.isEmpty()){
            callback_no = rep_number;
        }

        JSONObject sendMessageJSONObj = new JSONObject();
        try{
            sendMessageJSONObj.put("from_user", mySmsDN);
            // The own SMS number is sent as both the sender id and the sender name.
            sendMessageJSONObj.put("from_name", mySmsDN);
            sendMessageJSONObj.put("room_id", roomId);
            sendMessageJSONObj.put("to_user", to_user);
            sendMessageJSONObj.put("msg_type", "text");
            sendMessageJSONObj.put("msg", msg);
            sendMessageJSONObj.put("user_type", pay_type);
            sendMessageJSONObj.put("client_key", mykey);
            sendMessageJSONObj.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            sendMessageJSONObj.put("callback_no", callback_no);

        }
        catch (Exception e){
            return;
        }


        // Request 2107 posts the text message into the room built from the same room key.
        int API_ID = 2107;
        VolleyHttpRequest sendMessageRequest = new VolleyHttpRequest(API_ID, sendMessageJSONObj);
        sendMessageRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                LogHelper.d(TAG, "send busy sms success, so clickDenyButton");
                // Any response body counts as sent, without its content being checked, and the
                // call is then declined through the normal deny path; a network error leaves the
                // call ringing.
                clickDenyButton();
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }
}
