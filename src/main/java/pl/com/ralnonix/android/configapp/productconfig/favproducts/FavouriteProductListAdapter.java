/*
 * Displays favourite products in a RecyclerView, where each row shows the product symbol, its
 * group name and a picture loaded from the app's assets. The adapter keeps the list and click
 * listener it was given. onCreateViewHolder inflates a row, and onBindViewHolder passes the item
 * at that position and the listener to ViewHolder.bind. bind fills the views and sends a tap on
 * the row back to the listener.
 */
package pl.com.ralnonix.android.configapp.productconfig.favproducts;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.BitmapHelper;
import pl.com.ralnonix.android.configapp.productconfig.model.FavouriteProduct;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductGroups;

public class FavouriteProductListAdapter extends RecyclerView.Adapter<FavouriteProductListAdapter.ViewHolder> {

    /**
     * The list is stored as given, not copied, so a caller that changes it must notify the
     * adapter. A null list shows no rows.
     */
    private ArrayList<FavouriteProduct> mProductList;
    private FavouriteProductListItemClickListener mItemClickListener;

    public FavouriteProductListAdapter(ArrayList<FavouriteProduct> list, FavouriteProductListItemClickListener listener) {
        mProductList = list;
        mItemClickListener = listener;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FavouriteProduct product = mProductList.get(position);
        holder.bind(product, mItemClickListener);
    }

    @Override
    public int getItemCount() {
        return mProductList == null ? 0 : mProductList.size();
    }

    /**
     * Caches the row's three views and the AssetManager used to open pictures. The public
     * constructor takes a Context because both the inflater and the assets are reached through it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView groupName;
        TextView symbol;
        ImageView productImage;
        AssetManager mAssetManager;

        public ViewHolder(Context context) {
            this(LayoutInflater.from(context).inflate(R.layout.config_favourite_product_list_item, null));
            mAssetManager = context.getAssets();
        }

        private ViewHolder(View itemView) {
            super(itemView);
            groupName = itemView.findViewById(R.id.pc_favlistitem_product_group_txt);
            symbol = itemView.findViewById(R.id.pc_favlistitem_product_symbol_txt);
            productImage = itemView.findViewById(R.id.pc_favlistitem_product_icon);
        }

        public void bind(final FavouriteProduct product, final FavouriteProductListItemClickListener listener) {
            symbol.setText(product.getSymbol());
            groupName.setText(ProductGroups.getGroupName(product.getGroupId()));

            // The picture path is the group's asset folder, then the picture name, then a .jpg
            // suffix. It is lowercased with Locale.US so the result does not depend on the device
            // locale; for example, a picture name of Lamp01 makes the path end in lamp01.jpg.
            String imageFileName = ProductGroups.getAssetPathForGroup(product.getGroupId()) + product.getPictureFilename() + ".jpg";

            imageFileName = imageFileName.toLowerCase(Locale.US);
            try {
                InputStream inputStream = mAssetManager.open(imageFileName);
                // The bitmap is decoded through BitmapHelper using the ImageView's measured width
                // and height as the target size.
                Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromStream(inputStream, productImage.getMeasuredWidth(), productImage.getMeasuredHeight());
                productImage.setImageBitmap(bitmap);
                inputStream.close();
            } catch (Exception e) {

                // fall back to the placeholder image
                try {
                    // Any failure to open or decode the product picture lands here. The
                    // placeholder is loaded the same way, and if that also fails the error is
                    // ignored and binding continues.
                    InputStream inputStream = mAssetManager.open("products/not-found.jpg");
                    Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromStream(inputStream, productImage.getMeasuredWidth(), productImage.getMeasuredHeight());
                    productImage.setImageBitmap(bitmap);
                    inputStream.close();
                } catch (Exception eInner) {
                }

                // The missing path is logged only when the app-wide debug mode is on.
                if (AppConf.getInstance().getDebugMode()) {
                    Log.d("bhouse", "missing productImage: " + imageFileName);
                }
            }

            // A new listener is set on every bind and captures the product bound now. A recycled
            // row therefore reports the item it currently shows, not an earlier one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(product);
                }
            });
        }
    }

}
