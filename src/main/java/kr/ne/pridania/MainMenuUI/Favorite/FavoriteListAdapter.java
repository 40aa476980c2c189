/*
 * Binds ContactsInfo items to tab_contact_item rows and tracks which items are selected on delete
 * screens. It keeps the caller's list by reference and stores selection in each item's isSelected
 * field, so the caller and the adapter share the same state. The mode set with setMode decides
 * which of the call, video-call and check icons a row shows. getView reads the mode on every bind,
 * so a mode change applies on the next redraw. Rows are recycled through a ViewHolder kept in the
 * view's tag, and avatars are loaded with Glide.
 */
package kr.ne.pridania.MainMenuUI.Favorite;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;

public class FavoriteListAdapter extends BaseAdapter {
    private static final String TAG = "FavoriteListAdapter";

    private Context mContext;
    private ArrayList<ContactsInfo> mFavoriteList;
    private int mCurrentMode;

    /**
     * Starts in FAVORITE_CALL mode and gives every item a new random background, replacing any
     * earlier one.
     */
    public FavoriteListAdapter(Context context, ArrayList<ContactsInfo> contact_list) {
        mContext = context;
        mFavoriteList = contact_list;
        mCurrentMode = FAVORITE_CALL;

        makeRandomBG();
    }

    public void setMode(int mode) {
        mCurrentMode = mode;
    }

    /**
     * Changes randomBG on the shared objects in place; visible rows show the new color only after
     * they are bound again.
     */
    public void makeRandomBG() {
        if(mFavoriteList != null) {
            for (ContactsInfo item : mFavoriteList)
                item.randomBG = CommUtil.getRandomContactBG();
        }
    }

    /**
     * Attached to the call and video-call icons in getView; while it is null, the adapter attaches
     * no listener to them.
     */
    private View.OnClickListener mOnClickListener;

    /**
     * FAVORITE_DELETE and DONE_CONTACT_DELETE show the check image and hide both call icons. Both
     * search modes hide all three icons. Only FAVORITE_CALL shows the call icon, plus the video
     * icon for items whose video_yn is "Y".
     */
    public static final int FAVORITE_CALL = 0;
    public static final int FAVORITE_DELETE = 1;
    public static final int FAVORITE_SEARCH_CALL = 2;
    public static final int FAVORITE_SEARCH_DELETE = 3;
    public static final int DONE_CONTACT_DELETE = 4;

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Returns a new list of the selected items in list order. The result is empty, not null, when
     * nothing is selected or there is no list.
     */
    public ArrayList<ContactsInfo> getSelectedAll() {
        ArrayList<ContactsInfo> selectedList = new ArrayList<>();

        if(mFavoriteList == null)
            return selectedList;

        for(int i = 0; i < mFavoriteList.size(); ++i) {
            if(mFavoriteList.get(i).isSelected) {
                selectedList.add(mFavoriteList.get(i));
            }
        }
        return selectedList;
    }

