/*
 * Shows a dialog listing CRM members passed in through the arguments and forwards the tapped
 * member to whichever host can take it. The caller must supply "crmUserList" and "searchKey", and
 * a missing or empty list dismisses the dialog at once. A tap reaches the lambda in onCreateView
 * with addr_member_no. It goes to a ConsultTalkActivity host as that number, and to a
 * CallBackFragment parent as the full CRMUserInfo with that number. Both checks run independently,
 * so both hosts are notified when both match. Rows show the member name, the shared searchKey, and
 * the company when one is present.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.ne.pridania.MainMenuUI.CallBack.CallBackFragment;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/**
 * 상담톡 채팅방 -> 메시지 입력창에 CRM 검색해서 CRM 회원 선택하는 다이얼로그
 */

public class ConsultTalkCRMSelectDialogFragment extends DialogFragment {

    private final static String TAG = "ConsultTalkCRMSelectDialogFragment";

    RecyclerView crmUserRecyclerView;

    ArrayList<CRMUserInfo> crmUserList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_fragment_crm_user_select_dialog, container);

        // getArguments() is null when no arguments were set, which would throw here, so callers
        // must always pass a Bundle.
        crmUserList = getArguments().getParcelableArrayList("crmUserList");
        String searchKey = getArguments().getString("searchKey");

        // Both a null and an empty list go to the dismiss branch below.
        if (crmUserList != null && crmUserList.size() != 0) {
            LogHelper.d(TAG, "ConsultTalkCRMSelectDialogFragment crmUserList cnt = " + crmUserList.size());

            TextView guideTxt = view.findViewById(R.id.guideTxt);
            // The member count fills the string's placeholder. For example, two members put 2 into
            // the guide text.
            guideTxt.setText(String.format(getString(R.string.consult_talk_select_crm_user), crmUserList.size()));

            CRMUserListAdapter adapter = new CRMUserListAdapter(getContext(), crmUserList, searchKey, addr_member_no -> {
                LogHelper.d(TAG, "selected addr_member_no = " + addr_member_no);

                // A null or non-ConsultTalkActivity host fails this check and receives nothing.
                if (ConsultTalkActivity.class.isInstance(getActivity())) {
                    ((ConsultTalkActivity)getActivity()).onClick_crmMultiUserSelect(addr_member_no);
                }

                // This check is independent of the activity check above, so a dialog shown from a
                // CallBackFragment inside a ConsultTalkActivity notifies both.
                if (CallBackFragment.class.isInstance(getParentFragment())) {
                    // The parent needs the whole CRMUserInfo, so the number is matched back
                    // against the list. Only the first match is sent, and a number with no match
                    // sends nothing.
                    for (CRMUserInfo userInfo : crmUserList) {
                        if (TextUtils.equals(userInfo.addr_member_no, addr_member_no)) {
                            ((CallBackFragment)getParentFragment()).onClick_crmMultiUserSelect(userInfo);
                            break;
                        }
                    }
                }
            });

            crmUserRecyclerView = view.findViewById(R.id.crmUserRecyclerView);
            crmUserRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            crmUserRecyclerView.setAdapter(adapter);
            crmUserRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        } else {
            // Dismissal is requested during view creation, but a view must still be returned to
            // the fragment.
            dismiss();
        }

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // dialog without a title bar
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window's content is set, which holds because the
        // fragment's view is attached after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    /**
     * Carries the selected member's addr_member_no from a row back to the dialog.
     */
    public interface SelectAddrMemberNoCallback {
        void selected(String addr_member_no);
    }


    public class CRMUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private ArrayList<CRMUserInfo> list;
        private String searchKey;
        private SelectAddrMemberNoCallback callback;


        public CRMUserListAdapter(Context context, ArrayList<CRMUserInfo> list, String searchKey, SelectAddrMemberNoCallback callback) {
            this.context = context;
            this.list = list;
            this.searchKey = searchKey;
            this.callback = callback;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder;

            // attachToRoot is false because RecyclerView adds the item view to itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.consult_talk_crm_user_select_item, parent, false);
            viewHolder = new ViewHolder(view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The adapter is typed on the base ViewHolder, so the cast is guarded before binding.
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.bind(list.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }


        private class ViewHolder extends RecyclerView.ViewHolder {
            TextView addr_member_name;
            TextView number;
            TextView addr_company_name;

            public ViewHolder(View itemView) {
                super(itemView);

                addr_member_name = itemView.findViewById(R.id.addr_member_name);
                number = itemView.findViewById(R.id.number);
                addr_company_name = itemView.findViewById(R.id.addr_company_name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION comes back when the holder isn't bound to an item, and the
                        // check keeps list.get off an invalid index.
                        int position = getAbsoluteAdapterPosition();
                        if(position != RecyclerView.NO_POSITION) {
                            String addr_member_no = list.get(position).addr_member_no;
                            callback.selected(addr_member_no);
                        }
                    }
                });
            }

            public void bind(CRMUserInfo item) {

                addr_member_name.setText(item.addr_member_name);
                // Every row shows the same searchKey, not a per-member number.
                number.setText(searchKey);

                // Null, empty and the literal text "null" all hide the company line. For example,
                // a company of "null" gives GONE instead of showing that word.
                if (TextUtils.isEmpty(item.addr_member_company)) {
                    addr_company_name.setVisibility(View.GONE);
                } else if (TextUtils.equals("null", item.addr_member_company)) {
                    addr_company_name.setVisibility(View.GONE);
                } else {
                    addr_company_name.setText(item.addr_member_company);
                    // Set explicitly because a recycled holder may still be GONE from an earlier
                    // row that had no company.
                    addr_company_name.setVisibility(View.VISIBLE);
                }
            }
        }

    }
}
