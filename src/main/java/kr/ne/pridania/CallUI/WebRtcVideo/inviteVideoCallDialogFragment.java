/*
 * Invite dialog for a running video call. onCreateView wires the close button and three invite
 * buttons, which call inviteAction with 0, 1 or 2. A text watcher reruns the contact search
 * through the host's getContactSearchList on every edit and puts the results in the adapter.
 * Tapping a result copies its number into the field. Search and invite need the hosting activity
 * to be a VideoCallActivity; with any other host the list stays unchanged and inviting only logs
 * an error.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * Dialog shown from a running video call to invite one more number by call, SMS or share. The
 * number field searches the contacts of the hosting VideoCallActivity; the invite itself is sent
 * by that activity over the call's signalling socket.
 */
public class inviteVideoCallDialogFragment extends DialogFragment {
    private static final String TAG = inviteVideoCallDialogFragment.class.getSimpleName();
    private EditText inputSearch;
    private VideoCallContactSearchListAdapter adapter;

    public inviteVideoCallDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar. This has to happen before the dialog's content is set, which
        // DialogFragment does after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_add_member_video_call_fragment, container, false);

        view.findViewById(R.id.addMemberCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.inviteCallBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteAction(0);
            }
        });
        view.findViewById(R.id.inviteSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteAction(1);
            }
        });
        view.findViewById(R.id.inviteShareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteAction(2);
            }
        });

        inputSearch = view.findViewById(R.id.inputSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads and trims the field itself rather than s, so surrounding spaces do not
                // affect the search.
                searchContactList(inputSearch.getText().toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        adapter = new VideoCallContactSearchListAdapter(getContext());
        ListView videoContactList = view.findViewById(R.id.videoContactList);
        videoContactList.setAdapter(adapter);
        videoContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
                VideoCallContactInfo info = adapter.getItem(position);
                // setText triggers the text watcher, so the list is filtered again to the chosen
                // number.
                inputSearch.setText(info.number);
                // Places the cursor after the inserted number.
                inputSearch.setSelection(info.number.length());
            }
        });
        return view;
    }

    private void searchContactList(String keyword) {
        if (getActivity() instanceof VideoCallActivity) {
            // The keyword goes to the adapter together with the results.
            adapter.setData(((VideoCallActivity) getActivity()).getContactSearchList(keyword), keyword);
        }
    }

    /** flag 0 invites by call, 1 by SMS, 2 by share; the dialog closes once the invite is sent. */
    private void inviteAction(int flag) {
        String number = inputSearch.getText().toString().trim();
        // Empty or non-numeric input shows a toast and keeps the dialog open. The trim means " 123
        // " is checked as "123".
        if (number.length() == 0 || !CommUtil.isNumeric(number)) {
            Toast.makeText(getContext(), R.string.video_call_enter_recipients, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a VideoCallActivity host there is no one to send the invite, so the dialog stays
        // open.
        if (!(getActivity() instanceof VideoCallActivity)) {
            LogHelper.e(TAG, "inviteAction without VideoCallActivity");
            return;
        }
        VideoCallActivity activity = (VideoCallActivity) getActivity();
        // Any flag other than 0 or 1 is treated as share.
        if (flag == 0) {
            activity.inviteByCall(number);
        } else if (flag == 1) {
            activity.inviteBySms(number);
        } else {
            activity.inviteByShare(number);
        }
        // Closes right after handing the number to the activity, without waiting for the invite's
        // outcome.
        dismiss();
    }
}