    /**
     * Flips the item's flag and updates the tapped row's check image directly, so no full redraw
     * is needed. v must be a row made by getView, because its tag is read as a ViewHolder.
     */
    public void changeSelection(View v, int position) {
        if(mFavoriteList == null)
            return;

        if(mFavoriteList.get(position).isSelected) {
            mFavoriteList.get(position).isSelected = false;
        } else {
            mFavoriteList.get(position).isSelected = true;
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        holder.checkBox.setSelected(mFavoriteList.get(position).isSelected);
    }

    /**
     * Sets the flag on every item without redrawing, so the caller must call notifyDataSetChanged
     * afterwards, as the action-bar checkbox handler does.
     */
    public void setCheckAll(boolean isCheck) {
        if(mFavoriteList == null)
            return;

        for(ContactsInfo info : mFavoriteList) {
            if(isCheck) {
                info.isSelected = true;
            } else {
                info.isSelected = false;
            }
        }
    }

    @Override
    public int getCount() {
        return mFavoriteList != null ? mFavoriteList.size() : 0;
    }

    @Override
    public ContactsInfo getItem(int position) {
        return mFavoriteList != null ? mFavoriteList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs change whenever items move in the list.
        return position;
    }

    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        public TextView contactNameText;
        public TextView phoneNumText;
        public ImageView contactImage;
        public ImageView chatPhoto;
        public ImageView callStart;
        public ImageView favorStar;
        public ImageView checkBox;
        public TextView  firstName;
        public ImageView videoCallBtn;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View view;

        if(convertView == null) {
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.tab_contact_item, parent, false);

            holder = new ViewHolder();
            holder.contactNameText = (TextView)view.findViewById(R.id.contactName);
            holder.phoneNumText = (TextView)view.findViewById(R.id.phoneNum);
            holder.contactImage = (ImageView)view.findViewById(R.id.contactImage);
            holder.callStart = (ImageView)view.findViewById(R.id.contact_list_call_start);
            holder.checkBox = (ImageView) view.findViewById(R.id.checkBox);

            holder.firstName = (TextView) view.findViewById(R.id.firstName);
            holder.favorStar = (ImageView) view.findViewById(R.id.favorStar);
            holder.chatPhoto = (ImageView) view.findViewById(R.id.chatPhoto);
            holder.videoCallBtn = (ImageView) view.findViewById(R.id.videoCallBtn);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        ContactsInfo info = getItem(position);
        // Each branch sets the visibility of all three icons, because a recycled row keeps
        // whatever the previous binding left.
        if(mCurrentMode == FAVORITE_CALL) {
            holder.callStart.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);

            if(info.video_yn.equalsIgnoreCase("Y")) {
                holder.videoCallBtn.setVisibility(View.VISIBLE);
            } else {
                holder.videoCallBtn.setVisibility(View.GONE);
            }
        } else if(mCurrentMode == FAVORITE_DELETE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.callStart.setVisibility(View.GONE);
            holder.videoCallBtn.setVisibility(View.GONE);
        } else if(mCurrentMode == FAVORITE_SEARCH_CALL || mCurrentMode == FAVORITE_SEARCH_DELETE) {
            holder.checkBox.setVisibility(View.GONE);
            holder.callStart.setVisibility(View.GONE);
            holder.videoCallBtn.setVisibility(View.GONE);
        } else if(mCurrentMode == DONE_CONTACT_DELETE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.callStart.setVisibility(View.GONE);
            holder.videoCallBtn.setVisibility(View.GONE);
        }

        if(mOnClickListener != null) {
            // The position is stored under each icon's own view ID as the tag key, so the shared
            // listener can read back which row was tapped.
            holder.callStart.setTag(R.id.contact_list_call_start, position);
            holder.callStart.setOnClickListener(mOnClickListener);

            holder.videoCallBtn.setTag(R.id.videoCallBtn, position);
            holder.videoCallBtn.setOnClickListener(mOnClickListener);
        }

        // For ORGAN contacts, the grade string looked up by userid is appended directly to the
        // name.
        if(info.types.equalsIgnoreCase("ORGAN")) {
            String userGrade = ManageAllContactInfo.getInstance(mContext).getUserGradeByID(info.userid);
            holder.contactNameText.setText(info.username + userGrade);
        } else {
            holder.contactNameText.setText(info.username);
        }
        holder.phoneNumText.setText( CommUtil.changePhoneNumberFormat(info.primary_number) );

        holder.contactImage.setBackgroundResource(info.randomBG);
        // First character of the username, or nothing for an empty username.
        String firstText = info.username.isEmpty() ? "" : info.username.substring(0, 1);
        holder.firstName.setText(firstText);

        displayAvatarImage(holder.chatPhoto, info.avatar_url);

        // The star is selected only for an exact "Y"; this comparison is case-sensitive, unlike
        // the video_yn check.
        boolean flag = mFavoriteList.get(position).favorite.equals("Y") ? true : false;
        holder.favorStar.setSelected(flag);

        // The check state is applied only in the two modes that show the check image.
        if(mCurrentMode == FAVORITE_DELETE || mCurrentMode == DONE_CONTACT_DELETE) {
            holder.checkBox.setSelected(mFavoriteList.get(position).isSelected);
        }

        // This runs last so that it overrides the video icon set by the FAVORITE_CALL branch
        // whenever isSupportVideoCall returns false.
        if(!FunctionMenu.isSupportVideoCall(mContext)) {
            holder.videoCallBtn.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The view is hidden first, so a recycled row never keeps a previous avatar when this item has
     * no URL. Otherwise the thumbnail path is loaded, and the view hides again if loading fails.
     * Both listener methods return false, which leaves Glide's own handling in place.
     * skipMemoryCache makes each bind load the image again instead of reusing it from memory.
     */
    private void displayAvatarImage(final ImageView imageView, String url) {
        imageView.setVisibility(View.GONE);
        if(url == null || url.isEmpty()) {
            return;
        }

        String avatarURL = ChatUtils.convertThumbFullPath(url);
        imageView.setVisibility(View.VISIBLE);

        Glide.with(mContext)
                .load(avatarURL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        imageView.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .skipMemoryCache(true)
                .dontAnimate()
                .into(imageView);
    }
}
