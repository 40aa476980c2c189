/*
 * Dialog that shows one enlarged passport-guide example, picked by the "mode" argument, and widens
 * its window to 90% of the current window width once the view exists. It must be shown as a dialog
 * with arguments set, because both getArguments() and getDialog() are dereferenced.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;

public class PassportGuideDetailViewDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_guide_detail_dialog, container);

        int mode = getArguments().getInt("mode", 0);
        ImageView detailimage = (ImageView) view.findViewById(R.id.detail_image);
        TextView detailText = (TextView) view.findViewById(R.id.detail_txt);

        // Mode 0 shows the passport-photo example; every other value, not just 1, shows the
        // memo-photo example.
        if (mode == 0) {
            detailimage.setImageResource(R.drawable.signup_step_1);
            detailText.setText(R.string.signup_passport_exam_passport_photo);
        } else {
            detailimage.setImageResource(R.drawable.signup_step_2);
            detailText.setText(R.string.signup_passport_exam_memo_photo);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resizing happens here rather than in onCreateView, so the dialog's window already exists
        // when its attributes are changed.
        resizeDialogFragmentWidth();
    }

    /**
     *  디바이스 너비의 90 % 로 Dialog 창 생성
     */
    private void resizeDialogFragmentWidth() {
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        Point point = CommUtil.getCurrentWindowMetricsSize(getContext());
        // Truncates to int; for example, a width of 1080 gives 972.
        int deviceWidth = (int) (point.x * 0.9);
        layoutParams.width = deviceWidth;
        getDialog().getWindow().setAttributes(layoutParams);
    }


}
