/*
 * Shows the participant list of an audio-only conference room and lets the admin act on other
 * members. onCreate seeds the shared member list with the local user, onCreateView picks a
 * portrait or landscape layout and reads the room title from the "roomKey" argument, and onStart
 * sorts the list and attaches a new adapter. The host pushes joins, leaves and mute changes
 * through the public methods, which change the list and refresh the adapter and the count label.
 * addJoinMember only appends, so it can run before onStart. addJoinMemberAndUpdate,
 * setRemoveMember and updateVoiceChatMuteUI call the adapter that onStart creates, so they must
 * run after it.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.VideoConference.ConnectionServer.RemoteVideoChatMember;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class VoiceChatOnlyFragment extends Fragment {

    private ListView voiceChatMemberListView;

    private static final String TAG = VoiceChatOnlyFragment.class.getSimpleName();
    /**
     * Shared by the fragment and the adapter, which reads it directly. Ordering comes from
     * Collections.sort with RemoteVideoChatMember's natural ordering, so the local user is not
     * guaranteed to stay first.
     */
    private ArrayList<RemoteVideoChatMember> mMemberList = new ArrayList<>();

    private VoiceChatMemberListAdapter adapter;
    private TextView memberCnt, conferenceTitle;

    private String roomKey;
    private String myId;
    private VoiceChatUIInterface uiCallback;
    private View view;
    private FirebaseChatManager firebaseChatManager;

    /**
     * Caches each member ID's avatar bitmap after its first successful load. The first stored
     * bitmap for an ID is kept, and the map is never cleared here.
     */
    private HashMap<String, Bitmap> avatarIDHashMap = new HashMap<>();

    /**
     * Lets the host react when the user taps the voice screen or its top bar.
     */
    public interface VoiceChatUIInterface {
        void onClickVoiceScreen();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        firebaseChatManager = FirebaseChatManager.getInstance(getContext());

        DBManager db_manager = DBManager.getInstance(getContext());
        // The local user's ID comes from the stored user info. It is compared against the admin ID
        // to decide whether member taps open the admin menu.
        myId = db_manager.selectUserInfo().user_id;

        // Adding the local user here means the count starts at 1 before any remote member joins.
        RemoteVideoChatMember myInfo = new RemoteVideoChatMember();
        myInfo.id = myId;
        myInfo.name = ManageAllContactInfo.getInstance(getContext()).getUserNameByID(myId);
        mMemberList.add(myInfo);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        int orientation = getResources().getConfiguration().orientation;

        // Only ORIENTATION_PORTRAIT gets the portrait layout. Any other value, including
        // undefined, falls through to the landscape layout.
        int layoutId = ( orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.fragment_voice_chat_only : R.layout.fragment_voice_chat_only_land );

        // Inflate the layout for this fragment
        view = inflater.inflate(layoutId, container, false);

        // The root view and the top bar both forward taps to the same callback. Taps made before
        // setUiCallback are ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //상단 버튼 화면 나타냄
                if( uiCallback != null ) {
                    uiCallback.onClickVoiceScreen();
                }
            }
        });

        voiceChatMemberListView = (ListView)view.findViewById(R.id.voiceChatMemberListView);
        voiceChatMemberListView.setOnItemClickListener(memberListClickListener);


        memberCnt = (TextView)view.findViewById(R.id.memberCnt);
        conferenceTitle = (TextView)view.findViewById(R.id.conferenceTitle);
        LinearLayout topBG = (LinearLayout)view.findViewById(R.id.topBG);
        topBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //상단 버튼 화면 나타냄
                if( uiCallback != null ) {
                    uiCallback.onClickVoiceScreen();
                }
            }
        });

        // Runs after conferenceTitle is looked up, because it writes the title into that view.
        getArgumentValue();

        return view;
    }

    public void onStart() {
        super.onStart();

        // Sorting here puts members appended by addJoinMember before onStart into order. A fresh
        // adapter is attached on every start.
        Collections.sort( mMemberList );
        updateMemberCnt();
        adapter = new VoiceChatMemberListAdapter();
        voiceChatMemberListView.setAdapter(adapter);
    }

    private void getArgumentValue() {
        // Requires the arguments bundle to carry "roomKey".
        roomKey = getArguments().getString("roomKey");

        RoomListInfo listInfo = FirebaseChatManager.getInstance(getContext()).video_getChatRoomInfo(roomKey);

        // Any exception while reading the title, including a null room info, hides the title view
        // instead of failing.
        try {
            String chatRoomName = listInfo.getChatRoomTitle();
            conferenceTitle.setText(chatRoomName);
        } catch( Exception e ) {
            conferenceTitle.setVisibility(View.GONE);
        }
    }

    public void updateVoiceChatMuteUI( String id, boolean audioEnable )
    {
        // Matches IDs ignoring case and updates only the first match. An unknown ID changes
        // nothing.
        for( RemoteVideoChatMember member : mMemberList ) {
            if( member.id.equalsIgnoreCase( id ) ) {
                member.audioEnable = audioEnable;
                adapter.updateAdapter();
                break;
            }
        }
    }

    public void setUiCallback(VoiceChatUIInterface callback) {
        uiCallback = callback;
    }

    private void updateMemberCnt()
    {
        int memberCount = mMemberList.size();
        // The count is formatted into a string resource; with the local user and two remote
        // members it receives 3.
        String strMemberCnt = String.format(getString(R.string.video_conference_join_member_cnt), memberCount);
        memberCnt.setText(strMemberCnt);
    }

    public void addJoinMemberAndUpdate(RemoteVideoChatMember joinMember)
    {
        // A null member is ignored. IDs are not checked, so adding the same member twice lists it
        // twice.
        if( joinMember != null ) {
            mMemberList.add(joinMember);
            Collections.sort( mMemberList );
            adapter.updateAdapter();

            updateMemberCnt();
        }
    }

    /**
     * Appends without sorting or refreshing; the sort in onStart puts these members in order.
     */
    public void addJoinMember(RemoteVideoChatMember joinMember)
    {
        if( joinMember != null ) {
            mMemberList.add( joinMember );
        }
    }
    public void setRemoveMember(String strID)
    {
        // Removes the first member whose ID matches ignoring case. The break stops the loop right
        // after removal, before the shifted indices would be read.
        for(int i = 0; i < mMemberList.size(); i++ ) {
            RemoteVideoChatMember member = mMemberList.get(i);
            if( member.id.equalsIgnoreCase(strID)) {
                mMemberList.remove(i);
                adapter.updateAdapter();
                updateMemberCnt();
                break;
            }
        }
    }

    public class VoiceChatMemberListAdapter extends BaseAdapter {
        public void updateAdapter() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMemberList.size();
        }

        @Override
        public RemoteVideoChatMember getItem(int position) {
            return mMemberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item ID, so IDs change whenever the list is sorted
            // or shrinks.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            // Recycled rows keep their looked-up views in a ViewHolder stored as the view's tag.
            // Only new rows are inflated.
            if( view == null ) {
                holder = new ViewHolder();
                LayoutInflater vInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vInflater.inflate(R.layout.fragment_voice_chat_item, parent, false);

                holder.memberName = (TextView)view.findViewById(R.id.memberName);
                holder.audioMuteImage = (ImageView)view.findViewById(R.id.audioMuteImage);
                holder.chatPhotoAvatar = (ImageView)view.findViewById(R.id.chatPhotoAvatar);
                holder.adminImage = (ImageView)view.findViewById(R.id.adminImage);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            RemoteVideoChatMember member = getItem(position);

            holder.memberName.setText(member.name);
            if( member.audioEnable ) {
                holder.audioMuteImage.setVisibility(View.GONE);
            } else {
                holder.audioMuteImage.setVisibility(View.VISIBLE);
            }

            displayAvatarImage( holder.chatPhotoAvatar, member.id );

            //admin
            String adminId = getAdminId();
            if( adminId.equals(member.id)) {
                holder.adminImage.setVisibility(View.VISIBLE);
            } else {
                holder.adminImage.setVisibility(View.GONE);
            }
            return view;
        }
        private void displayAvatarImage(final ImageView imageView, final String opperID) {
            // Tagging the image view with the member ID lets the async callbacks check whether a
            // recycled row still shows the same member.
            imageView.setTag(opperID);
            String photoUrl = ManageAllContactInfo.getInstance(getContext()).getAvatarImageUrl(opperID);

            // A missing URL, an empty one, or the literal text "null" hides the avatar.
            if( photoUrl == null || photoUrl.isEmpty() || photoUrl.equalsIgnoreCase("null")) {
                imageView.setVisibility(View.GONE);
            } else {
                Bitmap bmpImage = null;
                // On a cache hit the stored bitmap is shown. A null entry hides the view.
                if( avatarIDHashMap.containsKey(opperID)) {
                    bmpImage = avatarIDHashMap.get(opperID);
                    if( bmpImage != null ) {
                        imageView.setImageBitmap(bmpImage);
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                } else {
                    // On a cache miss the view is shown and a thumbnail load starts. Each redraw
                    // of a still-uncached member starts another load until one succeeds.
                    imageView.setVisibility(View.VISIBLE);
                    String thumbImageUrl = ChatUtils.convertThumbFullPath(photoUrl);
                    Glide.with(getContext()).asBitmap().load(thumbImageUrl).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // A failure hides the view only if the row still belongs to this
                            // member. Returning false leaves failure handling to Glide's normal
                            // flow.
                            if( opperID.equals(imageView.getTag()) ) {
                                imageView.setVisibility(View.GONE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).skipMemoryCache(true).dontAnimate().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            Bitmap dstResource = resource;
                            // Only the first bitmap loaded for an ID is stored. Later loads for
                            // the same ID still update the view but leave the map alone.
                            if( !avatarIDHashMap.containsKey( opperID ) ) {
                                avatarIDHashMap.put( opperID, dstResource );
                            }
                            // The bitmap is applied only if the row was not recycled for another
                            // member while loading.
                            if( opperID.equals(imageView.getTag()) ) {
                                imageView.setImageBitmap(dstResource);
                            }
                        }
                    });
                }
            }
        }
        class ViewHolder {
            TextView memberName;
            ImageView audioMuteImage;
            ImageView adminImage;
            ImageView chatPhotoAvatar;
        }
    }


    AdapterView.OnItemClickListener memberListClickListener= new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // Taps before onStart are ignored because there is no adapter yet.
            if( adapter == null ) return;

            String adminId = getAdminId();
            // Only the local user, when they are the admin, gets the menu. Outside
            // ConferenceActivity the admin ID is "", so this returns for any real ID.
            if( !adminId.equals(myId)) return;

            RemoteVideoChatMember item = adapter.getItem(position);

            LogHelper.d(TAG,"memberListClickListener = "+item.id);

            // The admin's own row opens nothing.
            if(adminId.equals(item.id))
                return;

            showAdminOpton(item.id);

        }
    };
    /**
     * Returns "" unless the host activity is a ConferenceActivity, so no row gets the admin badge
     * otherwise.
     */
    private String getAdminId()
    {
        String adminId = "";

        if( ConferenceActivity.class.isInstance(getActivity()) ) {
            adminId = ((ConferenceActivity)getActivity()).getAdminId();
        }

        return adminId;
    }
    private void showAdminOpton(final String remoteId)
    {
        ArrayList<String> menuArrayList = new ArrayList<>();

        menuArrayList.add(getString(R.string.video_conference_func_manage));
        menuArrayList.add(getString(R.string.video_conference_kick_out));

        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(getContext(),getString(R.string.drawing_save_cur_page), menuArrayList, -1);
        singleChoiceDialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int selectedIndex) {

                // The indexes follow the menu order built above: 0 opens member management and 1
                // opens the kick-out check. Each step runs only inside ConferenceActivity.
                if(selectedIndex == 0){
                    if( ConferenceActivity.class.isInstance(getActivity()) ) {
                        ((ConferenceActivity) getActivity()).showAdminControlOptionPopup(remoteId, false);
                    }
                } else if(selectedIndex==1){
                    if( ConferenceActivity.class.isInstance(getActivity()) ) {
                        ((ConferenceActivity) getActivity()).showCheckBannedPopup(remoteId);
                    }
                }

            }
        });
        singleChoiceDialog.showDlg();
    }
    /**
     * Redraws the rows so the admin badge follows the new admin. A call before onStart does
     * nothing.
     */
    public void notifyChangedAdmin()
    {
        if( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }
}
