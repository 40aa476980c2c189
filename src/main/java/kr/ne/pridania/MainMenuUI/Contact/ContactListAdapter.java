/*
 * Binds a list of ContactsInfo records to contact rows in an Android list and supports jumping to
 * a letter through the section indexer. The adapter keeps a reference to the caller's list rather
 * than a copy, so every toggle, update and delete here changes the caller's data directly. At
 * construction it gives each contact a background drawable and records the first row for each
 * initial. getView then draws rows according to mCurrentMode, and the selection and favorite
 * helpers read or flip flags on the same shared objects.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class ContactListAdapter extends BaseAdapter implements SectionIndexer {
    private static final String TAG = ContactListAdapter.class.getSimpleName();
    private ArrayList<ContactsInfo> mContactList;
    private Context mContext;
    private View.OnClickListener mOnClickListener;
    /**
     * Row layout mode: 0 shows call and optional video buttons, 1 and 4 show the checkbox, 2 and 3
     * hide all three. Any other value leaves those views as the recycled row had them.
     */
    private int mCurrentMode;
    /**
     * Maps each key from CommUtil.getFirstChar to the first list position that produced it. The
     * LinkedHashMap keeps keys in list order, and the map is filled only once, by the constructor.
     */
    private HashMap<String,Integer> mapIndex;

    public ContactListAdapter(Context context, ArrayList<ContactsInfo> profileList) {
        super();
        this.mContext = context;
        this.mContactList = profileList;
        mCurrentMode = 0;
        mapIndex = new LinkedHashMap<String, Integer>();
        // Backgrounds are assigned before any row is drawn, because getView reads randomBG
        // directly.
        this.makeRandomBG();
        this.makeIndexList();
    }

    private void makeIndexList() {
        int i;
        String name;

        if (mContactList==null) {
            return;
        }
        if (mContactList.size() == 0){
            return;
        }
        for (i=0; i<mContactList.size(); i++) {
            try {
                name = CommUtil.getFirstChar(mContactList.get(i).username);

                // Only the first hit is kept. For names "Kim", "Kang", "Lee" at positions 0, 1, 2,
                // a "K"-type key would map to 0 and an "L"-type key to 2, provided getFirstChar
                // groups them that way.
                if (!mapIndex.containsKey(name)) {
                    mapIndex.put(name, i);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "error makeIndexList " + e.getMessage());
            }
        }
    }

    public void setMode(int mode) {
        mCurrentMode = mode;
    }

    /**
     * "PRI" contacts get one of two fixed drawables, chosen by whether groups is empty. Every
     * other contact gets CommUtil.getRandomContactBG(). Each call reassigns all non-"PRI" entries,
     * so their backgrounds can change whenever this runs again.
     */
    public void makeRandomBG() {
        if (mContactList != null) {
            int bg;
            for (ContactsInfo contactsInfo : mContactList) {
                if (contactsInfo.types.equals("PRI")) {
                    if (TextUtils.isEmpty(contactsInfo.groups)) {
                        bg = R.drawable.s_circle_d2d2d2;
                    } else {
                        bg = R.drawable.s_circle_9cdcc9;
                    }
                    contactsInfo.randomBG = bg;
                } else {
                    bg = CommUtil.getRandomContactBG();
                    contactsInfo.randomBG = bg;
                }
            }
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Swaps in the new object at the index of the first entry whose idx matches, ignoring case, so
     * the row keeps its position. It returns quietly if nothing matches.
     */
    public void updateItem(ContactsInfo contactsInfo) {
        if (mContactList==null) {
            return;
        }
        if (mContactList.size() == 0){
            return;
        }
        // 이전 자료에 업데이트 작업 수행 한다.
        for (int i=0; i<mContactList.size(); i++) {
            ContactsInfo e = getItem(i);
            
            if (contactsInfo.idx.equalsIgnoreCase(e.idx)) {
                LogHelper.d(TAG, "updateItem idx = " + contactsInfo.idx);
                mContactList.remove(i);
                mContactList.add(i, contactsInfo);
                // The replacement object arrives without randomBG set, so backgrounds are
                // recomputed before the list is redrawn.
                makeRandomBG();
                notifyDataSetChanged();
                return;
            }
        }
    }

    public ArrayList<ContactsInfo> getSelectedAll() {
        ArrayList<ContactsInfo> selItem = new ArrayList<>();
        if (mContactList != null) {
            for (int i = 0; i < mContactList.size(); i++) {
                if (mContactList.get(i).isSelected) {
                    selItem.add(mContactList.get(i));
                }
            }
        }
        return selItem;
    }

    public ArrayList<ContactsInfo> getFavoriteAll() {
        ArrayList<ContactsInfo> favoriteItem = new ArrayList<>();

        if (mContactList != null) {
            for (int i = 0; i < mContactList.size(); i++) {
                if (mContactList.get(i).isFavoriteContact()) {
                    favoriteItem.add(mContactList.get(i));
                }
            }
        }
        return favoriteItem;
    }

    /**
     * Flips isSelected and repaints only the given row's checkbox, without notifyDataSetChanged.
     * The view v must be a row from getView whose tag holds a ViewHolder, and position must be in
     * range.
     */
    public void changeSelection(View v, int position) {
        if (mContactList == null) {
            return;
        }
        if (mContactList.get(position).isSelected) {
            mContactList.get(position).isSelected = false;
        } else {
            mContactList.get(position).isSelected = true;
        }
        ContactListAdapter.ViewHolder holder = (ContactListAdapter.ViewHolder) v.getTag();
        holder.checkBox.setSelected(mContactList.get(position).isSelected);
    }

    /**
     * Sets favorite to "N" if isFavoriteContact() is currently true and to "Y" otherwise, then
     * updates the star on the given row only.
     */
    public void changeFavorite(View v, int position) {
        if (mContactList == null) {
            return;
        }
        if (mContactList.get(position).isFavoriteContact()) {
            mContactList.get(position).favorite = "N";
        } else {
            mContactList.get(position).favorite = "Y";
        }
        ContactListAdapter.ViewHolder holder = (ContactListAdapter.ViewHolder) v.getTag();
        holder.favorStar.setSelected(mContactList.get(position).isFavoriteContact());
    }

    /**
     * Applies to every entry, including rows that are not visible, then redraws the whole list.
     */
    public void setCheckAll(boolean isCheckAll) {
        if (mContactList == null) {
            return;
        }
        for (ContactsInfo item : mContactList) {
            if (isCheckAll) {
                item.isSelected = true;
            } else {
                item.isSelected = false;
            }
        }
        notifyDataSetChanged();
    }

    public void setFavoriteAll(boolean isAll) {
        if (mContactList == null) {
            return;
        }
        for (ContactsInfo item : mContactList) {
            if (isAll) {
                item.favorite = "Y";
            } else {
                item.favorite = "N";
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stores status exactly as given on the first entry whose idx matches, ignoring case, and
     * stops there.
     */
    public void setFavoirteByIdx(String idx, String status) {
        if (mContactList == null) {
            return;
        }
        for (ContactsInfo item : mContactList) {
            if (item.idx.equalsIgnoreCase(idx)){
                item.favorite = status;
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Copies only the isSelected flag from another instance matched by idx. The stored object is
     * kept as it is.
     */
    public void setCheckFromContactsInfo(ContactsInfo contactInfo) {
        if (mContactList == null) {
            return;
        }
        for (ContactsInfo item : mContactList) {
            if(item.idx.equalsIgnoreCase(contactInfo.idx)) {
                item.isSelected = contactInfo.isSelected;
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Counts the entries whose userid equals the argument, ignoring case. Returns 0 for a null
     * list.
     */
    public int getFindUserPubListCnt(String userid) {
        int iCnt = 0;
        if (mContactList != null) {
            for (ContactsInfo contactsInfo : mContactList) {
                if (contactsInfo.userid.equalsIgnoreCase(userid)) {
                    iCnt++;
                }
            }
        }
        return iCnt;
    }

    /**
     * Removes only the first matching entry. Rows after it shift up one position.
     */
    public void deleteItemByIdx(String idx) {
        if (mContactList != null) {
            for (int i = 0; i < mContactList.size(); i++) {
                ContactsInfo item = getItem(i);
                if (item.idx.equalsIgnoreCase(idx)) {
                    mContactList.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Returns the live list itself, so a caller that changes it must call notifyDataSetChanged.
     */
    public  ArrayList<ContactsInfo> getContactData() { return mContactList; }

    @Override
    public int getCount() {
        return mContactList != null ? mContactList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ContactsInfo getItem(int position) {
        return mContactList != null ? mContactList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactListAdapter.ViewHolder holder;

        String letter;

        // This inflates and caches child lookups only for a new row. A recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.tab_contact_item, parent, false);

            // create structure
        	holder = new ContactListAdapter.ViewHolder();
        	holder.contactNameText = (TextView) convertView.findViewById(R.id.contactName);
            holder.phoneNumText = (TextView) convertView.findViewById(R.id.phoneNum);
            holder.companyText = (TextView) convertView.findViewById(R.id.companyName);
            holder.contactImage = (ImageView) convertView.findViewById(R.id.contactImage);
            holder.callStart = (ImageView) convertView.findViewById(R.id.contact_list_call_start);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
            holder.firstName = (TextView) convertView.findViewById(R.id.firstName);
            holder.favorStar = (ImageView) convertView.findViewById(R.id.favorStar);
            holder.chatPhoto = (ImageView) convertView.findViewById(R.id.chatPhoto);
            holder.videoCallBtn = (ImageView) convertView.findViewById(R.id.videoCallBtn);
            convertView.setTag(holder);
        } else {
        	holder = (ContactListAdapter.ViewHolder) convertView.getTag();
        }

        try {
            ContactsInfo item = getItem(position);

            if (mCurrentMode == 0) {
                holder.callStart.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                // In mode 0 the video button depends on video_yn being "Y". It may still be hidden
                // further down when the device does not support video calls.
                if (item.video_yn.equalsIgnoreCase("Y")) {
                    holder.videoCallBtn.setVisibility(View.VISIBLE);
                } else {
                    holder.videoCallBtn.setVisibility(View.GONE);
                }
            }
            else if(mCurrentMode == 1) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.callStart.setVisibility(View.GONE);
                holder.videoCallBtn.setVisibility(View.GONE);
            }
            else if(mCurrentMode == 2){
                holder.checkBox.setVisibility(View.GONE);
                holder.callStart.setVisibility(View.GONE);
                holder.videoCallBtn.setVisibility(View.GONE);
            }
            else if(mCurrentMode == 3){
                holder.checkBox.setVisibility(View.GONE);
                holder.callStart.setVisibility(View.GONE);
                holder.videoCallBtn.setVisibility(View.GONE);
            }
            else if (mCurrentMode == 4) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.callStart.setVisibility(View.GONE);
                holder.videoCallBtn.setVisibility(View.GONE);
            }

        // The position is stored under the button's own id key so one shared listener can tell
        // which row was clicked. Listeners are attached only if one was set before this bind.
        if (mOnClickListener != null) {
            holder.callStart.setTag(R.id.contact_list_call_start, position);
            holder.callStart.setOnClickListener(mOnClickListener);

            holder.videoCallBtn.setTag(R.id.videoCallBtn, position);
            holder.videoCallBtn.setOnClickListener(mOnClickListener);
        }

        holder.contactNameText.setText(item.username);
        holder.phoneNumText.setText(CommUtil.changePhoneNumberFormat(item.primary_number));
        // Uses the drawable chosen in makeRandomBG. If that never ran for this object, the value
        // stays at its default.
        holder.contactImage.setBackgroundResource(item.randomBG);

            // 소속 회사 정보를 표시 한다.
            if (TextUtils.isEmpty(item.company_name)) {
                holder.companyText.setVisibility(View.GONE);
            } else {
                holder.companyText.setText("(" + item.company_name + ")");
                holder.companyText.setVisibility(View.VISIBLE);
            }

            // Falls back to the phone number for an empty name. This writes into the shared item,
            // so the name text set above shows the number only on a later bind.
            if (item.username == null ||item.username.length() == 0) {
                item.username = item.primary_number;
            }
            try {
                // Throws if the name is still empty after the fallback. The catch then shows
                // "ERROR" instead of an initial.
                letter = item.username.substring(0, 1);
                holder.firstName.setText(letter);
            } catch (Exception e) {
                LogHelper.e(TAG, "Error getView " + e.getMessage());
                holder.firstName.setText("ERROR");
            }
            displayAvatarImage(holder.chatPhoto, item.avatar_url);

            holder.favorStar.setSelected(mContactList.get(position).isFavoriteContact());

            // The checkbox state is applied only in the two modes where the checkbox is visible.
            if (mCurrentMode == 1 || mCurrentMode == 4) {
                holder.checkBox.setSelected(mContactList.get(position).isSelected);
            }

            if (FunctionMenu.isSupportVideoCall(mContext) == false) {
                holder.videoCallBtn.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            LogHelper.e(TAG,"Error ContactListAdapter getView " + e.getMessage());
        }
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return CommUtil.letters;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // sectionIndex indexes CommUtil.letters. Returns -1 when no contact produced that key in
        // makeIndexList.
        String letter = CommUtil.letters[sectionIndex];

        if (mapIndex.containsKey(letter)) {
            return mapIndex.get(letter);
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    class ViewHolder {
        public TextView contactNameText;
        public TextView phoneNumText;
        public TextView companyText;
        public ImageView contactImage;
        public ImageView callStart;
        public ImageView checkBox;
        public TextView firstName;
        public ImageView favorStar;
        public ImageView chatPhoto;
        public ImageView videoCallBtn;
    }

    /**
     * Hides the photo first so that a recycled row without an avatar does not keep an earlier
     * contact's image. The view is shown just before loading starts.
     */
    private void displayAvatarImage(final ImageView imageView, String url) {
        imageView.setVisibility(View.GONE);

        if (url == null || url.isEmpty()) {
            return;
        }

        // The request loads the converted thumbnail path, not the url that was passed in.
        String thumbUrl = ChatUtils.convertThumbFullPath(url);

        imageView.setVisibility(View.VISIBLE);

        Glide.with(mContext).load(thumbUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Hides the view on a failed load. Returning false lets Glide continue its
                        // normal failure handling.
                        imageView.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the image into the view itself.
                        return false;
                    }
                }).skipMemoryCache(true).dontAnimate()
                .into(imageView);
    }
}
