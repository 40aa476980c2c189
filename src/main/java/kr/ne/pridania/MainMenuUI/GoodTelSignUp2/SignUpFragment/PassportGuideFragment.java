/*
 * Passport-photo guide step in the sign-up flow. Previous and next are forwarded to the hosting
 * SignUpActivity2, which goes back or shows step fragmentIndex+1 with no input checks. Two zoom
 * targets open PassportGuideDetailViewDialogFragment with mode 0 for the passport photo and 1 for
 * the memo photo.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.R;

public class PassportGuideFragment extends Fragment {
    private final static String TAG = "PassportGuideFragment";

    private int fragmentIndex = 0;
    private int totalStepCnt = 0;

    private RelativeLayout nextBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This sets the soft-input mode on the activity's window, so it stays in effect for the
        // host after this page is left unless something else changes it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Both arguments must be present, since getArguments() is dereferenced directly; missing
        // keys default to 0.
        fragmentIndex = getArguments().getInt("signUpPage", 0);
        totalStepCnt = getArguments().getInt("stepTotalCnt", 0);

        View view = inflater.inflate(R.layout.fragment_signup_passport_guide, container, false);

        SignUpActivity2.createPageInfoView((LinearLayout) view.findViewById(R.id.page_info_layout), fragmentIndex, totalStepCnt);

        view.findViewById(R.id.prevBtn).setOnClickListener(onClickListener);
        nextBtn = (RelativeLayout) view.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(onClickListener);

        // 상세보기 - 여권사진
        view.findViewById(R.id.zoomView_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuideDetailView(0);
            }
        });

        // 상세보기 - 메모 1
        view.findViewById(R.id.zoomView_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuideDetailView(1);
            }
        });

        return view;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nextBtn:

                    // Only a SignUpActivity2 host is driven; under any other activity both buttons
                    // do nothing.
                    if (getActivity() instanceof SignUpActivity2) {
                        ((SignUpActivity2) getActivity()).hideChatInputWindow();
                        ((SignUpActivity2) getActivity()).displaySignUpScreen(fragmentIndex+1);
                    }

                    break;
                case R.id.prevBtn:
                    if (getActivity() instanceof SignUpActivity2) {
                        ((SignUpActivity2) getActivity()).customOnBackPress();
                    }
                    break;

                default:
                    break;
            }
        }
    };



    /**
     *  여권 촬영 가이드 - 상세보기 Dialog 표시
     */
    private void showGuideDetailView(int index) {

        // Create the fragment and show it as a dialog.
        PassportGuideDetailViewDialogFragment newFragment = new PassportGuideDetailViewDialogFragment();
        // The detail dialog reads "mode" from its arguments and treats 0 as the passport photo and
        // anything else as the memo photo.
        Bundle bundle = new Bundle();
        bundle.putInt("mode", index);

        newFragment.setArguments(bundle);
        // Shown through the child fragment manager, so the dialog belongs to this fragment rather
        // than to the activity.
        newFragment.show(getChildFragmentManager(), "showGuideDetailView");

    }

}
