/*
 * Binds video call log entries to list rows in one of two modes. In normal mode each row shows one
 * action button chosen by the entry's create_type; in delete mode it shows a selection check mark
 * instead. Selection lives on each entry's isSelected flag, which changeSelection, setCheckAll and
 * getSelectedAll read and write. Row child views are looked up once per inflated row and reused
 * through the row's tag. Avatar thumbnails are loaded with Glide and kept in a map keyed by
 * thumbnail URL, and each row's avatar tag is checked so a late load does not paint a row that now
 * shows another avatar.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

public class VideoCallHistoryAdapter extends BaseAdapter {
    private static final String TAG = VideoCallHistoryAdapter.class.getSimpleName();

    private Context context;
    /**
     * The list passed to the constructor is held by reference, not copied, so selection flags set
     * here are written onto the caller's entries.
     */
    private List<VideoCallLogInfo> mCallList;

    /**
     * Shared by the action buttons of all normal-mode rows; it can read the row position from the
     * clicked button's tag, which is keyed by that button's id.
     */
    private View.OnClickListener mOnClickListener;

    public static final int CALL_HISTORY_ADAPTER_MODE_NORMAL = 0;
    public static final int CALL_HISTORY_ADAPTER_MODE_DELETE = 1;

    /**
     * Read only in getView, so a change reaches rows already on screen only when they are rebound.
     */
    public int mCurrentMode = CALL_HISTORY_ADAPTER_MODE_NORMAL;

    /**
     * Maps a thumbnail URL to the bitmap first loaded for it; it is filled only by successful
     * loads, and nothing here removes entries.
     */
    private HashMap<String, Bitmap> avatarIDHashMap = new HashMap<>();

    public VideoCallHistoryAdapter(Context context, ArrayList<VideoCallLogInfo> list){
        this.context = context;
        this.mCallList = list;
    }

    //Mode Setting
    public void setMode(int mode) {
        // Only stores the mode; it does not call notifyDataSetChanged, so callers set it before
        // attaching the adapter or refresh afterwards.
        mCurrentMode = mode;
    }

    /**
     * Builds a new list of the flagged entries in list order; it returns an empty list, never
     * null, when there is no list or nothing is selected.
     */
    public ArrayList<VideoCallLogInfo> getSelectedAll() {
        ArrayList<VideoCallLogInfo> result = new ArrayList<>();

        if (mCallList != null) {
            for (int i = 0; i < mCallList.size(); i++) {
                if (mCallList.get(i).isSelected == true) {
                    result.add(mCallList.get(i));
                }
            }
        }

        return result;
    }

    /**
     * Toggles the flag and updates only the clicked row's check mark in place, without redrawing
     * the whole list. v must be a row built by getView, because its tag is cast to ViewHolder.
     */
    public void changeSelection(View v, int position) {

        if (mCallList == null)
            return;

        if (mCallList.get(position).isSelected == true) {
            mCallList.get(position).isSelected = false;
        } else {
            mCallList.get(position).isSelected = true;
        }

        ((ViewHolder) v.getTag()).checkBox.setSelected(mCallList.get(position).isSelected);
    }

    /**
     * Sets every entry's flag to the same value, then redraws all rows so each check mark matches.
     */
    public void setCheckAll(boolean isCheck) {
        if (mCallList == null)
            return;

        for (VideoCallLogInfo item : mCallList) {
            if (isCheck) {
                item.isSelected = true;
            } else {
                item.isSelected = false;
            }
        }

        notifyDataSetChanged();
    }

    public List<VideoCallLogInfo> getCallList() {
        return mCallList;
    }

    @Override
    public int getCount() {
        return mCallList != null ? mCallList.size() : 0;
    }

    @Override
    public VideoCallLogInfo getItem(int position) {
        // Returns null for a null or empty list; any other out-of-range position throws from
        // List.get.
        return (mCallList != null && mCallList.size() != 0) ? mCallList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever entries shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and caches child views only when there is no recycled row; a recycled row
        // reuses the ViewHolder stored in its tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.tab_video_call_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.callListItemLayout = (RelativeLayout) convertView.findViewById(R.id.callListItemLayout);
            viewHolder.displayNameOrNum = (TextView) convertView.findViewById(R.id.displayNameOrNum);
            viewHolder.displayCallStartTime = (TextView) convertView.findViewById(R.id.displayCallStartTime);
            viewHolder.callListContactImage = (ImageView) convertView.findViewById(R.id.callListContactImage);
            viewHolder.callStatImg = (ImageView) convertView.findViewById(R.id.callStatImg);
            viewHolder.callSmsBtn = (ImageView) convertView.findViewById(R.id.callSmsBtn);
            viewHolder.callShareBtn = (ImageView) convertView.findViewById(R.id.callShareBtn);
            viewHolder.firstName = (TextView) convertView.findViewById(R.id.firstName);
            viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
            viewHolder.chatPhotoAvatar = (ImageView) convertView.findViewById(R.id.chatPhotoAvatar);
            viewHolder.sendVideoCallBtn = (ImageView) convertView.findViewById(R.id.sendVideoCallBtn);
            viewHolder.callTypeTxtView = (TextView) convertView.findViewById(R.id.callTypeTxtView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding is logged, and the row is returned with whatever was set
        // before the failure, including a null entry from getItem.
        try {
            //화상통화 리스트 받아오기
            VideoCallLogInfo callLogInfo = getItem(position);

            String contactName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(callLogInfo.remote_device_id);

            String contactNumber = callLogInfo.remote_device_id;

            // A known contact shows its name with the formatted number in parentheses, for example
            // "Ann (formatted number)"; otherwise only the formatted number is shown.
            if ((contactName != null) && !contactName.isEmpty() ) {
                viewHolder.displayNameOrNum.setText(contactName + " (" + CommUtil.changePhoneNumberFormat(callLogInfo.remote_device_id) + ")");
            } else {
                viewHolder.displayNameOrNum.setText(CommUtil.changePhoneNumberFormat(callLogInfo.remote_device_id));
            }

            try {
                // The first character of the displayed text becomes the initial, so "Ann (…)"
                // gives "A"; empty text makes substring throw, and the initial is cleared.
                String firstNameTxt = viewHolder.displayNameOrNum.getText().toString().substring(0, 1);
                viewHolder.firstName.setText(firstNameTxt);
            } catch (Exception e) {
                viewHolder.firstName.setText("");
            }

            // The avatar is looked up with the same remote_device_id used for the name.
            String avatarId = ManageAllContactInfo.getInstance(context).getAvatarFromNumberToAvatarHashMap(contactNumber);
            displayAvatarImage(viewHolder.chatPhotoAvatar, avatarId);
            viewHolder.displayCallStartTime.setText(callLogInfo.call_create_time);
            VideoCallUtil.setCallTypeImage(viewHolder.callStatImg, callLogInfo);
            VideoCallUtil.setCallTypeText(context, viewHolder.callTypeTxtView, callLogInfo);
            //체크박스
            if (mCurrentMode == CALL_HISTORY_ADAPTER_MODE_DELETE) {
                viewHolder.checkBox.setSelected(callLogInfo.isSelected);
            }


            // Each branch sets the visibility of every button it deals with, because a recycled
            // row still carries the visibility it had for its previous entry.
            if (mCurrentMode == CALL_HISTORY_ADAPTER_MODE_DELETE) {
                viewHolder.callSmsBtn.setVisibility(View.GONE);
                viewHolder.callShareBtn.setVisibility(View.GONE);
                viewHolder.sendVideoCallBtn.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }else{
                viewHolder.checkBox.setVisibility(View.GONE);

                if ("CALL".equals(callLogInfo.create_type)) {
                    viewHolder.sendVideoCallBtn.setVisibility(View.VISIBLE);
                    viewHolder.callSmsBtn.setVisibility(View.GONE);
                    viewHolder.callShareBtn.setVisibility(View.GONE);
                    if(mOnClickListener != null){
                        // The tag key is the button's own id. A listener is attached only if one
                        // was set before this row was bound.
                        viewHolder.sendVideoCallBtn.setTag(R.id.sendVideoCallBtn, position);
                        viewHolder.sendVideoCallBtn.setOnClickListener(mOnClickListener);
                    }
                } else if ("SMS".equals(callLogInfo.create_type)) {
                    viewHolder.callSmsBtn.setVisibility(View.VISIBLE);
                    viewHolder.sendVideoCallBtn.setVisibility(View.GONE);
                    viewHolder.callShareBtn.setVisibility(View.GONE);
                    if(mOnClickListener != null){
                        viewHolder.callSmsBtn.setTag(R.id.callSmsBtn, position);
                        viewHolder.callSmsBtn.setOnClickListener(mOnClickListener);
                    }
                }else if ("SHARE".equals(callLogInfo.create_type)) {
                    viewHolder.callSmsBtn.setVisibility(View.GONE);
                    viewHolder.sendVideoCallBtn.setVisibility(View.GONE);
                    viewHolder.callShareBtn.setVisibility(View.VISIBLE);
                    if(mOnClickListener != null){
                        viewHolder.callShareBtn.setTag(R.id.callShareBtn, position);
                        viewHolder.callShareBtn.setOnClickListener(mOnClickListener);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error getView " + e.getMessage());
        }

        return convertView;
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        mOnClickListener = onClickListener;
    }

    /**
     * Holds a row's child views and is stored as the row's tag, so rebinding skips findViewById.
     */
    public class ViewHolder {
        public RelativeLayout callListItemLayout;
        public TextView displayNameOrNum;
        public TextView displayCallStartTime;
        public ImageView callListContactImage;
        public ImageView callStatImg;
        public ImageView callSmsBtn;
        public ImageView callShareBtn;
        public TextView firstName;
        public ImageView checkBox;
        public ImageView chatPhotoAvatar;
        public ImageView sendVideoCallBtn;
        public TextView callTypeTxtView;
    }

    private void displayAvatarImage(final ImageView profileImageView, final String avatarFileName){
        // Tags the view with the requested avatar before any load, so that the callbacks below can
        // tell whether the row has since been rebound to a different avatar.
        profileImageView.setTag(R.id.chatPhotoAvatar, avatarFileName);

        if(avatarFileName != null && !avatarFileName.isEmpty() ) {

            String thumb_url = ChatUtils.convertThumbFullPath(avatarFileName);


            // On a cache hit the bitmap is shown at once, with no Glide request.
            if(avatarIDHashMap.containsKey(thumb_url)){
                Bitmap bitmap = avatarIDHashMap.get(thumb_url);
                if(bitmap != null) {
                    profileImageView.setImageBitmap(bitmap);
                    profileImageView.setVisibility(View.VISIBLE);
                }else{
                    profileImageView.setVisibility(View.GONE);
                }
            }else {

                // Glide's memory cache is skipped because avatarIDHashMap serves as the in-memory
                // cache. The load is not tied to the view, so a late result is applied only if the
                // view is still bound to the same avatar.
                profileImageView.setImageDrawable(null);
                Glide.with(context)
                        .asBitmap()
                        .load(thumb_url)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Hides the view only if it still expects this avatar; a rebound
                                // row is left alone.
                                if (avatarFileName.equals(profileImageView.getTag(R.id.chatPhotoAvatar)))
                                    profileImageView.setVisibility(View.GONE);

                                // Returning false lets Glide go on with its normal failure
                                // handling for the target.
                                return false;
                            }


                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                                // Returning false passes the bitmap on to the target's
                                // onResourceReady below.
                                return false;
                            }


                        })
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {

                                // The bitmap is cached even if the row has moved on, so later rows
                                // with this URL hit the cache. The containsKey check keeps the
                                // first bitmap when two loads for one URL overlap.
                                if (!avatarIDHashMap.containsKey(thumb_url))
                                    avatarIDHashMap.put(thumb_url, resource);

                                // Stops here if the row was rebound to another avatar while
                                // loading.
                                if (!avatarFileName.equals(profileImageView.getTag(R.id.chatPhotoAvatar)))
                                    return;

                                profileImageView.setImageBitmap(resource);
                                profileImageView.setVisibility(View.VISIBLE);
                            }
                        });
            }



        }else{
            // An entry with no avatar hides the image view.
            profileImageView.setVisibility(View.GONE);
        }

    }
}
