/*
 * Shows one catalog item as a pager page: a square picture from the app's assets and the long
 * description, which stays hidden until the picture has loaded. Tapping the picture or the text
 * passes the item's URL to the host through OnGoToWebButtonListener, which onAttach requires. The
 * item is set by newInstance and saved under curCatItem so that it survives recreation; it must be
 * set before onCreateView runs.
 */
package pl.com.ralnonix.android.configapp.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.catalog.model.CatalogItem;

public class CatalogProductsPagerFragment extends Fragment {

    private static final String CATALOG_ASSETS_PATH = "catalog/";
    private CatalogItem mCatalogItem;
    private OnGoToWebButtonListener mCallback;
    private TextView mDescription;

    public static CatalogProductsPagerFragment newInstance(CatalogItem item) {
        CatalogProductsPagerFragment fragment = new CatalogProductsPagerFragment();

        fragment.setCatalogItem(item);

        return fragment;
    }

    public void setCatalogItem(CatalogItem mCatalogItem) {
        this.mCatalogItem = mCatalogItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the item is read back from saved state, and the cast relies on a
        // CatalogItem having been stored there as a Serializable.
        if (savedInstanceState != null) {
            setCatalogItem((CatalogItem)savedInstanceState.getSerializable("curCatItem"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Repeats the restore from onCreate with the same bundle, which sets the same item again.
        if (savedInstanceState != null) {
            setCatalogItem((CatalogItem)savedInstanceState.getSerializable("curCatItem"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current item so that both restore points above can read it.
        outState.putSerializable("curCatItem", this.mCatalogItem);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(activity instanceof OnGoToWebButtonListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implemenet OnGoToWebButtonListener");
        }
        mCallback = (OnGoToWebButtonListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.catalog_product_range_card, container, false);

        ImageView image = layout.findViewById(R.id.product_page_image);

        mDescription = layout.findViewById(R.id.page_text);
        // Hidden at first so that the text appears only once Picasso reports a loaded picture.
        mDescription.setVisibility(View.GONE);
        mDescription.setText(mCatalogItem.getLongDescription());
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCallback.onGoToWeb(mCatalogItem.getUrl());
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCallback.onGoToWeb(mCatalogItem.getUrl());
            }
        });

        // Loads through a file URL into the app's assets. The picture is resized to a square whose
        // sides both equal the container's measured width, then centre-cropped, so container must
        // be non-null here.
        Picasso.with(getActivity())
                .load("file:///android_asset/" + CATALOG_ASSETS_PATH + mCatalogItem.getPageImage())
                .resize(container.getMeasuredWidth(), container.getMeasuredWidth())
                .centerCrop()
                .into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Reveals the description only after the picture is in place.
                        mDescription.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {

                    }
                });


        return layout;
    }

    public interface OnGoToWebButtonListener {
        void onGoToWeb(String url);
    }
}
