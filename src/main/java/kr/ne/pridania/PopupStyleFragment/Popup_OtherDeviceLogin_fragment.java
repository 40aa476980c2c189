/*
 * Shows, inside PopupFragmentActivity, the notice that the account was logged in on another
 * device. When its view is created it marks itself as shown, turns auto-login off, sets the host's
 * force-finish flag and swaps the message if a call screen is active. During a call the yes button
 * just closes the host; otherwise it asks the host to send its stop broadcast. A key listener
 * swallows every key, so back cannot dismiss the popup.
 */
package kr.ne.pridania.PopupStyleFragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class Popup_OtherDeviceLogin_fragment extends Fragment {

    private final static String TAG = "Popup_OtherDeviceLogin_fragment";

    private final static String PREF_DO_NOT_SHOWN = "do_not_shown_";
    private final static String PREFS_SMS_FILE = "xml." + "SMS";

    /**
     * Static, so isPopup_Sms_shown reports whether any instance has created its view in this
     * process; this class only ever sets it to true.
     */
    private static boolean shown = false;

    private View mView;
    private Button btn_yes;

    public static boolean isPopup_Sms_shown(){

        return shown;
    }


    public static Popup_OtherDeviceLogin_fragment getInstance(){

        Popup_OtherDeviceLogin_fragment fragment = new Popup_OtherDeviceLogin_fragment();

        // Empty arguments bundle; the fragment reads nothing from it.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        mView = inflater.inflate(R.layout.fragment_advertisement_force_exit, container, false);
        shown = true;

        // Auto-login is turned off and the flag set only when hosted by PopupFragmentActivity.
        // setForceFinish is static, so the call through the instance changes the shared value.
        if( getActivity() instanceof PopupFragmentActivity){

            CommUtil.setAutoLogin(getContext(), false, "Popup_OtherDeviceLogin_fragment");
            PopupFragmentActivity activity = (PopupFragmentActivity)getActivity();
            activity.setForceFinish(true);
        }

        TextView adMessage = (TextView) mView.findViewById(R.id.adMessage);

        // Outside a call, the layout's default message stays.
        if( PridaniaRTCApplication.getInstance().isCallScreen()){

            adMessage.setText(R.string.alert_dialog_message_another_device_login_in_call);
        }

        btn_yes = (Button) mView.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(btnClickListener);

        return  mView;
    }

    /**
     * Only btn_yes is wired to this listener; any other id falls through with no effect.
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_yes:

                    setExitUserNoLogout();
                    break;

            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    if( keyCode == KeyEvent.KEYCODE_BACK )
                    {
                        LogHelper.e(TAG, "KeyEvent.KEYCODE_BACK");

                    }
                }

                // Returns true for every key and action, so back and all other keys are consumed
                // and can't dismiss the popup.
                return true;
            }
        } );
    }

    private void setExitUserNoLogout() {

        LogHelper.d(TAG, "setExitUserNoLogout");
        // During a call only the host activity is closed; otherwise the host sends its broadcast
        // and stays open. With no call active and a host that is not a PopupFragmentActivity,
        // nothing happens.
        if( PridaniaRTCApplication.getInstance().isCallScreen()) {

            getActivity().finish();

        }else{

            if( getActivity() instanceof PopupFragmentActivity){

                PopupFragmentActivity activity = (PopupFragmentActivity)getActivity();
                activity.setExitUserNoLogout();
                return;
            }
        }

    }
}
