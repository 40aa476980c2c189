/*
 * Shows a dialog listing address-book contacts passed in through the arguments and reports the
 * tapped contact's idx to the hosting ConsultTalkActivity. The caller must supply "addressList"
 * and "searchKey" in the arguments. A missing or empty list makes the dialog dismiss itself right
 * away. A tap travels from the row's click listener, through SelectAddrMemberNoCallback, to the
 * lambda built in onCreateView.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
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

import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/**
 * 상담톡 채팅방 -> 메시지 입력창에 주소록 검색해서 회원 선택하는 다이얼로그
 */

public class ConsultTalkAddressSelectDialogFragment extends DialogFragment {

    private final static String TAG = "ConsultTalkAddressSelectDialogFragment";

    RecyclerView crmUserRecyclerView;

    ArrayList<ContactsInfo> addressList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_fragment_crm_user_select_dialog, container);

        // getArguments() is null when no arguments were set, so opening this dialog without a
        // Bundle throws a NullPointerException here.
        addressList = getArguments().getParcelableArrayList("addressList");
        String searchKey = getArguments().getString("searchKey");

        if (addressList != null && addressList.size() != 0) {
            LogHelper.d(TAG, "ConsultTalkAddressSelectDialogFragment addressList cnt = " + addressList.size());

            TextView guideTxt = view.findViewById(R.id.guideTxt);
            // The contact count fills the string's placeholder. For example, three contacts put 3
            // into the guide text.
            guideTxt.setText(String.format(getString(R.string.consult_talk_select_contact_user), addressList.size()));

            AddressListAdapter adapter = new AddressListAdapter(getContext(), addressList, searchKey, idx -> {
                LogHelper.d(TAG, "selected idx = " + idx);

                // The tap is ignored unless the host is a ConsultTalkActivity; isInstance is also
                // false when the fragment is detached and getActivity() returns null.
                if (ConsultTalkActivity.class.isInstance(getActivity())) {
                    ((ConsultTalkActivity)getActivity()).onClick_multiUserAddress(idx);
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
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    /**
     * Carries the selected contact's idx from a row back to the dialog.
     */
    public interface SelectAddrMemberNoCallback {
        void selected(String idx);
    }


    public class AddressListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private ArrayList<ContactsInfo> list;
        private String searchKey;
        private SelectAddrMemberNoCallback callback;


        public AddressListAdapter(Context context, ArrayList<ContactsInfo> list, String searchKey, SelectAddrMemberNoCallback callback) {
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

            public ViewHolder(View itemView) {
                super(itemView);

                addr_member_name = itemView.findViewById(R.id.addr_member_name);
                number = itemView.findViewById(R.id.number);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION comes back when the holder isn't bound to an item, for
                        // example while it is being removed, and the check keeps list.get off an
                        // invalid index.
                        int position = getAbsoluteAdapterPosition();
                        if(position != RecyclerView.NO_POSITION) {
                            String idx = list.get(position).idx;
                            callback.selected(idx);
                        }
                    }
                });
            }

            public void bind(ContactsInfo item) {

                addr_member_name.setText(item.username);
                // Every row shows the same searchKey instead of a per-contact number.
                number.setText(searchKey);
            }
        }

    }
}
