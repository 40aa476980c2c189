/*
 * Shows the recommender-code step of sign-up with Prev and Next buttons. onCreateView reads the
 * step index from the arguments, restores any code already saved on SignUpActivity and attaches
 * one shared click listener. Next saves the trimmed code, hides the input window and asks the
 * activity for the following step. Prev hands over to the activity's own back handling.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.R;

/**
 * Sign-up step for the optional recommender code; the code (empty when none) is saved on the
 * activity when moving to the next step, and shown again when coming back.
 */
public class RecommendFragment extends Fragment {

    /**
     * The position of this step among the sign-up screens, from the SIGN_UP_PAGE argument; Next
     * opens this value plus one.
     */
    private int fragmentIndex = 0;
    private EditText recommendInput;

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Outside a SignUpActivity both buttons do nothing.
            if (!(getActivity() instanceof SignUpActivity)) return;
            SignUpActivity activity = (SignUpActivity) getActivity();

            int id = view.getId();
            if (id == R.id.prevBtn) {
                activity.customOnBackPress();
            } else if (id == R.id.nextBtn) {
                // The value is trimmed, so an empty field saves an empty string.
                activity.saveRecommendCode(recommendInput.getText().toString().trim());
                activity.hideChatInputWindow();
                activity.displaySignUpScreen(fragmentIndex + 1);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle; a missing step index falls back
        // to 0.
        fragmentIndex = getArguments().getInt(SignUpActivity.SIGN_UP_PAGE, 0);

        View view = inflater.inflate(R.layout.fragment_signup_recommend, container, false);

        TextView recommendDesc3 = view.findViewById(R.id.recommendDesc3);
        // The string resource holds HTML markup, which is rendered into styled text.
        recommendDesc3.setText(Html.fromHtml(getString(R.string.sign_up_recommend_desc3)));

        recommendInput = view.findViewById(R.id.recommendInput);
        if (getActivity() instanceof SignUpActivity) {
            String saved = ((SignUpActivity) getActivity()).getRecommendCode();
            // Null means nothing has been saved yet, so the field stays empty.
            if (saved != null) recommendInput.setText(saved);
        }

        view.findViewById(R.id.prevBtn).setOnClickListener(onClickListener);
        view.findViewById(R.id.nextBtn).setOnClickListener(onClickListener);
        return view;
    }
}
