/*
 * Shows chat search results, each row with an avatar, the sender's name, the message with every
 * occurrence of the search word highlighted, and the local time. The search word and the result
 * list are fixed at construction, so a new search needs a new adapter. Avatar bitmaps are kept per
 * user id in a map that Glide callbacks fill, so later rows for the same user skip the lookup and
 * the load. Rows are recycled through a ViewHolder, and each avatar ImageView's tag holds the user
 * id it should currently show, which is how late image results are matched to the right row.
 */
package kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

public class ChatSearchResultListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Final with no setter; the adapter keeps the caller's list reference as given.
     */
    private final ArrayList<ChatSearchInfo> chatSearchResultArrayList;
    private final String searchWord;

    public ChatSearchResultListAdapter(Context context, String word, ArrayList<ChatSearchInfo> chatSearchResultArrayList) {
        this.context = context;
        this.searchWord = word;
        this.chatSearchResultArrayList = chatSearchResultArrayList;
    }

    /**
     * Keys are user ids and values the loaded avatars; entries are added only in onResourceReady
     * and never removed in this class, so they last as long as the adapter.
     */
    private HashMap<String, Bitmap> avatarIDHashMap = new HashMap<>();

    @Override
    public int getCount() {
        int size = 0;
        // A null list counts as zero rows.
        if (chatSearchResultArrayList != null) size = chatSearchResultArrayList.size();
        return size;
    }

    @Override
    public ChatSearchInfo getItem(int position) {
        ChatSearchInfo chatSearchResultInfo = null;
        if (chatSearchResultArrayList != null) chatSearchResultInfo = chatSearchResultArrayList.get(position);
        return chatSearchResultInfo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rowView;
        final ViewHolder holder;
        if (convertView == null) {
            rowView = View.inflate(context, R.layout.layout_chat_search_result_item, null);
            holder = new ViewHolder();

            holder.name = rowView.findViewById(R.id.name);
            holder.message = rowView.findViewById(R.id.message);
            holder.chatTime = rowView.findViewById(R.id.chatTime);
            holder.chatPhoto = rowView.findViewById(R.id.chatPhoto);

            rowView.setTag(holder);
        } else {
            // A recycled row keeps its old avatar until displayAvatarImage sets a new one.
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        ChatSearchInfo result = getItem(position);
        displayAvatarImage(holder.chatPhoto, result.userid);
        holder.name.setText(result.userName);
        setSearchWordColor(holder.message, result.message);

        holder.chatTime.setText(CommUtil.convertUTCtoLocalTime(result.transaction_time, 6));

        return rowView;
    }

    private void setSearchWordColor(TextView tv, String msg) {
        // Pattern.quote makes the search word literal, so "a.b" matches only "a.b" and never
        // "axb". Each find starts after the previous match, so occurrences do not overlap: "aa" in
        // "aaa" highlights only the first two letters. A new span is made per match because
        // setting the same span object again would move it instead of adding a second one.
        Spannable mSpannableStatus = new SpannableStringBuilder(msg);
        // 검색어와 일치하는 부분을 대소문자 구분 없이 노란색 배경으로 표시한다.
        Pattern mPattern = Pattern.compile(Pattern.quote(searchWord), Pattern.CASE_INSENSITIVE);
        Matcher mMatcher = mPattern.matcher(msg);
        while (mMatcher.find()) {
            try {
                BackgroundColorSpan span = new BackgroundColorSpan(Color.rgb(255, 255, 0));
                mSpannableStatus.setSpan(span, mMatcher.start(), mMatcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
                LogHelper.d("ChatSearchResultListAdapter", "error setSearchWordColor " + e.getMessage());
            }
        }
        tv.setText(mSpannableStatus);
    }

    private void displayAvatarImage(ImageView imageView, String opperID){
        // The tag is set before any branch, so a request still running for the row this view
        // showed before fails the tag check below.
        imageView.setTag(opperID);
        // A cached user is drawn straight from the map with no lookup or network load.
        if(avatarIDHashMap.containsKey(opperID)){
            Bitmap bitmap = avatarIDHashMap.get(opperID);
            if(bitmap != null){
                imageView.setImageBitmap(bitmap);
            }
        }else{
            String thumbFileName = ManageAllContactInfo.getInstance(context).getAvatarImageUrl(opperID);
            // With no thumbnail the default icon is shown and nothing is cached, so the next bind
            // for this user looks it up again.
            if(thumbFileName == null || thumbFileName.isEmpty()){
                imageView.setImageResource(R.drawable.ic_people_white);
                return;
            }
            String imageFullPath = ChatUtils.convertThumbFullPath(thumbFileName);
            // Loading through SimpleTarget keeps the bitmap for the cache. The view is only updated
            // if its tag still holds this user id, so a recycled view ignores a late result for an
            // older row.
            Glide.with(context)
                    .asBitmap()
                    .load(imageFullPath)
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .error(R.drawable.ic_people_white)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The first bitmap stored for a user is kept; when two rows of one
                            // user load before the map is filled, the later result does not
                            // replace it.
                            if(!avatarIDHashMap.containsKey(opperID)){
                                avatarIDHashMap.put(opperID, resource);
                            }
                            Object tag = imageView.getTag();
                            // The tag is compared by reference first and then by equals, so an
                            // equal id string that is a different object still counts as a match.
                            if(tag == opperID || (tag != null && tag.equals(opperID))){
                                imageView.setImageBitmap(resource);
                            }
                        }
                    });
        }
    }

    /**
     * Child views of one result row, stored in the row view's tag so each is looked up only once.
     */
    class ViewHolder {
        TextView name;
        TextView chatTime;
        TextView message;
        ImageView chatPhoto;
    }
}
