/*
 * Final sign-up page. It hides the activity's exit-home button and shows one of two completion
 * layouts: sign-up mode 0 selects the automatic layout, and any other value selects the manual
 * one. It fills three text views from HTML-formatted string resources and finishes the activity
 * when the complete button is tapped.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.R;

public class SignupCompleteFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_signup_complete_fragment, container, false);
        ((SignUpActivity2)getActivity()).hideExitHomeBtn();
        // The host must be SignUpActivity2, since the activity is cast without a check.
        if(((SignUpActivity2)getActivity()).getCurrentSignUpMode() == 0){
            view.findViewById(R.id.autoSignupComplete).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.manualSignupComplete).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.completeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        ((TextView)view.findViewById(R.id.text_1)).setText(Html.fromHtml(getString(R.string.signup_complete_txt_1)));
        ((TextView)view.findViewById(R.id.text_2)).setText(Html.fromHtml(getString(R.string.signup_complete_txt_2)));
        ((TextView)view.findViewById(R.id.text_2_1)).setText(Html.fromHtml(getString(R.string.signup_complete_txt_2_1)));

        return view;
    }

}
