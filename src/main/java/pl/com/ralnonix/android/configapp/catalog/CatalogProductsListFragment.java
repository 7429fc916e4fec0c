/*
 * Shows all catalog items in a ListView and reports a tapped entry to the hosting activity through
 * OnCatalogItemSelectedListener. The list comes from newInstance, or from the host's
 * getCatalogData after recreation, and it must be present before onCreateView builds the adapter.
 * onAttach requires the host to implement the listener, so mCallback is set before any tap can
 * arrive.
 */
package pl.com.ralnonix.android.configapp.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.catalog.model.CatalogItem;

public class CatalogProductsListFragment extends Fragment {

    AdapterView.OnItemClickListener mCatalogListItemClickListener;
    ListView mCatalogListView;
    ArrayList<CatalogItem> mCatalogProductList;
    OnCatalogItemSelectedListener mCallback;

    /**
     * The list is kept in a field rather than in the arguments, so it is lost when the system
     * recreates the fragment, and onCreate then restores it.
     */
    public static CatalogProductsListFragment newInstance(ArrayList<CatalogItem> items) {
        CatalogProductsListFragment fragment = new CatalogProductsListFragment();
        fragment.setCatalogProductList(items);
        return fragment;
    }

    public void setCatalogProductList(ArrayList<CatalogItem> list)
    {
        mCatalogProductList = list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null saved state means the framework recreated this fragment without newInstance.
        // The list is therefore fetched again from the host, which must be a CatalogActivity.
        if (savedInstanceState != null) {
            setCatalogProductList( ((CatalogActivity) getActivity()).getCatalogData() );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.catalog_product_range_list_fragment, container, false);

        mCatalogListView = layout.findViewById(R.id.serie_list);
        mCatalogListView.setAdapter(new CatalogProductsListAdapter(getActivity(), mCatalogProductList));
        mCatalogListItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adds one because pager page 0 is this list: tapping the first entry, at position
                // 0, selects page 1.
                mCallback.onCatalogItemSelected(position+1);
            }
        };

        mCatalogListView.setOnItemClickListener(mCatalogListItemClickListener);

        return layout;
    }


    public interface OnCatalogItemSelectedListener {
        void onCatalogItemSelected(int n);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(context instanceof OnCatalogItemSelectedListener)) {
            throw new ClassCastException(context.toString()
                    + " must implemenet OnCatalogItemSelectedListener");
        }
        mCallback = (OnCatalogItemSelectedListener) context;
    }

}
