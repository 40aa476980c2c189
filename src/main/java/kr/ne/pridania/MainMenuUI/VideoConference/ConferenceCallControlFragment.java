/*
 * Shows the in-call control bar and turns button taps into calls on an OnVideoControlEvent
 * listener supplied through setCallback. Camera, microphone and speaker state live in three
 * booleans. The click handler flips them, recolors the buttons through setSelectColorFilter and
 * reports the new value to the listener. When the host is ConferenceActivity, the camera and
 * microphone toggles are first checked against that activity's AdminControlInfo, and an admin
 * option menu forwards its items to that activity. Views are bound in onCreateView, and onStart
 * reads the call arguments and repaints the buttons, so the public setters change only state until
 * the next repaint.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class ConferenceCallControlFragment extends Fragment {
    private static final String TAG = ConferenceCallControlFragment.class.getSimpleName();
    private View controlView;
    private ImageButton button_call_disconnect;
    private ImageButton button_call_switch_camera;
    private ImageButton button_camera_enable, button_audio_enable, button_audio_level;
    private ImageButton button_chat, button_add_chat_member, button_settings;
    private ImageButton adminOptionBtn;

    /**
     * Set from the VIDEO_CALL_ENABLE argument in onStart. When false, the camera switch, camera
     * toggle and settings buttons are hidden.
     */
    private boolean videoCallEnabled = true;
    private boolean onlyVoiceChat = false;

    /**
     * These three booleans are the source of truth for button colors. The update*Btn methods read
     * them, and both the click handler and the public setters write them.
     */
    private boolean cameraEnable = true;
    private boolean audioEnable = true;
    private boolean audioSpeaker = false;
    /**
     * Keeps the last toast from logAndToast so the next one can cancel it, which stops rapid taps
     * from queueing a line of messages.
     */
    private Toast logToast;

    private TextView chat_number_bage_cnt;
    private LinearLayout chat_number_bage_img;

    private LinearLayout optionMenu;
    private LinearLayout allSettingBtn;
    private LinearLayout changeAdminBtn;
    private LinearLayout drawBoardBtn;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.fragment_conference_control, container, false);

        button_call_disconnect  = controlView.findViewById(R.id.button_call_disconnect);
        button_call_switch_camera = controlView.findViewById(R.id.button_call_switch_camera);
        button_camera_enable    = controlView.findViewById(R.id.button_camera_enable);
        button_audio_enable     = controlView.findViewById(R.id.button_audio_enable);
        button_audio_level      = controlView.findViewById(R.id.button_audio_level);
        button_chat             = controlView.findViewById(R.id.button_chat);
        button_add_chat_member  = controlView.findViewById(R.id.button_add_chat_member);
        button_settings         = controlView.findViewById(R.id.button_settings);
        adminOptionBtn          = controlView.findViewById(R.id.adminOptionBtn);
        optionMenu              = controlView.findViewById(R.id.optionMenu);
        allSettingBtn           = controlView.findViewById(R.id.allSettingBtn);
        changeAdminBtn          = controlView.findViewById(R.id.changeAdminBtn);
        drawBoardBtn            = controlView.findViewById(R.id.drawBoardBtn);

        chat_number_bage_img    = controlView.findViewById(R.id.chat_number_bage_img);
        // The unread badge stays hidden until showMyUnreadMsgCnt receives a positive count.
        chat_number_bage_img.setVisibility(View.GONE);
        chat_number_bage_cnt    = controlView.findViewById(R.id.chat_number_bage_cnt);

        button_call_disconnect.setOnClickListener(clickListener);
        button_call_switch_camera.setOnClickListener(clickListener);
        button_camera_enable.setOnClickListener(clickListener);
        button_audio_enable.setOnClickListener(clickListener);
        button_audio_level.setOnClickListener(clickListener);
        button_chat.setOnClickListener(clickListener);
        button_add_chat_member.setOnClickListener(clickListener);
        button_settings.setOnClickListener(clickListener);
        adminOptionBtn.setOnClickListener(clickListener);

        allSettingBtn.setOnClickListener(optionMenuClickListener);
        changeAdminBtn.setOnClickListener(optionMenuClickListener);
        drawBoardBtn.setOnClickListener(optionMenuClickListener);

        // VideoCallActivity 내부의 callControFragment에서 사용되는 경우에 대응을 위해서
        if(getActivity() instanceof VideoCallActivity) {
            // Removes the chat and admin controls, which only ConferenceActivity acts on, and
            // forces the hang-up button visible for this host.
            controlView.findViewById(R.id.button_chat_layout).setVisibility(View.GONE);
            adminOptionBtn.setVisibility(View.GONE);
            button_call_disconnect.setVisibility(View.VISIBLE);
        }


        return controlView;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are ignored until setCallback has supplied a listener. This covers every
            // button, including the admin menu toggle, which does not itself use the listener.
            if(events == null) return;
            switch(view.getId()){
                case R.id.button_call_disconnect:
                    events.onCallHangUp();
                    break;
                case R.id.button_call_switch_camera:
                    events.onCameraSwitch();
                    break;
                case R.id.button_camera_enable:
                    // The admin check runs only under ConferenceActivity. When video_disable is
                    // "1", the method returns before cameraEnable, the button color or the
                    // listener is touched.
                    if( ConferenceActivity.class.isInstance(getActivity()) ) {
                        AdminControlInfo adminControlInfo = ((ConferenceActivity)getActivity()).getMyAdminControlInfo();
                        if( adminControlInfo != null && adminControlInfo.video_disable.equals("1") ) {
                            LogHelper.d(TAG, "can not change video.. Now admin video control");
                            Toast.makeText(getContext(), R.string.video_conference_now_control_from_admin_cant_board, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // State is flipped before updateVideoBtn so the color matches the new value.
                    // For example, true becomes false, updateVideoBtn passes !false = true, and
                    // the button gets the selected tint.
                    cameraEnable = !cameraEnable;
                    if(cameraEnable) logAndToast(R.string.call_video_call_camera_unmute);
                    else             logAndToast(R.string.call_video_call_camera_mute);
                    updateVideoBtn();
                    events.onCameraEnable(cameraEnable);
                    break;
                case R.id.button_audio_enable:
                    // Same rule as the camera toggle, but keyed on mute_disable.
                    if( ConferenceActivity.class.isInstance(getActivity()) ) {
                        AdminControlInfo adminControlInfo = ((ConferenceActivity)getActivity()).getMyAdminControlInfo();
                        if( adminControlInfo != null && adminControlInfo.mute_disable.equals("1") ) {
                            LogHelper.d(TAG, "can not change audio.. Now admin audio control");
                            Toast.makeText(getContext(), R.string.video_conference_now_control_from_admin_cant_board, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    audioEnable = !audioEnable;
                    if(audioEnable) logAndToast(R.string.call_video_call_audio_unmute);
                    else            logAndToast(R.string.call_video_call_audio_mute);
                    updateAudioBtn();
                    events.onAudioEnable(audioEnable);
                    break;
                case R.id.button_audio_level:
                    // The speaker has no admin check, so it always toggles.
                    audioSpeaker = !audioSpeaker;
                    if(audioSpeaker) logAndToast(R.string.call_video_call_speaker_on);
                    else             logAndToast(R.string.call_video_call_speaker_off);
                    updateSpeakerBtn();
                    events.onSpeakerSet(audioSpeaker);
                    break;

                case R.id.button_chat:
                    events.onChatDisplay();
                    break;
                case R.id.button_add_chat_member:
                    events.onAddChatMember();
                    break;
                case R.id.button_settings:
                    events.onSettings();
                    break;

                case R.id.adminOptionBtn:
                    // The admin option menu opens and closes on alternate taps, based on its
                    // current visibility.
                    if( isAdminMenuShowing() ) hideAdminOptonMenu();
                    else                       showAdminOptonMenu();
                    break;
            }
        }
    };

    View.OnClickListener optionMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each item acts only when the host is ConferenceActivity. Under any other host, the
            // tap just closes the menu.
            switch(view.getId()){
                case R.id.allSettingBtn:
                    if( ConferenceActivity.class.isInstance(getActivity()) ) {
                        ((ConferenceActivity)getActivity()).showAdminControlOptionPopup("admin", true);
                    }
                    break;
                case R.id.changeAdminBtn:
                    if( ConferenceActivity.class.isInstance(getActivity()) ) {
                        ConferenceActivity conferenceActivity = ((ConferenceActivity)getActivity());
                        conferenceActivity.onClickAdminChangeOptionmenu();
                    }
                    break;
                case R.id.drawBoardBtn:
                    if( ConferenceActivity.class.isInstance(getActivity()) ) {
                        ((ConferenceActivity)getActivity()).showDrawingBoard();
                    }
                    break;
            }
            // Runs after all three registered items, so the menu closes after any choice.
            hideAdminOptonMenu();
        }
    };

    /**
     * Contract the host implements. Each method maps to one control button, and the boolean
     * methods receive the state after the toggle.
     */
    public interface OnVideoControlEvent{
        void onCallHangUp();
        void onCameraSwitch();

        void onAddChatMember();
        void onCameraEnable(boolean enable);
        void onAudioEnable(boolean enable);
        void onSpeakerSet( boolean speaker );
        void onChatDisplay();
        void onSettings();
    }
    private OnVideoControlEvent events;

    @Override
    public void onStart() {
        super.onStart();

        // The arguments are re-read on every onStart, so returning to the screen reapplies them.
        Bundle bundle = getArguments();
        if(bundle != null) {
            videoCallEnabled = bundle.getBoolean("VIDEO_CALL_ENABLE", true);
            onlyVoiceChat    = bundle.getBoolean("ONLY_VOICE_CALL", false);
        }
        // ONLY_VOICE_CALL overrides VIDEO_CALL_ENABLE. With both set to true, video still ends up
        // disabled and the camera buttons are hidden.
        if(onlyVoiceChat) videoCallEnabled = false;
        if(!videoCallEnabled){
            button_call_switch_camera.setVisibility(View.GONE);
            button_camera_enable.setVisibility(View.GONE);
            button_settings.setVisibility(View.GONE);
        }
        // Repaints all three buttons from the current booleans. This picks up any values passed
        // through the setters before the fragment started.
        updateVideoBtn();
        updateAudioBtn();
        updateSpeakerBtn();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");
    }


    /**
     * A positive count shows the badge with that number, so 3 shows "3". Zero or a negative count
     * hides the badge and clears its text.
     */
    public void showMyUnreadMsgCnt(int cnt) {
        if(cnt > 0) {
            chat_number_bage_img.setVisibility(View.VISIBLE);
            chat_number_bage_cnt.setText(String.valueOf(cnt));
        } else {
            chat_number_bage_img.setVisibility(View.GONE);
            chat_number_bage_cnt.setText("");
        }
    }

    public void setCallback(OnVideoControlEvent events){
        this.events = events;
    }
    /**
     * These setters store state only. The button colors follow on the next onStart, a tap, or a
     * resume*FromAdmin call.
     */
    public void setVideoEnable(boolean enable){
        cameraEnable = enable;
    }
    public void setAudioEnable(boolean enable){
        audioEnable = enable;
    }
    public void setSpeakerEnable(boolean enable){
        audioSpeaker = enable;
    }
    private void updateVideoBtn() {
        // Camera and audio pass the negated flag, so the highlight marks the off state.
        // updateSpeakerBtn passes its flag directly, so the highlight marks the speaker being on.
        setSelectColorFilter(button_camera_enable, !cameraEnable);
    }
    private void updateAudioBtn(){
        setSelectColorFilter(button_audio_enable, !audioEnable);
    }
    private void updateSpeakerBtn(){
        setSelectColorFilter(button_audio_level, audioSpeaker);
    }

    private void showAdminOptonMenu() {
        optionMenu.setVisibility(View.VISIBLE);
    }
    public void hideAdminOptonMenu() {
        LogHelper.d(TAG, "hideAdminOptonMenu" );

        optionMenu.setVisibility(View.GONE);
    }

    public boolean isAdminMenuShowing() {
        return optionMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * Only the two admin-only items change visibility, and drawBoardBtn stays as it is. Any
     * exception, such as views not yet bound before onCreateView, is caught and the call then has
     * no further effect.
     */
    public void  showAdminOptionButton(boolean isAdmin) {
        try {
            if (isAdmin) {
                allSettingBtn.setVisibility(View.VISIBLE);
                changeAdminBtn.setVisibility(View.VISIBLE);
            } else {
                allSettingBtn.setVisibility(View.GONE);
                changeAdminBtn.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    public void setEnableDrawingMenu(boolean enable) {
        // The label is looked up on each call, so onCreateView must already have set controlView.
        // An enable of true gives black text, and false gives red.
        TextView textDrawboarMenu = controlView.findViewById(R.id.textDrawboarMenu);
        if( enable ){
            textDrawboarMenu.setTextColor(Color.BLACK);
        } else {
            textDrawboarMenu.setTextColor(Color.RED);
        }
    }

    /**
     * Repaints from the stored cameraEnable, which pauseCameraFromAdmin leaves unchanged, and
     * sends that value to the listener again. Unlike the click handler, there is no null check
     * here, so setCallback must have been called first.
     */
    public void resumeCameraFromAdmin() {
        updateVideoBtn();
        events.onCameraEnable(cameraEnable);
    }

    public void pauseCameraFromAdmin() {
        // Only tints the button. Neither cameraEnable nor the listener is affected.
        button_camera_enable.setColorFilter(getResources().getColor(R.color.pridania_calldisconnect_status_bar));
    }

    public void resumeAudioFromAdmin() {
        // Audio counterpart of resumeCameraFromAdmin, with the same requirement that a listener is
        // set.
        updateAudioBtn();
        events.onAudioEnable(audioEnable);
    }

    public void pauseAudioFromAdmin() {
        button_audio_enable.setColorFilter(getResources().getColor(R.color.pridania_calldisconnect_status_bar));
    }

    public boolean isCameraEnable() {
        return cameraEnable;
    }
    public boolean isAudioEnable(){
        return audioEnable;
    }
    public boolean isSpeakerOn() {
        return audioSpeaker;
    }

    private void logAndToast(int resId) {
        // Cancels the previous toast so only the newest state message stays on screen.
        if(logToast != null) logToast.cancel();

        logToast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
        logToast.show();
    }

    /**
     * When enable is true, the callBtnSelected color is applied. When it is false, an ImageView
     * gets the transparent tint and a TextView gets phoneStatusTxt as its text color.
     */
    public void setSelectColorFilter(View  btn, boolean enable){
        if(enable == true){
            if(btn instanceof ImageView){
                ((ImageView) btn).setColorFilter(getResources().getColor(R.color.callBtnSelected));
            }else if(btn instanceof TextView){
                ((TextView) btn).setTextColor(getResources().getColor(R.color.callBtnSelected));
            }else if(btn instanceof ImageButton){
                ((ImageButton) btn).setColorFilter(getResources().getColor(R.color.callBtnSelected));
            }
        }else{
            if(btn instanceof ImageView){
                ((ImageView) btn).setColorFilter(getResources().getColor(R.color.transparent));
            }else if(btn instanceof TextView){
                ((TextView) btn).setTextColor(getResources().getColor(R.color.phoneStatusTxt));
            }else if(btn instanceof ImageButton){
                ((ImageButton) btn).setColorFilter(getResources().getColor(R.color.transparent));
            }
        }
    }

}
