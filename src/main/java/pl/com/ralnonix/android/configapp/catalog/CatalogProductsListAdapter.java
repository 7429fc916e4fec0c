/*
 * Binds catalog items to list rows that show a name, a short description, a new-range marker and a
 * thumbnail decoded from the app's assets. Rows are reused through a holder kept in the view tag,
 * and every field, including the image, is reset on each bind.
 */
package pl.com.ralnonix.android.configapp.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BitmapHelper;
import pl.com.ralnonix.android.configapp.catalog.model.CatalogItem;

public class CatalogProductsListAdapter extends ArrayAdapter<CatalogItem> {

    /**
     * Asset folder put in front of each item's list-image path, so listimages/name is opened as
     * catalog/listimages/name.
     */
    private static final String CATALOG_ASSETS_PATH = "catalog/";
    private final Context mContext;
    private final ArrayList<CatalogItem> mCatalogProductList;


    public CatalogProductsListAdapter(Context context, ArrayList<CatalogItem> catalogProductList) {
        super(context, R.layout.catalog_product_list_row, catalogProductList);
        mContext = context;
        mCatalogProductList = catalogProductList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViewHolder holder = null;
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.catalog_product_list_row, parent, false);
            holder = new RowViewHolder();
            holder.image = rowView.findViewById(R.id.product_list_image);
            holder.title = rowView.findViewById(R.id.product_name);
            holder.isNew = rowView.findViewById(R.id.product_is_new);
            holder.description = rowView.findViewById(R.id.product_description);
            rowView.setTag(holder);
        } else {
            holder = (RowViewHolder) rowView.getTag();
        }

        CatalogItem item = mCatalogProductList.get(position);
        holder.description.setText(item.getShortDescription());
        holder.title.setText(item.getName());
        // Visibility is set in both cases because a recycled row may still carry the previous
        // item's marker.
        holder.isNew.setVisibility(item.isNewProductRange() ? View.VISIBLE : View.GONE);

        Bitmap im = null;

        // try-with-resources closes the asset stream even when opening or decoding fails.
        try (InputStream ims = rowView.getContext().getAssets().open(CATALOG_ASSETS_PATH + item.getListImage())) {
            // Decoding is sized to the image view's measured width and height. Any failure is
            // swallowed and leaves im null.
            im = BitmapHelper.decodeSampledBitmapFromStream(ims, holder.image.getMeasuredWidth(), holder.image.getMeasuredHeight());
        } catch (Exception ignored) {
        }

        // A null bitmap clears the view, so a recycled row keeps no other item's thumbnail when
        // loading fails.
        holder.image.setImageBitmap(im);


        return rowView;
    }


    private static class RowViewHolder {
        public ImageView image;
        public TextView title;
        public TextView description;
        public TextView isNew;
    }
}
