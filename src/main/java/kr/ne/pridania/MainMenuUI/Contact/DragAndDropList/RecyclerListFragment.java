/*
 * Hosts the group reorder list. It builds a RecyclerView in code, fills it from the group list
 * passed in its arguments, and attaches an ItemTouchHelper driven by a
 * SimpleItemTouchHelperCallback wrapped around the adapter. It serves as both of the adapter's
 * listeners: it turns handle touches into ItemTouchHelper drags and passes each reorder up to a
 * ContactGroupReOrderActivity host.
 */
package kr.ne.pridania.MainMenuUI.Contact.DragAndDropList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.ne.pridania.Component.DragAndDropList.OnItemChangeListener;
import kr.ne.pridania.Component.DragAndDropList.OnStartDragListener;
import kr.ne.pridania.Component.DragAndDropList.SimpleItemTouchHelperCallback;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupData;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupReOrderActivity;

public class RecyclerListFragment extends Fragment implements OnStartDragListener , OnItemChangeListener {
    private ArrayList<ContactGroupData> mGroupList;

    private ItemTouchHelper mItemTouchHelper;


    public RecyclerListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry a parcelable list under the key "groupItemInfo". The returned
        // view is a bare RecyclerView, so onViewCreated can cast it directly.
        mGroupList = getArguments().getParcelableArrayList("groupItemInfo");
        return new RecyclerView(container.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerListAdapter adapter = new RecyclerListAdapter(getActivity(), mGroupList, this, this);
        RecyclerView recyclerView = (RecyclerView)view;
        // Declares that adapter content changes never alter the RecyclerView's own size, so the
        // frequent move notifications do not force it to be re-measured.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        // The helper is stored so that onStartDrag can reach it; rows are only bound after this
        // view is laid out, which happens after this assignment.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onItemChanged() {
        // Under any other host activity, a reorder is ignored; the cast below runs only after the
        // type check passes.
        if(ContactGroupReOrderActivity.class.isInstance(getActivity())){

            ContactGroupReOrderActivity callParent= (ContactGroupReOrderActivity)getActivity();
            callParent.changedOrder();
        }
    }
}
