/*
 * Feeds an expandable list with product categories as groups and their products as children,
 * backed by the category cursor passed to the constructor. For each group the superclass calls
 * getChildrenCursor, which takes the group row's _ID and asks ProductDAO for that category's
 * products. getGroupView and getChildView convert cursor rows into ProductCategory and Product
 * objects through the DAOs and cache them by position in two SparseArrays, so rows scrolled back
 * into view skip the conversion. changeCursor empties both caches, because positions from the old
 * cursor no longer match the new one.
 */
package pl.com.ralnonix.android.configapp.productconfig;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.io.InputStream;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BitmapHelper;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProductCategoryDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductCategory;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductGroups;

public class ProductListAdapter extends SimpleCursorTreeAdapter {

    class GroupItemHolder {
        TextView title;
        TextView productCount;
        TextView antibacterialLabel;
    }

    class ChildItemHolder {
        TextView title;
        TextView symbol;
        ImageView icon;
        TextView antibacterialLabel;
        View divider;
        View dividerFull;
    }

    private Context mCtx;
    private ProductCategoryDAO mCategoryDAO;
    private ProductDAO mProductDAO;
    /**
     * Read once, from the cursor given to the constructor, and reused for every group row,
     * including after changeCursor.
     */
    private Integer mCategoryIdColumnIndex;
    private AssetManager mAssetManager;

    private SparseArray<ProductCategory> mCategoryList;
    /**
     * The outer key is the group position and the inner key is the child position within that
     * group. Both levels are filled lazily by getChildView.
     */
    private SparseArray<SparseArray<Product>> mProductList;

    public ProductListAdapter(Context context, ProductCategoryDAO categoryDAO, ProductDAO productDAO, Cursor cursor) {
        super(context, cursor,
                R.layout.config_product_category_row, new String[] {"name"}, new int[] {R.id.pc_listitem_category_txt},
                R.layout.config_product_list_row,new String[] {"name"}, new int[] { R.id.pc_listitem_product_name_txt }
        );
        mCategoryIdColumnIndex = getCursor().getColumnIndex(BaseColumns._ID);
        mProductDAO = productDAO;
        mCategoryDAO = categoryDAO;
        mCtx = context;
        mCategoryList = new SparseArray<>();
        mProductList = new SparseArray<>();
        mAssetManager = mCtx.getAssets();
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The superclass hands over the group cursor already moved to the group row, so this reads
        // that category's id. The returned cursor also supplies the group's child count.
        Integer categoryId = groupCursor.getInt(mCategoryIdColumnIndex);
        return mProductDAO.getAllByCategoryAsCursor(categoryId);
    }

    @Override
    public View getGroupView(int index, boolean isExpanded, View previousView, ViewGroup parent) {
        ProductCategory category = mCategoryList.get(index);
        // On a cache miss, getGroup positions the group cursor at this index and the DAO converts
        // the row. A null result shows a "!!! Temporary !!!" placeholder that is not cached, so
        // the next bind reads the cursor again.
        if(category == null) {
            Cursor cursor = getGroup(index);
            category = mCategoryDAO.cursorToEntity(cursor);
            if(category == null){
                category = new ProductCategory(null, "!!! Temporary !!!", 0);
            }else {
                mCategoryList.put(index, category);
            }
        }

        // The children cursor's count picks the plural form of pc_cat_product_count and is also
        // passed as the format argument, so 3 products select the locale's entry for 3 and print
        // "3".
        Integer productCount = getChildrenCount(index);
        GroupItemHolder holder;

        if(previousView == null){
            previousView = LayoutInflater.from(mCtx).inflate(R.layout.config_product_category_row, parent, false);
            holder = new GroupItemHolder();

            holder.title = previousView.findViewById(R.id.pc_listitem_category_txt);
            holder.productCount = previousView.findViewById(R.id.pc_listitem_category_products_txt);
            holder.antibacterialLabel = previousView.findViewById(R.id.pc_listitem_category_antibacterial_label);
            previousView.setTag(holder);
        }else{
            holder = (GroupItemHolder) previousView.getTag();
        }
        holder.title.setText(category.getName());
        holder.productCount.setText(mCtx.getResources().getQuantityString(R.plurals.pc_cat_product_count, productCount, productCount));
        // The label's visibility is set on every bind, not only when the row is inflated, so a
        // recycled row never keeps the state of the category it showed before.
        holder.antibacterialLabel.setVisibility(category.hasAntibacterialProducts() ? View.VISIBLE : View.GONE);
        return previousView;
    }

    @Override
    public View getChildView(int groupIndex, int childIndex, boolean lastChild, View convertView, ViewGroup parent) {
        SparseArray<Product> productList = mProductList.get(groupIndex);
        if(productList == null){
            productList = new SparseArray<>();
            mProductList.put(groupIndex, productList);
        }
        Product product = productList.get(childIndex);
        // A miss is handled the same way as for groups: a null from the DAO yields an uncached
        // "<unknown>" placeholder, and the cursor is read again on the next bind.
        if(product == null) {
            Cursor cursor = getChild(groupIndex, childIndex);
            product = mProductDAO.cursorToEntity(cursor);
            if(product == null){
                product = new Product(null, null, "<unknown>", "<unknown>", "", null, null, null, null, 0, null, 0, 0);
            }else {
                productList.put(childIndex, product);
            }
        }
        ChildItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.config_product_list_row, parent, false);
            holder = new ChildItemHolder();

            holder.title = convertView.findViewById(R.id.pc_listitem_product_name_txt);
            holder.symbol = convertView.findViewById(R.id.pc_listitem_product_symbol_txt);
            holder.icon = convertView.findViewById(R.id.cat_procuct_row_icon);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.dividerFull = convertView.findViewById(R.id.divider_full);
            holder.antibacterialLabel = convertView.findViewById(R.id.pc_listitem_product_antibacterial_label);
            convertView.setTag(holder);
        } else {
            holder = (ChildItemHolder) convertView.getTag();
        }

        holder.title.setText(product.getName());
        holder.symbol.setText(product.getSymbol());
        holder.antibacterialLabel.setVisibility(product.hasAntibacterialVersion() ? View.VISIBLE : View.GONE);

        //wprost z assetów
        try {
            // The asset path is the group folder plus the default picture name plus ".jpg". A
            // missing file or a decode error is logged and clears the icon, so a recycled view
            // does not keep the previous product's bitmap.
            InputStream imageStream = mAssetManager.open(ProductGroups.getAssetPathForGroup(product.getGroupId()) + product.getDefaultPictureFilename() + ".jpg");
            // The decode target is the icon's measured size, so a freshly inflated row that has
            // not been measured yet passes 0 by 0 to BitmapHelper.
            Bitmap image = BitmapHelper.decodeSampledBitmapFromStream(imageStream, holder.icon.getMeasuredWidth(), holder.icon.getMeasuredHeight());
            holder.icon.setImageBitmap(image);
            imageStream.close();
        } catch (Exception e) {
            holder.icon.setImageBitmap(null);
            Log.d("Bhouse", e.getMessage());
        }

        // Only the last child of a group shows the full divider and the others show the plain one,
        // which marks where each group ends.
        if (lastChild) {
            holder.divider.setVisibility(View.GONE);
            holder.dividerFull.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
            holder.dividerFull.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        mCategoryList.clear();
        // Each inner cache is emptied and its slot nulled before the outer array is cleared, so no
        // Product from the old cursor stays reachable through it.
        for(int i = 0, j = mProductList.size(); i < j; i++){
            mProductList.valueAt(i).clear();
            mProductList.setValueAt(i, null);
        }
        mProductList.clear();
    }
}
