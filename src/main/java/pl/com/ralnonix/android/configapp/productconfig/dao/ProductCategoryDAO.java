/*
 * Reads product categories from the category table of the products database, ordered by the sort
 * column. Each row's optional JSON properties become a Bundle of extras on the entity. Writing is
 * not mapped, because entityToMap returns empty ContentValues.
 */
package pl.com.ralnonix.android.configapp.productconfig.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductCategory;

public class ProductCategoryDAO extends AbstractDAOSQLiteProvider<ProductCategory> {

    public final static String COLUMN_NAME  = "name";
    public final static String COLUMN_SORT   = "sort";
    public final static String COLUMN_GROUP = "product_group";
    public final static String COLUMN_PROPS = "properties";

    public final static String TABLE_NAME  = "category";


    public ProductCategoryDAO(Context context) {
        super(context);
    }

    @Override
    protected String[] getAllColumns() {
        return new String[] { getIdColumnName(), COLUMN_NAME, COLUMN_GROUP, COLUMN_SORT, COLUMN_PROPS };
    }

    @Override
    public ProductCategory cursorToEntity(Cursor cursor) {
        // Returns null for a null cursor, and also when the id or name column is missing from the
        // cursor's projection.
        if (cursor == null) {
            return null;
        }
        final int idColumn = cursor.getColumnIndex(getIdColumnName());
        final int nameColumn = cursor.getColumnIndex(COLUMN_NAME);
        final int groupColumn = cursor.getColumnIndex(COLUMN_GROUP);
        final int propColumn = cursor.getColumnIndex(COLUMN_PROPS);

        if (idColumn == -1 || nameColumn == -1) {
            return null;
        }
        Bundle extras = new Bundle();
        // When properties is NULL, the category gets an empty Bundle.
        if (cursor.getString(propColumn) != null) {
            try {
                JSONObject jsonObj = new JSONObject(cursor.getString(propColumn));
                // A positive value becomes true. For example, {"antibacterial":2} gives true and
                // {"antibacterial":0} gives false. If the key is missing or not a number, a
                // JSONException is logged and the key is left out, but the category is still
                // returned.
                extras.putBoolean("antibacterial", jsonObj.getInt("antibacterial") > 0);
            } catch (JSONException e) {
                Log.d("bhouse", "Wrong props in category: " + cursor.getInt(cursor.getColumnIndex(getIdColumnName())));
                e.printStackTrace();
            }
        }
        return new ProductCategory(cursor.getInt(idColumn), cursor.getString(nameColumn), cursor.getInt(groupColumn), extras);
    }

    public Cursor getAllByProductGroupAsCursor(Integer groupId) {
        // A null groupId throws a NullPointerException here. The results are sorted by the sort
        // column.
        return this.findCursor((COLUMN_GROUP + "=?"), new String[] { groupId.toString() });
    }

    @Override
    protected ContentValues entityToMap(ProductCategory entity) {
        // The values are empty, so store() has no column values to write for this DAO.
        final ContentValues values = new ContentValues();

        return values;
    }

    @Override
    protected Integer getDBVersion() {
        return AppConf.DB_PRODUCTS_VERSION;
    }

    @Override
    protected String getDBName() {
        // This file is replaced by the asset copy whenever its version rises, so its categories
        // come from the shipped data.
        return "ksproducts.db";
    }

    @Override
    protected String getDefaultOrderingColumn() {
        // This ordering applies to getAll, find and findCursor. get(int) passes no ordering.
        return COLUMN_SORT;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

}
