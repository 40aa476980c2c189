/*
 * Lets the user send the stored name-card message to one phone number, or add that number to the
 * block list. onCreateView reads the number from the arguments and finishes the host activity if
 * it is absent. Otherwise it finds the views, attaches one shared click listener and fills the
 * views from the name-card record in the database. Sending or cancelling finishes the activity;
 * registering a blocked number leaves the screen open.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class NameCardManualSendFragment extends Fragment {
    private static final String TAG = NameCardManualSendFragment.class.getSimpleName();

    private View mView;
    private TextView sendNumberTextView;
    private RelativeLayout sendNameCardBtn, cancelBtn;
    private LinearLayout registerBlockNumBtn;
    private TextView nameCardTitle, nameCardContent;
    private ImageView nameCardImage;
    /**
     * Raw number from the PARAMS1 argument; it is non-null in every method that runs after the
     * check in onCreateView.
     */
    private String sendNumber;

    public NameCardManualSendFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_namecard_manual_send, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            sendNumber = bundle.getString(NameCardManualSendActivity.PARAMS1, null);
        }
        // Returning null leaves the fragment without a view and skips setup, so no listener exists
        // that could use the unset view fields.
        if (sendNumber == null) {
            LogHelper.e(TAG, "NameCardManualSendFragment sendNumber is null.. ");
            getActivity().finish();
            return null;
        }

        // The order matters because setEvent and setValue use the view fields that setComponent
        // assigns.
        setComponent();
        setEvent();
        setValue();

        return mView;
    }

    private void setComponent() {
        sendNumberTextView = (TextView) mView.findViewById(R.id.sendNumberTextView);
        sendNameCardBtn = (RelativeLayout) mView.findViewById(R.id.sendNameCardBtn);
        cancelBtn = (RelativeLayout) mView.findViewById(R.id.cancelBtn);
        registerBlockNumBtn = (LinearLayout) mView.findViewById(R.id.registerBlockNumBtn);
        nameCardTitle = (TextView) mView.findViewById(R.id.nameCardTitle);
        nameCardContent = (TextView) mView.findViewById(R.id.nameCardContent);
        nameCardImage = (ImageView) mView.findViewById(R.id.nameCardImage);
    }

    private void setEvent() {
        sendNameCardBtn.setOnClickListener(btnClickListener);
        cancelBtn.setOnClickListener(btnClickListener);
        registerBlockNumBtn.setOnClickListener(btnClickListener);
    }

    View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The three buttons share this listener, so the action is chosen by the clicked view's
            // id.
            switch (view.getId()) {
                case R.id.sendNameCardBtn:
                    requestSendNameCard();
                    break;
                case R.id.cancelBtn:
                    LogHelper.d(TAG, "NameCardManualSendFragment click Cancel button");
                    getActivity().finish();
                    break;
                case R.id.registerBlockNumBtn:
                    registeBlockNumber();
                    break;
            }
        }
    };

    private void setValue() {
        // Only the displayed text is formatted; sendNumber stays raw for sending and for the
        // block-list lookup.
        sendNumberTextView.setText(CommUtil.changePhoneNumberFormat(sendNumber));

        NameCardMsgInfo nameCardMsgInfo = DBManager.getInstance(getContext()).getNameCardMsgInfo();
        nameCardTitle.setText(nameCardMsgInfo.title);
        nameCardContent.setText(nameCardMsgInfo.message);
        // Glide loads the file with both disk and memory caching turned off, so a new image saved
        // at the same path is read fresh; ic_error is shown if loading fails.
        if (!TextUtils.isEmpty(nameCardMsgInfo.imgFilePath)) {
            RequestOptions options = new RequestOptions();
            File imgFile = new File(nameCardMsgInfo.imgFilePath);
            options.error(R.drawable.ic_error)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);
            Glide.with(NameCardManualSendFragment.this)
                    .load(Uri.fromFile(imgFile))
                    .apply(options)
                    .into(nameCardImage);
            nameCardImage.setVisibility(View.VISIBLE);

        } else {
            // 이미지 첨부가 없는 경우 이미지 있음 Tile, 이미지 미리보기 숨김 처리함
            ((TextView) mView.findViewById(R.id.imageTitle)).setVisibility(View.GONE);
            nameCardImage.setVisibility(View.GONE);
        }
    }

    private void requestSendNameCard() {
        LogHelper.d(TAG, "requestSendNameCard number = " + sendNumber);
        // The record is read again at click time rather than reused from setValue. It is sent only
        // if it exists and has a non-empty title; otherwise a failure toast is shown and the
        // screen stays open.
        NameCardMsgInfo nameCardMsgInfo = DBManager.getInstance(getContext()).getNameCardMsgInfo();
        if (nameCardMsgInfo != null && !nameCardMsgInfo.title.isEmpty()) {
            NameCardSendManager sendManager = new NameCardSendManager(getContext());
            sendManager.sendNameCardMessage(sendNumber, nameCardMsgInfo);

            Toast.makeText(getContext(), R.string.settings_namecard_sent, Toast.LENGTH_SHORT).show();
            LogHelper.d(TAG, "requestSendNameCard");
            // Finishing also destroys the activity, which cancels its one-minute timeout.
            getActivity().finish();
        } else {
            LogHelper.e(TAG, "requestSendNameCard NameCardMsgInfo title is null....");
            Toast.makeText(getContext(), R.string.chat_send_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void registeBlockNumber() {
        // 기 등록 여부 확인
        BlockListInfo item = DBManager.getInstance(getContext()).getBlockListByNumber(sendNumber);
        if (item == null) {
            item = new BlockListInfo();
            item.phone_num = sendNumber;
            // The registration time is the current time converted from UTC to local time by
            // CommUtil.
            item.reg_time = CommUtil.convertUTCtoLocalTime(CommUtil.currentTime());
            DBManager.getInstance(getContext()).insertBlockListNumber(item);

            Toast.makeText(getContext(), R.string.common_registered, Toast.LENGTH_SHORT).show();
            LogHelper.d(TAG, "registeBlockNumber");
        } else {
            Toast.makeText(getContext(), R.string.common_registered, Toast.LENGTH_SHORT).show();
        }
    }

}
