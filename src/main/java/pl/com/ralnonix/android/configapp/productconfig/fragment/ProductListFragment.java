/*
 * Shows the products of one product group for a room as an expandable list. A spinner switches
 * groups, and two buttons either go back one step or clear the whole back stack. Choosing a group
 * runs setProductGroup, which opens a category cursor from ProductCategoryDAO and either creates
 * ProductListAdapter with it or swaps the cursor into the existing adapter. Tapping a child row
 * passes its _id and the room id to the host activity. The cursor is closed in onStop and reopened
 * in onResume, where the last expanded group is expanded again. The room is saved in the instance
 * state and restored in onCreate.
 */
package pl.com.ralnonix.android.configapp.productconfig.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.getbase.floatingactionbutton.FloatingActionButton;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.configapp.productconfig.ProductListAdapter;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProductCategoryDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductGroups;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;

public class ProductListFragment extends Fragment {
    protected ProductCategoryDAO mCategoryDAO;
    protected Cursor mCategoryCursor;
    protected ExpandableListView mListView;
    protected ProductListAdapter mProductListAdapter;
    protected Spinner mGroupSpinner;
    protected BaseActivity mParentActivity;
    protected ProductGroups.Group mProductGroup;
    protected ProductDAO mProductDAO;
    protected Room mRoom;
    /**
     * Index of the group that held the last tapped child, expanded again on resume. -1 means none,
     * and the value is reset on attach and on every group change.
     */
    protected int mCurrentExpandedItem = -1;
    private OnProductItemSelectedListener mCallback;

    public static ProductListFragment create() {
        return new ProductListFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mRoom = (Room) savedInstanceState.getSerializable("curRoom");
            // Without a saved room the screen has no room id to pass with a selection, so the
            // hosting activity is finished.
            if (mRoom == null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored under the same key that onCreate reads, so the room survives recreation of the
        // fragment.
        savedInstanceState.putSerializable("curRoom", mRoom);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.config_products_fragment, container, false);

        // mParentActivity is already set here because onAttach runs before onCreateView.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mParentActivity, R.layout.config_product_group_list_row, ProductGroups.getGroupNames());

        mGroupSpinner = view.findViewById(R.id.product_group_spinner);
        mGroupSpinner.setAdapter(spinnerArrayAdapter);

        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Every selection goes through here, including the spinner's first one, and that is
            // how the first group's cursor and adapter get created. Reselecting the current group
            // is ignored by setProductGroup.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // group ids start at 1
                setProductGroup(ProductGroups.getGroup(position + 1));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        FloatingActionButton fabBack = view.findViewById(R.id.fab_back_2);
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top back stack entry, and does so immediately.
                getFragmentManager().popBackStackImmediate();
            }
        });

        FloatingActionButton fabHome = view.findViewById(R.id.fab_home);
        fabHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        mListView = view.findViewById(R.id.product_List);
        // When the view is recreated, such as on returning from the back stack, the existing
        // adapter is attached again. This is needed because setProductGroup ignores a reselection
        // of the unchanged group and would not attach it.
        if (mProductListAdapter != null) {
            mListView.setAdapter(mProductListAdapter);
        }

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The product id comes from the child cursor's _id column. A room must already be
                // set, through setRoom or the restored state, before any child is tapped.
                Cursor c = mProductListAdapter.getChild(groupPosition, childPosition);
                mCallback.onProductItemSelected(c.getInt(c.getColumnIndex("_id")), mRoom.getId());
                mCurrentExpandedItem = groupPosition;
                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // the cursor is closed in onStop, reopen it
        if (mCategoryCursor != null && mCategoryCursor.isClosed()) {
            // Requeried for the current group and swapped into the adapter, so the list shows
            // fresh data after the cursor was closed in onStop.
            mCategoryCursor = mCategoryDAO.getAllByProductGroupAsCursor(mProductGroup.getId());
            mProductListAdapter.changeCursor(mCategoryCursor);
        }

        if (mCurrentExpandedItem > -1) {
            // Expands again the group in which a child was last tapped.
            mListView.expandGroup(mCurrentExpandedItem);
        }
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnProductItemSelectedListener)) {
            throw new ClassCastException(context.toString()
                    + " must implemenet OnProductItemSelectedListener");
        }
        mCallback = (OnProductItemSelectedListener) context;
        mParentActivity = (BaseActivity) context;

        // The DAOs are taken from the host's app handle here, so they are in place before
        // onCreateView and the first setProductGroup call need them.
        setProductDAO(mParentActivity.getAppHandle().getProductDAO());
        setProductCategoryDAO(mParentActivity.getAppHandle().getProductCategoryDAO());

        mCurrentExpandedItem = -1;
    }

    @Override
    public void onStop() {
        // Closed here and reopened in onResume, so no cursor is held while the fragment is
        // stopped.
        mCategoryCursor.close();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        mParentActivity.setTitle(R.string.pc_products_title);
    }

    public void setRoom(Room room) {
        mRoom = new Room(room);
    }

    public void setProductDAO(ProductDAO productDAO) {
        mProductDAO = productDAO;
    }

    public void setProductCategoryDAO(ProductCategoryDAO categoryDAO) {
        mCategoryDAO = categoryDAO;
    }


    public void setProductGroup(ProductGroups.Group productGroup) {
        // Choosing the group already shown returns at once, keeping the cursor, the scroll
        // position and the expanded group unchanged.
        if (mProductGroup != null && mProductGroup.getId() == productGroup.getId()) {
            return;
        }

        mProductGroup = productGroup;

        if (mCategoryCursor != null) {
            // The old cursor is closed before the new query replaces the reference.
            mCategoryCursor.close();
        }
        mCategoryCursor = mCategoryDAO.getAllByProductGroupAsCursor(mProductGroup.getId());

        // The adapter is created on the first group choice and reused afterwards with each new
        // cursor. mListView must already exist, so this needs onCreateView to have run.
        if (mProductListAdapter == null) {
            mProductListAdapter = new ProductListAdapter(mParentActivity, mCategoryDAO, mProductDAO, mCategoryCursor);
            mListView.setAdapter(mProductListAdapter);
        } else {
            mProductListAdapter.changeCursor(mCategoryCursor);
            mProductListAdapter.notifyDataSetChanged();
            // Scrolls back to the top, since the previous position belonged to the old group's
            // list.
            mListView.smoothScrollToPosition(0);
        }

        // The old expanded index refers to the previous group's rows, so it is cleared.
        mCurrentExpandedItem = -1;
    }

    /**
     * Implemented by the hosting activity. onAttach here and in FavouriteProductListDialog throws
     * ClassCastException for a host that does not implement it.
     */
    public interface OnProductItemSelectedListener {
        public void onProductItemSelected(Integer productId, Integer roomId);
    }
}
