/*
 * Lets the user pick or type a phone number and invite it into a running video call hosted by
 * VideoCallActivity. Each edit of the search field asks the host activity for matching contacts
 * and hands them, with the keyword, to the list adapter; tapping a result copies its number back
 * into the field. The call and SMS buttons check the field and pass the number to the activity's
 * inviteByCall or inviteBySms, and the close button clears the field and hides the keyboard. Every
 * activity call is behind an instanceof check, so under any other host these actions do nothing.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class AddMemberVideoCallFragment extends Fragment {
    private static final String TAG = AddMemberVideoCallFragment.class.getSimpleName();
    View mView;
    EditText inputSearch;
    VideoCallContactSearchListAdapter adapter;
    ListView videoContactList;

    public AddMemberVideoCallFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.layout_add_member_video_call_fragment, container, false);
        mView.findViewById(R.id.addMemberCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAddMemberFragment();
            }
        });
        mView.findViewById(R.id.inviteCallBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteAction(0);
            }
        });

        mView.findViewById(R.id.inviteSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteAction(1);
            }
        });

        inputSearch =  (EditText)mView.findViewById(R.id.inputSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field rather than s and trims it, so "  010 " searches "010"; this
                // also fires when a list tap or closeAddMemberFragment sets the text, so the list
                // is searched again.
                searchContactList(inputSearch.getText().toString().trim());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is consumed, to hide the keyboard; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftInputKeyboard();
                    return true;
                }
                return false;
            }
        });

        adapter = new VideoCallContactSearchListAdapter(getContext());
        videoContactList = (ListView) mView.findViewById(R.id.videoContactList);
        videoContactList.setAdapter(adapter);
        videoContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                VideoCallContactInfo info = adapter.getItem(position);
                // Setting the text fires the watcher above, so the list is searched again for the
                // chosen number; the selection then puts the cursor at the end, e.g. index 11 for
                // "01012345678".
                inputSearch.setText(info.number);
                inputSearch.setSelection(info.number.length());
            }
        });
        return mView;
    }

    private void hideSoftInputKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);
    }

    private void searchContactList(String keyword) {
        if (getActivity() instanceof VideoCallActivity) {
            List<VideoCallContactInfo> searchResultList = ((VideoCallActivity) getActivity()).getContactSearchList(keyword);
            LogHelper.d(TAG, "searchContactList result size = " + searchResultList.size());
            adapter.setData(searchResultList, keyword);
        }
    }

    /**
     * Public so the host can call it; it does not remove or hide the fragment, it only empties the
     * field (which triggers a search with an empty keyword) and dismisses the keyboard.
     */
    public void closeAddMemberFragment() {
        if (getActivity() instanceof VideoCallActivity) {
            inputSearch.setText("");
            hideSoftInputKeyboard();
        }
    }

    /**
     * Flag 0 invites by call and 1 by SMS; any other value passes the checks and then does
     * nothing. Empty input and input that CommUtil.isNumeric rejects both show the same toast and
     * return before the activity is reached.
     */
    private void inviteAction(int flag) {
        String number = inputSearch.getText().toString().trim();
        if (number.length() == 0) {
            Toast.makeText(getContext(),"초대할 전화번호를 입력하세요!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommUtil.isNumeric(number)) {
            Toast.makeText(getContext(),"초대할 전화번호를 입력하세요!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (getActivity() instanceof VideoCallActivity) {
            if (flag == 0) {
                ((VideoCallActivity) getActivity()).inviteByCall(number);
            } else if (flag == 1) {
                ((VideoCallActivity) getActivity()).inviteBySms(number);
            }
        }
    }
}
