/*
 * Shows phone-book search results in a title-less dialog and hands the picked contact back to the
 * dialog's parent. newInstance packs the result list and the search text into the arguments, and
 * onCreate unpacks them. onCreateView attaches DialContactListAdapter, which renders each McidInfo
 * row with the search text highlighted in its number. A tap is passed on only when the parent
 * fragment is a DialFragment3, which receives the contact's name, number, grade and avatar URL
 * before the dialog closes.
 */
package kr.ne.pridania.MainMenuUI.Dial;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/**
 * 전화번호부 검색 시
 * 검색 결과 목록을 출력하는 용도로 사용
 */
public class FindContactDialogFragment extends DialogFragment {
    /**
     * Argument keys shared by newInstance and onCreate.
     */
    public static final String CONTACT_LIST = "contactList";
    public static final String CONTACT_BASE_STRING = "baseString";

    private static final String TAG = "FindContactDialogFragment";
    /**
     * Opaque ARGB colour passed to ContactUtil.setColorSpan for the matched part of a number.
     */
    private static final int HightLightColor = 0xFFFF6A11;

    private ArrayList<McidInfo> mContactList;
    /**
     * Search text used for highlighting; it stays empty unless onCreate found a contact list.
     */
    private String mBaseString = "";

    private ListView contactList;

