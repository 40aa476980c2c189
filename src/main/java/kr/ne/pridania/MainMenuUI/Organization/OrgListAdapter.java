/*
 * Renders a flattened organization tree as list rows, where each SavedGroup entry becomes either a
 * group header (indented by depth, with an open or closed arrow) or a user row (name, grade,
 * extension, description, avatar, presence and an optional checkbox). The caller supplies the list
 * and two click listeners. setData swaps the list and refreshes. The mode, check, exclude and
 * search setters only store state that getView reads the next time rows are drawn. Avatars load
 * through Glide as bitmaps and are kept per URL in an adapter-wide map, with a view tag used to
 * ignore results that arrive after a row has been recycled.
 */
package kr.ne.pridania.MainMenuUI.Organization;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import kr.ne.pridania.FirebaseChat.ChatStructure.UserStatus;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.FirebaseOrgUtil;
import kr.ne.pridania.FirebaseOrganization.SavedGroup;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class OrgListAdapter extends BaseAdapter {
    private static final String TAG = "OrgListAdapter";
    private ArrayList<SavedGroup> listValues;
    private Context context;
    private View.OnClickListener onGroupClickListener = null;
    private View.OnClickListener onUserClickListener = null;
    /**
     * Bitmaps are keyed by avatar URL and added only from the Glide callback; nothing removes or
     * limits entries, so the map grows for the adapter's lifetime.
     */
    private HashMap<String, Bitmap> avatarIDHashMap = new HashMap<>();
    /**
     * Only the value 2 shows the user checkbox; every other value hides it.
     */
    private int startMode = 0;
    /**
     * ARGB value used to colour the part of a group name that matches the search text.
     */
    public static final int HightLightColor = 0xFFFF6A11;

    /**
     * Only the keys, which are user ids, are consulted; the values are never read here.
     */
    private HashMap<String, String> checkData;

    /**
     * A user id found here gets a disabled checkbox, which takes precedence over checkData.
     */
    private HashMap<String, String> excludeMemberMap;
    private String searchTxt = null;
    /**
     * Highlighting applies only to the row whose group name equals this group's name.
     */
    private SavedGroup searchGroup = null;

    public OrgListAdapter(Context context, ArrayList<SavedGroup> getListOrgMember, View.OnClickListener onClickListener, View.OnClickListener onUserClickListener) {
        // The list is held by reference, so the caller's later edits show up only once the adapter
        // is told to redraw.
        listValues = getListOrgMember;
        this.context = context;
        onGroupClickListener = onClickListener;
        this.onUserClickListener = onUserClickListener;
    }

    public void setData(ArrayList<SavedGroup> getListOrgMember) {
        listValues = getListOrgMember;
        notifyDataSetChanged();
    }

    /**
     * startMode, 2 이면 사용자 체크박스를 표시한다.
     *
     * @param mode
     */
    public void setStartMode(int mode) {
        startMode = mode;
    }

    /**
     * Does not call notifyDataSetChanged, so check marks change only when rows are next bound.
     */
    public void setCheckData(HashMap<String, String> checkData) {
        this.checkData = checkData;
    }

    public void setExcludeData(HashMap<String, String> excludeData) {
        excludeMemberMap = excludeData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding is logged at debug level and the row is returned as far as
        // it got bound.
        try {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.layout_member_item, null);
                holder = new ViewHolder();
                // group
                holder.addChatWrap = (LinearLayout) convertView.findViewById(R.id.addChatWrap);
                holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.groupLayout);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
                // child
                holder.childLayout = (RelativeLayout) convertView.findViewById(R.id.childLayout);
                holder.childarrow = (ImageView) convertView.findViewById(R.id.childarrow);
                holder.childuserCheck = (ImageView) convertView.findViewById(R.id.childuserCheck);
                holder.childuserNameText = (TextView) convertView.findViewById(R.id.childuserNameText);
                holder.childuserDescText = (TextView) convertView.findViewById(R.id.childuserDescText);
                holder.childUserStatus = (ImageView) convertView.findViewById(R.id.userStatus);
                holder.chatPhoto = (ImageView) convertView.findViewById(R.id.chatPhoto);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SavedGroup group = getItem(position);

            // Reset first because a recycled row may still carry VISIBLE from an earlier mode.
            holder.childuserCheck.setVisibility(View.GONE);
            if (startMode == 2)
                holder.childuserCheck.setVisibility(View.VISIBLE);

            // The row position is stored under the addChatWrap id so the shared click listeners
            // can find which item was tapped.
            holder.addChatWrap.setTag(R.id.addChatWrap, position);
            if (group.isNode) {
                holder.groupLayout.setVisibility(View.VISIBLE);
                holder.childLayout.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.groupLayout.getLayoutParams();
                // Indentation is raw pixels: depth 2 gives a left margin of 170.
                layoutParams.leftMargin = group.depth * 85;
                holder.groupLayout.setLayoutParams(layoutParams);

                if (!TextUtils.isEmpty(searchTxt) && searchGroup != null && TextUtils.equals(searchGroup.groupName, group.groupName)) {
                    ContactUtil.setColorSpan(holder.groupName, searchTxt, getLastGroupName(group.getGroupName()), HightLightColor);
                } else {
                    holder.groupName.setText(getLastGroupName(group.getGroupName()));
                }
                holder.addChatWrap.setOnClickListener(onGroupClickListener);

                if (!group.isOpened) {
                    holder.arrow.setBackgroundResource(R.drawable.ic_arrow_down_black_24);
                    // The tag stored under the up-arrow id holds the drawable id now shown, so
                    // code reading the tag can tell whether the group is open.
                    holder.arrow.setTag(R.drawable.ic_arrow_up_black_24, R.drawable.ic_arrow_down_black_24);
                } else {
                    holder.arrow.setBackgroundResource(R.drawable.ic_arrow_up_black_24);
                    holder.arrow.setTag(R.drawable.ic_arrow_up_black_24, R.drawable.ic_arrow_up_black_24);
                }
            } else {
                holder.childLayout.setVisibility(View.VISIBLE);
                holder.groupLayout.setVisibility(View.GONE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.childLayout.getLayoutParams();
                layoutParams.leftMargin = group.depth * 85;
                holder.childLayout.setLayoutParams(layoutParams);

                // Kept INVISIBLE rather than GONE, so the arrow still takes up its space in the
                // layout.
                holder.childarrow.setVisibility(View.INVISIBLE);
                // Username and grade are joined with no space, so "Kim", "Manager" and ext "123"
                // give "KimManager (123)". With no username the voip value is shown instead.
                if (group.user_info.username != null && !group.user_info.username.isEmpty()) {
                    if (group.user_info.ext != null && !group.user_info.ext.isEmpty())
                        holder.childuserNameText.setText(group.user_info.username + group.user_info.grade + " (" + group.user_info.ext + ")");
                    else
                        holder.childuserNameText.setText(group.user_info.username + group.user_info.grade);
                } else {
                    holder.childuserNameText.setText(group.user_info.voip);
                }

                // Exclusion is checked before the selection state, so an excluded user always
                // looks disabled even if present in checkData.
                if (excludeMemberMap != null && excludeMemberMap.containsKey(group.user_info.userid)) {
                    holder.childuserCheck.setBackgroundResource(R.drawable.ic_check_box_disabled_24);
                    holder.childuserCheck.setEnabled(false);
                } else {
                    holder.childuserCheck.setEnabled(true);
                    if (checkData != null && checkData.containsKey(group.user_info.userid))
                        holder.childuserCheck.setBackgroundResource(R.drawable.ic_check_box_24);
                    else
                        holder.childuserCheck.setBackgroundResource(R.drawable.ic_check_box_outline_24);
                }

                holder.childuserDescText.setText(group.user_info.description);

                holder.addChatWrap.setOnClickListener(onUserClickListener);
                displayAvatarImage(holder.chatPhoto, group.user_info.avatar_url);

                setStatus(holder, group);
            }
        } catch (Exception e) {
            LogHelper.d(TAG, "getView " + e.getMessage());
        }

        return convertView;
    }

    private void displayAvatarImage(final ImageView imageView, final String url) {
        // The placeholder and URL tag are set before any early return or load, so a recycled view
        // never keeps another user's picture.
        imageView.setImageResource(R.drawable.ic_person_circle);
        imageView.setTag(R.id.chatPhoto, url);
        if (url == null || url.isEmpty()) {
            return;
        }
        // A URL cached with a null bitmap leaves the placeholder and is never requested again.
        if (avatarIDHashMap.containsKey(url)) {
            Bitmap bitmap = avatarIDHashMap.get(url);
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
        } else {
            String dbNode = ChatUtils.convertThumbFullPath(url);
            // Glide's memory cache is skipped; repeat requests are served from avatarIDHashMap
            // instead.
            Glide.with(context).asBitmap().load(dbNode).skipMemoryCache(true).dontAnimate().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // A bitmap already cached for this url is kept. The view shows the new result
                    // only if the row has not been recycled for another user meanwhile.
                    if (!avatarIDHashMap.containsKey(url))
                        avatarIDHashMap.put(url, resource);
                    if (url.equals(imageView.getTag(R.id.chatPhoto)))
                        imageView.setImageBitmap(resource);
                }
            });

        }
    }

    /**
     * Returns the text after the last "|": "Sales|Seoul|Team1" gives "Team1". A value with no
     * tokens, such as "" or "||", is returned unchanged.
     */
    public static String getLastGroupName(String groupHierachy) {
        String temp = "";
        StringTokenizer stringTokenizer = new StringTokenizer(groupHierachy, "|");
        if (!stringTokenizer.hasMoreElements())
            return groupHierachy;

        while (stringTokenizer.hasMoreElements()) {
            temp = (String) stringTokenizer.nextElement();
        }
        return temp;
    }

    /**
     * Blank presence or mobile_status is replaced with "0" on the model object itself, so the
     * SavedGroup keeps the default after the row is drawn.
     */
    private void setStatus(ViewHolder holder, SavedGroup member) {
        if (member.user_info != null) {
            if (member.user_info.presence == null || member.user_info.presence.isEmpty())
                member.user_info.presence = "0";
            if (member.user_info.mobile_status == null || member.user_info.mobile_status.isEmpty())
                member.user_info.mobile_status = "0";
            UserStatus userStatus = new UserStatus();
            userStatus.description=member.user_info.description;
            userStatus.mobile_status=member.user_info.mobile_status;
            userStatus.presence=member.user_info.presence;
            FirebaseOrgUtil.setStatus(holder.childUserStatus, userStatus);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never called for it.
        return (listValues == null) ? 0 : listValues.size();
    }

    public void setSearchTxt(String txt, SavedGroup onlyChild) {
        searchTxt = txt;
        searchGroup = onlyChild;
    }


    @Override
    public SavedGroup getItem(int position) {
        // Returns null only for a null list; an index outside the list throws from ArrayList.get.
        return (listValues == null) ? null : listValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow an item after setData reorders the list.
        return position;
    }

    /**
     * Every row holds both the group and user views; getView shows one and hides the other by
     * visibility, so a recycled row can switch kinds.
     */
    class ViewHolder {
        LinearLayout addChatWrap;
        LinearLayout groupLayout;
        ImageView arrow;
        TextView groupName;
        RelativeLayout childLayout;
        ImageView childarrow, childuserCheck;
        TextView childuserNameText;
        TextView childuserDescText;
        ImageView childUserStatus;
        ImageView chatPhoto;
    }
}
