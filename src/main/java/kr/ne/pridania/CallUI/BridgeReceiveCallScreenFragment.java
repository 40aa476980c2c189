/*
 * Draws the incoming bridge-call screen inside BridgeCallScreenActivity. onCreateView inflates the
 * layout, binds the views, wires both buttons to one listener, and fills name, number and avatar
 * from the host's getters. The host calls setInitValue again once the server lookup returns a name
 * and avatar. Accept and deny act only when the host is a BridgeCallScreenActivity; with any other
 * host the getters return null and the buttons do nothing.
 */
package kr.ne.pridania.CallUI;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class BridgeReceiveCallScreenFragment extends Fragment {

    private static final String TAG = BridgeReceiveCallScreenFragment.class.getSimpleName();
    private ImageButton acceptButton;
    private ImageButton denyButton;
    private TextView opperNameTxt;
    private TextView opperNumberTxt;
    private ImageView avatarImage;

    private View mView;

    public BridgeReceiveCallScreenFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views must be bound before listeners are set or values are filled, since both use
        // the fields setComponent assigns.
        mView = inflater.inflate(R.layout.fragment_bridge_call, container, false);
        setComponent();
        setEvent();
        setInitValue();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");
    }

    private void setComponent() {
        acceptButton = (ImageButton)mView.findViewById(R.id.acceptButton);
        denyButton = (ImageButton)mView.findViewById(R.id.denyButton);
        opperNameTxt = (TextView)mView.findViewById(R.id.opperNameTxt);
        opperNumberTxt = (TextView)mView.findViewById(R.id.opperNumberTxt);
        avatarImage = (ImageView)mView.findViewById(R.id.avatarImage);

    }

    private void setEvent() {
        acceptButton.setOnClickListener(buttonClickListener);
        denyButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Null values are skipped, so the first call usually shows only the formatted number. A later
     * call from the host adds the name and avatar after the lookup.
     */
    public void setInitValue() {
        String oppName = getOpperName();
        if(oppName != null) {
            LogHelper.d(TAG, "setInitValue oppName " + oppName);
            opperNameTxt.setText(oppName);
        }

        String oppNumber = getOpperNumber();
        if(oppNumber != null) {
            LogHelper.d(TAG, "setInitValue oppNum "+oppNumber);
            opperNumberTxt.setText(CommUtil.changePhoneNumberFormat(oppNumber));
        }

        String oppAvatar = getOpperAvatar();
        if(oppAvatar != null) {
            LogHelper.d(TAG, "setInitValue avatar "+oppAvatar);
            displayAvatarImage(oppAvatar);
        }
    }

    private String getOpperNumber() {
        // Returns null when the fragment is detached or its host is not BridgeCallScreenActivity,
        // because isInstance is false for a null activity.
        return BridgeCallScreenActivity.class.isInstance(getActivity()) ? ((BridgeCallScreenActivity) getActivity()).getOppNumber() : null;
    }

    private String getOpperName() {
        return BridgeCallScreenActivity.class.isInstance(getActivity()) ? ((BridgeCallScreenActivity) getActivity()).getOppName() : null;
    }

    private String getOpperAvatar() {
        return BridgeCallScreenActivity.class.isInstance(getActivity()) ? ((BridgeCallScreenActivity) getActivity()).getOppAvatar() : null;
    }

    public void displayAvatarImage(String url){
        // Null or empty URLs are skipped. The image is loaded without the memory cache and without
        // animation.
        if(url != null && !url.isEmpty()){
            RequestBuilder<Drawable> glide = Glide.with(this).load(url).skipMemoryCache(true);
            glide.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    ViewGroup.LayoutParams params = avatarImage.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    avatarImage.setLayoutParams(params);
                    return false;
                }
            }).dontAnimate().into(avatarImage);
        }
    }

    private void callDeny() {
        LogHelper.d(TAG, "click denyButton");
        // Reject first, then close the screen, the same sequence the activity's timeout uses.
        if(BridgeCallScreenActivity.class.isInstance(getActivity())) {
            ((BridgeCallScreenActivity) getActivity()).rejectBridgeCall();
            ((BridgeCallScreenActivity) getActivity()).requestFinishCallScreen("callDeny");
        }
    }

    private void callAccept() {
        LogHelper.d(TAG, "click acceptButton");
        // Roaming checks and closing the screen are handled by the activity's callAccept.
        if(BridgeCallScreenActivity.class.isInstance(getActivity())) {
            ((BridgeCallScreenActivity) getActivity()).callAccept();
        }
    }

    /**
     * One listener serves both buttons and dispatches on the clicked view's id. Other ids are
     * ignored.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.acceptButton) {
                callAccept();
            } else if (id == R.id.denyButton) {
                callDeny();
            }
        }
    };

}
