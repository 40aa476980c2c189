/*
 * Shows a caution page in the sign-up flow and lets the user go on only after ticking an agreement
 * box. onCreateView reads the page position, wires both buttons to one click listener and starts
 * with the box unticked and next disabled. Clicks go to the hosting SignUpActivity, either to go
 * back or to open the next page.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.R;

public class CautionFragment extends Fragment {

    private View mView;
    /**
     * Set from the arguments in onCreateView; next asks the activity for this value plus one.
     */
    private int fragmentIndex = 0;  // fragment Index 저장

    private RelativeLayout nextBtn;

    private CheckBox cautionAgreeCheck;

    /**
     * Keeps next enabled exactly while the box is ticked.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListene = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean onCheck) {
            if (onCheck) {
                nextBtn.setEnabled(true);
            } else {
                nextBtn.setEnabled(false);
            }
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Both buttons share this listener and are told apart by view id; a host other than
            // SignUpActivity makes clicks do nothing.
            if (id == R.id.prevBtn) {
                if (getActivity() instanceof SignUpActivity)
                    ((SignUpActivity) getActivity()).customOnBackPress();
            } else if (id == R.id.nextBtn) {
                // With signUpPage 2, this requests page 3.
                if (getActivity() instanceof SignUpActivity)
                    ((SignUpActivity) getActivity()).displaySignUpScreen(fragmentIndex + 1);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing key gives page 0.
        fragmentIndex = getArguments().getInt("signUpPage",0);

        mView = inflater.inflate(R.layout.fragment_signup_caution, container, false);

        RelativeLayout prevBtn = mView.findViewById((R.id.prevBtn));
        prevBtn.setOnClickListener(onClickListener);

        cautionAgreeCheck = mView.findViewById(R.id.cautionAgreeCheck);
        cautionAgreeCheck.setOnCheckedChangeListener(checkedChangeListene);
        cautionAgreeCheck.setChecked(false);

        nextBtn = mView.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(onClickListener);
        // Next starts disabled to match the box unticked above.
        nextBtn.setEnabled(false);

        return mView;
    }
}
