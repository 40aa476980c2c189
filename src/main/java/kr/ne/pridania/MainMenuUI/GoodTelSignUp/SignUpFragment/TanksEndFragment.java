/*
 * Shows the last page of signup. The thanks text depends on the sign-up mode that SignUpActivity
 * reports, and the end button finishes the activity. The fragment's root view takes focus and
 * consumes key events, so pressing Back on this page does nothing.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class TanksEndFragment extends Fragment {

    private static final String TAG = TanksEndFragment.class.getSimpleName();

    private View mView;
    /**
     * Stays 0, which selects the plain thanks text, when the host is not a SignUpActivity.
     */
    private int mCurrentSignUpMode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_signup_thanks_signup_end, container, false);

        if (getActivity() instanceof SignUpActivity) {
            mCurrentSignUpMode = ((SignUpActivity) getActivity()).getSignUpMode();
        }

        TextView thanksTxt = mView.findViewById(R.id.thanksTxt);
        // Mode 0 and mode 1 each set their own message; any other mode keeps the text from the
        // layout.
        if ( mCurrentSignUpMode == 0 ) {
            thanksTxt.setText(R.string.sign_up_thanks_sing_up);
        } else if ( mCurrentSignUpMode == 1 ) {
            thanksTxt.setText(R.string.sign_up_thanks_check_your_sing_up);
        }

        RelativeLayout signUpEndBtn = mView.findViewById(R.id.signUpEndBtn);
        signUpEndBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host activity closes the whole signup flow, not just this page.
                getActivity().finish();
            }
        });

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view must be focusable and focused, or its key listener would not receive the
        // Back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK ) {
                    // 백버튼 동작 구현 있다면 여기에 적어주시면 됩니다.
                    LogHelper.e(TAG, "TanksEndFragment KeyEvent.KEYCODE_BACK");
                    return true;
                }
                // Every key event is reported as handled, not only Back-down, so Back never
                // reaches the activity from this view.
                return true;
            }
        });
    }
}
