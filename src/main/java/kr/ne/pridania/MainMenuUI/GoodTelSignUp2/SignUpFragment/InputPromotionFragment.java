/*
 * Runs the sign-up step for entering a promotion code. It switches the window to resize for the
 * soft keyboard, renders an HTML-formatted description, and keeps the clear button visible only
 * while the field holds non-blank text. Next is never disabled: pressing it always stores the
 * trimmed code, even an empty one, then moves to step fragmentIndex + 1. Back calls the activity's
 * customOnBackPress.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.R;

public class InputPromotionFragment extends Fragment {
    private static final String TAG = "InputPromotionFragment";
    private int fragmentIndex = 0;
    private int totalStepCnt = 0;

    private ImageView input_delete_btn;
    private AppCompatEditText promotionInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Changes the whole activity window, not just this view, and nothing here resets it when
        // the step is left.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Step position and total step count from the fragment arguments, defaulting to 0;
        // getArguments() must not be null.
        fragmentIndex = getArguments().getInt("signUpPage", 0);
        totalStepCnt = getArguments().getInt("stepTotalCnt", 0);

        View view = inflater.inflate(R.layout.fragment_signup_promotion, container, false);
        SignUpActivity2.createPageInfoView((LinearLayout) view.findViewById(R.id.page_info_layout), fragmentIndex, totalStepCnt);

        TextView recommendDesc3 = view.findViewById(R.id.recommendDesc3);
        // The string resource holds markup, which is rendered as styled text.
        recommendDesc3.setText(Html.fromHtml(getString(R.string.sign_up_recommend_desc3)));

        input_delete_btn = view.findViewById(R.id.input_delete_btn);
        // promotionInput is assigned a few lines below; a click can only come after the view is
        // shown, by which time the field is set.
        input_delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promotionInput.setText("");
            }
        });

        promotionInput = view.findViewById(R.id.promotionInput);
        promotionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Trimmed, so a field holding only spaces hides the clear button.
                final String id = promotionInput.getText().toString().trim();
                if(TextUtils.isEmpty(id)) {
                    input_delete_btn.setVisibility(View.GONE);
                } else {
                    input_delete_btn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        promotionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    promotionInput.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_color)));
                } else {
                    promotionInput.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.circleGrey)));
                }
            }
        });

        view.findViewById(R.id.prevBtn).setOnClickListener(onClickListener);
        // Next is not kept in a field and is never disabled, so the user can advance with an empty
        // code.
        view.findViewById(R.id.nextBtn).setOnClickListener(onClickListener);

        return view;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int viewId = view.getId();

            if (viewId == R.id.prevBtn) {

                if (getActivity() instanceof SignUpActivity2) {
                    ((SignUpActivity2)getActivity()).customOnBackPress();
                }

            } else if (viewId == R.id.nextBtn) {

                // Saves before the host check; savePromotionCode has its own instanceof guard, so
                // a different host saves nothing and does not advance.
                savePromotionCode();

                if (getActivity() instanceof SignUpActivity2) {

                    ((SignUpActivity2)getActivity()).hideChatInputWindow();
                    ((SignUpActivity2)getActivity()).displaySignUpScreen(fragmentIndex + 1);
                }
            }
        }
    };

    /**
     * Passes the trimmed text to the activity, or "" when the field is blank; for example, "  AB12
     * " is saved as "AB12".
     */
    private void savePromotionCode() {

        String promotion = promotionInput.getText().toString().trim();

        if (getActivity() instanceof SignUpActivity2) {
            ((SignUpActivity2)getActivity()).savePromotionCode(promotion);
        }
    }
}
