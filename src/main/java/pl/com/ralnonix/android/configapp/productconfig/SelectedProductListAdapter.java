/*
 * Renders each SelectedProduct as a list row showing group, name, symbol, quantity, price, an
 * optional color label and a thumbnail read from the app's assets. getView inflates the row layout
 * only when no recycled view is given, caches its widgets in a ProductRowViewHolder kept as the
 * view's tag, and then fills them from the backing list. When the product image cannot be opened
 * or decoded, a fallback picture is shown together with the discontinued label. A listener passed
 * to setOnSelectedProductListClickListener receives the row position when a row's menu button is
 * tapped, and it is attached only to rows bound after it was set.
 */
package pl.com.ralnonix.android.configapp.productconfig;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.BitmapHelper;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductColors;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductGroups;
import pl.com.ralnonix.android.configapp.productconfig.model.SelectedProduct;

public class SelectedProductListAdapter extends ArrayAdapter<SelectedProduct> {
	private final Context mContext;
	/**
	 * The same list object is handed to the ArrayAdapter superclass, so the adapter's count and
	 * this field always describe one list; setProductList edits it in place instead of replacing
	 * it.
	 */
	private ArrayList<SelectedProduct> mProductList;
	private AssetManager mAssetManager;
	private OnSelectedProductItemClickListener mActionButtonClickDelegate;

	public SelectedProductListAdapter(Context context,
			ArrayList<SelectedProduct> products) {
		super(context, R.layout.config_selected_product_list_row, products);
		mContext = context;
		mProductList = products;
		mAssetManager = context.getAssets();
	}

	public interface OnSelectedProductItemClickListener {
		public void onSelectedProductItemMenuClick(int position, View view);
	}

	/**
	 * Holds the row's child views so a recycled row skips the findViewById lookups; it is stored
	 * with setTag and read back with getTag.
	 */
	class ProductRowViewHolder {
		TextView groupName;
		TextView title;
		TextView symbol;
		TextView discontinued;
		TextView quantity;
		ImageView icon;
		ImageView menuButton;
		View colorFrame;
		TextView colorName;
		View colorPreview;
		TextView price;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ProductRowViewHolder holder;

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.config_selected_product_list_row, parent, false);

			holder = new ProductRowViewHolder();
			holder.groupName = rowView
					.findViewById(R.id.pc_sellistitem_product_group_txt);
			holder.title = rowView
					.findViewById(R.id.pc_sellistitem_product_name_txt);
			holder.symbol = rowView
					.findViewById(R.id.pc_sellistitem_product_symbol_txt);
			holder.discontinued = rowView
					.findViewById(R.id.pc_sellistitem_product_discontinued_txt);
			holder.quantity = rowView
					.findViewById(R.id.pc_sellistitem_product_quantity);
			holder.icon = rowView
					.findViewById(R.id.pc_sellistitem_product_icon);
			holder.colorName = rowView
					.findViewById(R.id.pc_sellistitem_color_name);
			holder.price = rowView
					.findViewById(R.id.pc_sellistitem_product_price);
			holder.menuButton = rowView
					.findViewById(R.id.pc_sellistitem_popmenu);
			rowView.setTag(holder);
		} else {
			holder = (ProductRowViewHolder) rowView.getTag();
		}

		SelectedProduct item = mProductList.get(position);

		if (item != null) {
			String groupNameEx = "";
			// Only frames of the SIMON_54PREMIUM group get the "Premium" suffix; for every other
			// item groupNameEx stays empty and the "%s %s" format leaves a trailing space.
			if (item.getGroupId() == ProductGroups.SIMON_54PREMIUM
					&& item.getProductType() == Product.TYPE_FRAME) {
				groupNameEx = "Premium";
			}
			holder.groupName.setText(String.format("%s %s",
					ProductGroups.getGroupName(item.getGroupId()), groupNameEx));
			holder.title.setText(item.getName());
			holder.symbol.setText(item.getSymbol());
			holder.quantity.setText(String.format(Locale.getDefault(), "%d", item.getCount()));
			holder.price.setText(String.format(mContext.getString(R.string.pc_price), item.getPrice()));

			// Show color name
			if (item.getSymbol().contains("/")) {
				ProductColors.Color color = ProductColors.getColor(item.getColorId());
				holder.colorName.setText(String.format(mContext
								.getString(R.string.pc_color_name), color.getName(),
						color.getStringifiedId()));
				holder.colorName.setVisibility(View.VISIBLE);
			} else {
				holder.colorName.setVisibility(View.GONE);
			}

			String path = ProductGroups.getAssetPathForGroup(item.getGroupId())
					+ item.getPictureFilename() + ".jpg";
			// Lower-casing with Locale.US keeps the asset name independent of the device language,
			// where locale rules could change letters such as "I".
			String imageFilename = path.toLowerCase(Locale.US);
			Bitmap thumb = null;
			try {
				InputStream ims = mAssetManager.open(imageFilename);
				thumb = BitmapHelper.decodeSampledBitmapFromStream(ims,
						holder.icon.getMeasuredWidth(),
						holder.icon.getMeasuredHeight());
				holder.icon.setImageBitmap(thumb);
				ims.close();
			} catch (Exception ex) {
				if (AppConf.getInstance().getDebugMode()) {
					Log.d("bhouse", "missing image: " + imageFilename);
				}
				thumb = null;
			}

			// A null thumb shows the not-found picture and the discontinued label; a loaded image
			// hides the label again, which recycled rows need.
			if (thumb == null) {
				try {
					InputStream ims = mAssetManager
							.open("products/not-found.jpg");
					thumb = BitmapHelper.decodeSampledBitmapFromStream(ims,
							holder.icon.getMeasuredWidth(),
							holder.icon.getMeasuredHeight());
					holder.icon.setImageBitmap(thumb);
					ims.close();
				} catch (Exception e) {
				}

				holder.discontinued.setVisibility(View.VISIBLE);
			} else {
				holder.discontinued.setVisibility(View.GONE);
			}

			// The click listener remembers the position this row was bound for; each rebind
			// replaces it with the new position.
			if (mActionButtonClickDelegate != null) {
				holder.menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActionButtonClickDelegate.onSelectedProductItemMenuClick(position, v);
					}
				});
			}
		}

		return rowView;
	}

	/**
	 * The shared list is cleared and refilled, then the view is refreshed. If productList is the
	 * adapter's own list, clear empties it before addAll and the adapter ends up empty.
	 */
	public void setProductList(ArrayList<SelectedProduct> productList) {
		mProductList.clear();
		mProductList.addAll(productList);

		notifyDataSetChanged();
	}
	
	public void setOnSelectedProductListClickListener(OnSelectedProductItemClickListener delegate) {
		mActionButtonClickDelegate = delegate;
	}

	/**
	 * Every row uses one layout, so any convertView passed to getView was made from
	 * config_selected_product_list_row.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}
}
