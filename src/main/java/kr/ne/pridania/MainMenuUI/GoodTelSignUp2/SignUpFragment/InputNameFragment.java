/*
 * Runs the sign-up step that collects the user's name, with behaviour chosen by
 * SignUpActivity2.getCurrentSignUpMode(). When the mode is not 0, the field is editable, a watcher
 * enables next only for non-blank text, and the clear button empties the field. In mode 0, the
 * name comes from the activity, the field is locked and next is enabled at once. Next saves the
 * typed name only in mode 1, then hides input and moves to step fragmentIndex + 1; back calls the
 * activity's customOnBackPress.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.R;

public class InputNameFragment extends Fragment {
    /**
     * Step position and total step count, read from the "signUpPage" and "stepTotalCnt" arguments;
     * fragmentIndex + 1 is the step that next opens.
     */
    private int fragmentIndex = 0;
    private int totalStepCnt = 0;

    private ImageView input_delete_btn;
    private AppCompatEditText nameInput;
    private RelativeLayout nextBtn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        fragmentIndex = getArguments().getInt("signUpPage", 0);
        totalStepCnt = getArguments().getInt("stepTotalCnt", 0);

        View view = inflater.inflate(R.layout.fragment_signup_input_name, container, false);
        SignUpActivity2.createPageInfoView((LinearLayout)view.findViewById(R.id.page_info_layout), fragmentIndex, totalStepCnt);

        nameInput = view.findViewById(R.id.nameInput);

        View prevBtn = view.findViewById(R.id.prevBtn);
        prevBtn.setOnClickListener(onClickListener);

        nextBtn = view.findViewById(R.id.nextBtn);
        // Disabled until the mode branch below either sees non-blank text or prefills the name.
        nextBtn.setEnabled(false);
        nextBtn.setOnClickListener(onClickListener);

        input_delete_btn = view.findViewById(R.id.input_delete_btn);

        // Requires the host to be a SignUpActivity2. This cast has no instanceof check, unlike the
        // click listener, so another host throws ClassCastException here.
        if (((SignUpActivity2)getActivity()).getCurrentSignUpMode() != 0) {

            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Trimmed, so a name made only of spaces keeps next disabled and hides the
                    // clear button.
                    final String name = nameInput.getText().toString().trim();
                    if(TextUtils.isEmpty(name)) {
                        input_delete_btn.setVisibility(View.GONE);
                        nextBtn.setEnabled(false);
                    } else {
                        input_delete_btn.setVisibility(View.VISIBLE);
                        nextBtn.setEnabled(true);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        nameInput.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_color)));
                    } else {
                        nameInput.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.circleGrey)));
                    }
                }
            });

            input_delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameInput.setText("");
                }
            });

        } else {
            // Mode 0 attaches no watcher, focus or clear-button listeners, so the clear button
            // keeps whatever state the layout gives it and next stays enabled.
            String userName = ((SignUpActivity2)getActivity()).getUserName();
            nameInput.setText(userName);
            nameInput.setEnabled(false);
            nextBtn.setEnabled(true);
        }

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

                if (getActivity() instanceof SignUpActivity2) {

                    // Only mode 1 saves the typed name. In any other mode, including mode 0 where
                    // the name was prefilled, the activity's stored name is left unchanged.
                    if (((SignUpActivity2) getActivity()).getCurrentSignUpMode() == 1) {

                        String name = nameInput.getText().toString().trim();

                        if (TextUtils.isEmpty(name)) {

                            // Reached only if the text became blank while next was enabled; the
                            // step does not advance.
                            Toast.makeText(getActivity(), R.string.common_search_hint_input_name, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ((SignUpActivity2) getActivity()).saveUserName(name);
                    }
                    ((SignUpActivity2) getActivity()).hideChatInputWindow();
                    ((SignUpActivity2) getActivity()).displaySignUpScreen(fragmentIndex + 1);
                }
            }
        }
    };
}
