/*
 * Maps FavouriteProduct entities to the favourite_product table of the projects database, which
 * the V7→V8 migration creates. The class inherits the generic CRUD operations and adds lookup and
 * deletion by product id.
 */
package pl.com.ralnonix.android.configapp.productconfig.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.productconfig.model.FavouriteProduct;

public class FavouriteProductDAO extends AbstractDAOSQLiteProvider<FavouriteProduct> {

    public final static String COLUMN_PICTURE   = "picture";
    public final static String COLUMN_GROUP   	= "group_id";
    public final static String COLUMN_PRODUCT_ID    = "product_id";
	public final static String COLUMN_NAME			= "name";
    public final static String COLUMN_SYMBOL = "symbol";
    public final static String COLUMN_SELECTED_COLOR   = "color_id";

    public static final String TABLE_NAME = "favourite_product";

    public FavouriteProductDAO(Context context) {
        super(context);
    }

    @Override
    protected String getDBName() {
        // This shares the cached "ksprojects.db" helper with any other DAO that returns the same
        // name.
        return "ksprojects.db";
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getAllColumns() {
		final String[] columns = {
				getIdColumnName(), COLUMN_NAME, COLUMN_SYMBOL, COLUMN_PRODUCT_ID, COLUMN_SELECTED_COLOR, COLUMN_PICTURE, COLUMN_GROUP
			};
		return columns;
    }

    @Override
    public FavouriteProduct cursorToEntity(Cursor cursor) {
        // Columns are looked up by name, so the order of the projection does not matter. The
        // constructor expects its arguments in this order: id, productId, symbol, name, picture,
        // colorId, groupId.
        return new FavouriteProduct(
                cursor.getInt(cursor.getColumnIndex(getIdColumnName())),
				cursor.getInt(cursor.getColumnIndex(COLUMN_PRODUCT_ID)),
                cursor.getString(cursor.getColumnIndex(COLUMN_SYMBOL)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
				cursor.getString(cursor.getColumnIndex(COLUMN_PICTURE)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_SELECTED_COLOR)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_GROUP)));
    }

    @Override
    protected ContentValues entityToMap(FavouriteProduct entity) {
        final ContentValues values = new ContentValues();
        // The id is put only when it is set, so an insert through store() lets SQLite assign _id.
        if (entity.getId() != null) {
            values.put(getIdColumnName(), entity.getId());
        }
        values.put(COLUMN_NAME, entity.getName());
        values.put(COLUMN_SYMBOL, entity.getSymbol());
        values.put(COLUMN_PRODUCT_ID, entity.getProductId());
        // The picture column is NOT NULL, so a null picture filename makes the insert return -1
        // and store() return false.
        values.put(COLUMN_PICTURE, entity.getPictureFilename());
		values.put(COLUMN_SELECTED_COLOR, entity.getColorId());
        values.put(COLUMN_GROUP, entity.getGroupId());
        return values;
    }

    /**
     * Removes every favourite row with this product id. It returns true even when no row matched.
     * A null productId throws a NullPointerException when it is unboxed.
     */
    public boolean deleteByProductId(Integer productId)
    {
        final String[] args = new String[] { Integer.toString(productId) };
        try {
            getDbHandle().delete(getTableName(),(COLUMN_PRODUCT_ID + "=?"), args);
            return true;
        } catch (SQLException sqe) {
            return false;
        }
    }

    public FavouriteProduct getByProductId(Integer productId)
    {
        final ArrayList<FavouriteProduct> results = this.find(COLUMN_PRODUCT_ID + "=?", new String[]{productId.toString()});
        // No default ordering is set, so if several rows share the product id, which one is
        // returned is unspecified. When no row matches, the method returns null.
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * This hides the base class's static method, so a call made through FavouriteProductDAO does
     * nothing instead of throwing.
     */
    public static void upgradeTable(SQLiteDatabase database) {
		//don't use it here - update and rename operation is in sqliteopenhelper onupgrade
    }

    @Override
    protected Integer getDBVersion() {
        return AppConf.DB_PROJECTS_VERSION;
    }

}
