/*
 * Runs the identity-check step of sign-up. Two buttons open a certification web page, mobile or
 * i-PIN, in an overlay container, and the page's outcome comes back through
 * notifyCertificationResult. That method moves to the main thread, removes the web fragment and
 * hides the overlay. It then either stores the returned details on SignUpActivity and advances to
 * the next step, or shows an error dialog. Each open replaces the container's child, so at most
 * one certification page is shown at a time.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification.CertificationWebViewFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/**
 * Sign-up step that lets the user prove identity by mobile phone or by i-PIN. The chosen
 * certification page runs in a child CertificationWebViewFragment; a success stores name, phone,
 * birthday and the certification type on SignUpActivity and moves to the next step.
 */
public class SelectPersonalCertificationFragment extends Fragment {
    private static final String TAG = SelectPersonalCertificationFragment.class.getSimpleName();
    /**
     * The result code is compared ignoring case. Any other value, null included, counts as a
     * failure.
     */
    private static final String SUCCESS_CODE = "0000";

    /**
     * The step index from the SIGN_UP_PAGE argument; a success moves to this value plus one.
     */
    private int fragmentIndex = 0;
    /**
     * The overlay holding the web page; it becomes visible on open and is hidden again on every
     * result.
     */
    private FrameLayout certifiContainer;
    // The web page reports from its JavaScript thread; the UI work runs on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.prevBtn) {
                if (getActivity() instanceof SignUpActivity)
                    ((SignUpActivity) getActivity()).customOnBackPress();
            } else if (id == R.id.mobileCertifiBtn) {
                // The certification type travels to the web fragment in its arguments.
                displayCertificationWebViewFragment(CertificationWebViewFragment.CERTIFI_MOBILE);
            } else if (id == R.id.ipinCertifiBtn) {
                displayCertificationWebViewFragment(CertificationWebViewFragment.CERTIFI_IPIN);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle; a missing index falls back to 0.
        fragmentIndex = getArguments().getInt(SignUpActivity.SIGN_UP_PAGE, 0);

        View view = inflater.inflate(R.layout.fragment_signup_select_certification, container, false);
        view.findViewById(R.id.prevBtn).setOnClickListener(onClickListener);
        view.findViewById(R.id.mobileCertifiBtn).setOnClickListener(onClickListener);
        view.findViewById(R.id.ipinCertifiBtn).setOnClickListener(onClickListener);
        certifiContainer = (FrameLayout) view.findViewById(R.id.certifiContainer);
        return view;
    }

    private void displayCertificationWebViewFragment(int certifiType) {
        Fragment nextFragment = new CertificationWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(CertificationWebViewFragment.CERTIFI_TYPE, certifiType);
        nextFragment.setArguments(bundle);
        // replace discards any page opened earlier. The child fragment manager ties the page to
        // this fragment's lifetime. commit runs later, while the overlay becomes visible at once.
        getChildFragmentManager().beginTransaction().replace(R.id.certifiContainer, nextFragment).commit();
        certifiContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the child page if one is present and hides the overlay. With no page shown, it only
     * hides the overlay.
     */
    public void hideCertificationWebViewFragment() {
        LogHelper.d(TAG, "hideCertificationWebViewFragment");
        Fragment webFragment = getChildFragmentManager().findFragmentById(R.id.certifiContainer);
        if (webFragment != null) {
            getChildFragmentManager().beginTransaction().remove(webFragment).commit();
        }
        certifiContainer.setVisibility(View.GONE);
    }

    public void notifyCertificationResult(final String code, final String name, final String phone, final String birthday, final int certifiType) {
        LogHelper.d(TAG, "notifyCertificationResult " + code + ", type = " + certifiType);
        // All fragment and dialog work runs inside the posted Runnable. The parameters are final
        // so the Runnable can capture them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached before the Runnable runs; going on would use
                // the child fragment manager and the context of a detached fragment.
                if (!isAdded()) return;
                // The overlay is closed before either branch, so neither the dialog nor the next
                // step sits under the web page.
                hideCertificationWebViewFragment();
                if (SUCCESS_CODE.equalsIgnoreCase(code) && getActivity() instanceof SignUpActivity) {
                    SignUpActivity activity = (SignUpActivity) getActivity();
                    // All four values are stored on the activity before displaySignUpScreen
                    // changes the step.
                    activity.saveUserName(name);
                    activity.saveUserPhone(phone);
                    activity.saveUserBirthday(birthday);
                    activity.saveAuthType(certifiType);
                    activity.displaySignUpScreen(fragmentIndex + 1);
                } else {
                    // A failure, or a success outside SignUpActivity, shows this dialog. The user
                    // stays on this step and can pick a method again.
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.sign_up_personal_certification_error)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, null)
                            .show();
                }
            }
        });
    }
}