    /**
     * Builds the dialog with both values that onCreate expects in its arguments Bundle.
     */
    public static FindContactDialogFragment newInstance(ArrayList<McidInfo> contacts, String baseString) {
        FindContactDialogFragment findContactDialogFragment = new FindContactDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(CONTACT_LIST, contacts);
        bundle.putString(CONTACT_BASE_STRING, baseString);
        findContactDialogFragment.setArguments(bundle);

        return findContactDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        ArrayList<McidInfo> contactList = bundle.getParcelableArrayList(CONTACT_LIST);
        // A missing list closes the dialog; the adapter also copes with a null list by reporting
        // zero rows.
        if (contactList != null) {
            mContactList = bundle.getParcelableArrayList(CONTACT_LIST);
            mBaseString = bundle.getString(CONTACT_BASE_STRING);
        } else {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_dial_contact_dialog, container);

        contactList = view.findViewById(R.id.contactList);

        adapter = new DialContactListAdapter();
        contactList.setAdapter(adapter);

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only a DialFragment3 parent can take the selection; for any other parent the tap
                // does nothing and the dialog stays open.
                Fragment target = getParentFragment();
                if (DialFragment3.class.isInstance(target)) {
                    McidInfo item = adapter.getItem(position);
                    // getItem returns null only when the list is missing.
                    if (item == null) {
                        return;
                    }

                    String username = item.username;
                    String number = item.primary_number;
                    String grade = item.grade;
                    String avatarImage = item.avatar_url;
                    ((DialFragment3) target).setSelectedDialogItem(username, number, grade, avatarImage);
                    dismiss();
                }
            }
        });
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog gets its content, which is why
        // this happens here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private DialContactListAdapter adapter;

    public class DialContactListAdapter extends BaseAdapter {

        private HashMap<String, Bitmap> avatarIDHashMap = new HashMap<>();

        @Override
        public int getCount() {
            // Gives zero rows when onCreate found no list, so the ListView shows nothing.
            return mContactList != null ? mContactList.size() : 0;
        }

        @Override
        public McidInfo getItem(int position) {
            return mContactList != null ? mContactList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder h;

            // ListView recycling: a new row is inflated and its views are cached in a ViewHolder
            // tag, while a recycled row reuses the cached holder. setDisplayItem must therefore
            // reset anything an earlier item changed.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.layout_fragment_dial_contact_item, null);

                h = new ViewHolder();
                h.dial_contact_item_wrap = convertView.findViewById(R.id.dial_contact_item_wrap);
                h.nameTxt = convertView.findViewById(R.id.nameTxt);
                h.phoneTxt = convertView.findViewById(R.id.phoneTxt);
                h.phoneTypeTxt = convertView.findViewById(R.id.phoneTypeTxt);
                h.chatPhoto = convertView.findViewById(R.id.chatPhoto);
                h.chatPhotoAvatar = convertView.findViewById(R.id.chatPhotoAvatar);

                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }

            setDisplayItem(getItem(position), h);
            return convertView;
        }

        private void setDisplayItem(McidInfo info, ViewHolder holder) {
            String typeStr = "";
            // A reused row may have had the name hidden by the call-log branch, so it is shown
            // again first; the previous contact's avatar is hidden for rows that return early.
            holder.nameTxt.setVisibility(View.VISIBLE);
            holder.chatPhotoAvatar.setVisibility(View.GONE);

            // The type string picks the row label. Matching ignores case, so "CALLINFO" and
            // "callInfo" are the same.
            if (info.types.equalsIgnoreCase("callInfo")) {
                typeStr = getText(R.string.action_mainmenu_calllist).toString();

                // A call-log entry with no number of any kind shows its userid in the number slot
                // instead, highlighted against the search text, with the name hidden.
                if (ContactUtil.checkAllNumberEmpty(info)) {
                    holder.nameTxt.setVisibility(View.GONE);
                    ContactUtil.setColorSpan(holder.phoneTxt, mBaseString, info.userid, HightLightColor);
                    holder.phoneTypeTxt.setText(typeStr);
                    return;
                }
            } else if (info.types.equalsIgnoreCase("ADDRESS")) {
                typeStr = getText(R.string.action_mainmenu_contact).toString();
            } else if (info.types.equalsIgnoreCase("ORGAN")) {
                typeStr = getText(R.string.action_mainmenu_organization).toString();
            } else {
                // An unrecognised type fills the row with fixed placeholder text and skips the
                // number and the avatar.
                holder.nameTxt.setText("Error");
                holder.phoneTxt.setText("0000");
                holder.phoneTypeTxt.setText("Error");
                return;
            }

            String findNumber = info.primary_number;
            //번호가 없는 경우 에러처리
            if (findNumber == null || findNumber.isEmpty()) {
                LogHelper.e(TAG, "setDisplayItem findNumber is null");
                holder.nameTxt.setText("");
                holder.phoneTxt.setText("");
                holder.phoneTypeTxt.setText("");
                return;
            }

            ContactUtil.setColorSpan(holder.phoneTxt, mBaseString, findNumber, HightLightColor);

            String infoName = info.username;
            // The grade is appended only when it is non-empty and not the literal text "null". No
            // separator is added, so username "name" with grade "rank" shows as "namerank".
            if (info.grade == null || info.grade.isEmpty() || info.grade.equalsIgnoreCase("null") == true) {
            } else {
                infoName += info.grade;
            }

            displayAvatarImage(holder.chatPhotoAvatar, info.avatar_url);
            holder.nameTxt.setText(infoName);
            holder.phoneTypeTxt.setText(typeStr);
        }

        /**
         * Hides the image first, so a recycled row never keeps an earlier avatar, and shows it
         * again only when there is a URL to load.
         */
        private void displayAvatarImage(ImageView imageView, String url) {
            imageView.setVisibility(View.GONE);

            if (url == null || url.isEmpty()) {
                return;
            }

            String imageUrl = "";

            // ChatUtils turns the stored avatar value into the thumbnail URL that is loaded.
            imageUrl = ChatUtils.convertThumbFullPath(url);

            imageView.setVisibility(View.VISIBLE);

            // Glide loads a tenth-size thumbnail first and skips the fade. If loading fails, the
            // listener hides the view again; both callbacks return false, so Glide still runs its
            // own handling of the result.
            Glide.with(getContext())
                    .load(imageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            imageView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .thumbnail(0.1f)
                    .dontAnimate()
                    .into(imageView);
        }

        /**
         * Caches a row's child views, so findViewById runs only when the row is first inflated.
         */
        class ViewHolder {
            RelativeLayout dial_contact_item_wrap;
            TextView nameTxt;
            TextView phoneTxt;
            TextView phoneTypeTxt;
            ImageView chatPhoto;
            ImageView chatPhotoAvatar;
        }
    }
}
