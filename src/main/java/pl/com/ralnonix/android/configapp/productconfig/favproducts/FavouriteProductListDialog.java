/*
 * A bottom sheet that lists the stored favourite products in a grid and lets the user open one.
 * When its view is created, it loads all favourites through the host activity's
 * FavouriteProductDAO and gives that same list to FavouriteProductListAdapter. It receives row
 * clicks back as the adapter's listener. Tapping a product that still exists sends its id and the
 * room id from setRoomId to the host and closes the sheet. Tapping a product that no longer exists
 * deletes that favourite and refreshes the grid.
 */
package pl.com.ralnonix.android.configapp.productconfig.favproducts;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.productconfig.activity.ProductConfigActivity;
import pl.com.ralnonix.android.configapp.productconfig.fragment.ProductListFragment;
import pl.com.ralnonix.android.configapp.productconfig.model.FavouriteProduct;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;

public class FavouriteProductListDialog extends BottomSheetDialogFragment implements FavouriteProductListItemClickListener {

    private FavouriteProductListAdapter mFavAdapter;
    private ProductConfigActivity mParentActivity;
    /**
     * The room id sent along with the chosen product. It stays 0 unless setRoomId is called before
     * a click.
     */
    private int mCurrentRoomId;
    private ProductListFragment.OnProductItemSelectedListener mProductSelectedListener;
    /**
     * The same list object the adapter displays, so a removal here changes what the grid shows
     * once the adapter is notified.
     */
    private ArrayList<FavouriteProduct> mListItems;


    public FavouriteProductListDialog() {
    }


    /**
     * The host must implement OnProductItemSelectedListener and must also be a
     * ProductConfigActivity. The second cast throws ClassCastException if it is not, and the DAOs
     * and notifications are reached through that activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ProductListFragment.OnProductItemSelectedListener)) {
            throw new ClassCastException(context.toString()
                    + " must implemenet ProductListFragment.OnProductItemSelectedListener");
        }
        mProductSelectedListener = (ProductListFragment.OnProductItemSelectedListener) context;
        mParentActivity = (ProductConfigActivity) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_favourite_products_dialog, container, false);

        Display display = mParentActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // one grid column per 150dp of screen width
        float density = getResources().getDisplayMetrics().density;
        // Worked example: a screen 1080 px wide at density 3.0 is 360 dp, and 360 / 150 = 2.4
        // rounds to 2 columns. At 1440 px and density 2.0 the width is 720 dp, giving 4.8, which
        // rounds to 5 columns.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = Math.round(dpWidth / 150);


        RecyclerView recyclerV = view.findViewById(R.id.fav_list);
        GridLayoutManager layoutManager = new GridLayoutManager(mParentActivity, columns);
        layoutManager.setAutoMeasureEnabled(true);

        mListItems = mParentActivity.getAppHandle().getFavouriteProductDAO().getAll();
        mFavAdapter = new FavouriteProductListAdapter(mListItems, this);

        recyclerV.setLayoutManager(layoutManager);
        recyclerV.setAdapter(mFavAdapter);

        View noDataInfo = view.findViewById(R.id.fav_empty_list_info);
        // The empty-list message is shown only when no favourites are stored. The same check is
        // repeated after a removal in onItemClick.
        noDataInfo.setVisibility(mListItems.size() == 0 ? View.VISIBLE : View.GONE);


        return view;
    }



    public void setRoomId(int roomId) {
        mCurrentRoomId = roomId;
    }

    @Override
    public void onItemClick(final FavouriteProduct product) {

        // A favourite holds only a product id, so the product record is looked up again to see
        // whether it still exists.
        Product prRecord = mParentActivity.getAppHandle().getProductDAO().get(product.getProductId());

        if (prRecord == null) {
            // product no longer exists, drop it from favourites
            mParentActivity.displayNotification(R.string.pc_product_not_found);

            // The favourite is deleted by its own id, not the product id. The list removal then
            // matches the very object the adapter passed in, and notifyDataSetChanged redraws the
            // grid before the empty message is checked again.
            mParentActivity.getAppHandle().getFavouriteProductDAO().delete(product.getId());
            mListItems.remove(product);

            mFavAdapter.notifyDataSetChanged();

            View noDataInfo = getView().findViewById(R.id.fav_empty_list_info);
            noDataInfo.setVisibility(mListItems.size() == 0 ? View.VISIBLE : View.GONE);

        } else {
            // The sheet is dismissed only after the host has been told which product and room to
            // open.
            mProductSelectedListener.onProductItemSelected(product.getProductId(), mCurrentRoomId);
            dismiss();
        }
    }


}
