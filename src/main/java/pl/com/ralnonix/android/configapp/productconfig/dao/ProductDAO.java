/*
 * Maps rows of the product table in ksproducts.db to Product objects and finds products by
 * category. Most of the work is in cursorToEntity, which reads the plain columns directly. It also
 * decodes three JSON-text columns (color prices, EANs and required products) into lists and sparse
 * arrays before building the Product. The database name, version, table, column list and default
 * ordering reach the inherited provider through the overridden getters.
 */
package pl.com.ralnonix.android.configapp.productconfig.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;

public class ProductDAO extends AbstractDAOSQLiteProvider<Product> {

	public ProductDAO(Context context) {
		super(context);
	}

	@Override
	protected String getDBName() {
		return "ksproducts.db";
	}
	
	@Override
	protected Integer getDBVersion() {
		return AppConf.DB_PRODUCTS_VERSION;
	}
	
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	protected String getDefaultOrderingColumn() {
		return COLUMN_SORT;
	}
	
	@Override
	protected String[] getAllColumns() {
		// The projection leaves out alias_category_id and sort. They are used only in the category
		// filter and as the default ordering column, so cursorToEntity never reads them.
		return new String[] { getIdColumnName(), COLUMN_NAME, COLUMN_SYMBOL, COLUMN_DESCRIPTION, COLUMN_PICTURE, COLUMN_CATEGORY_ID, COLUMN_REQUIRED_PRODUCTS, COLUMN_COLOR_PRICES, COLUMN_GROUP, COLUMN_EAN, COLUMN_PRODUCT_TYPE, COLUMN_SLOT_COUNT };
	}

	public ArrayList<Product> getAllByCategory(Integer category) {
		// A product matches when either its own category or its alias category equals the
		// argument, so one product can show up under two categories. The same id string is bound
		// to both placeholders.
		return find(COLUMN_CATEGORY_ID + "=? OR " + COLUMN_ALIAS_CATEGORY_ID + "=?", new String[] { category.toString(), category.toString() });
	}
	
	public Cursor getAllByCategoryAsCursor(Integer category) {
		return findCursor(COLUMN_CATEGORY_ID + "=? OR " + COLUMN_ALIAS_CATEGORY_ID + "=?", new String[] { category.toString(), category.toString() });
	}
	
	@Override
	public Product cursorToEntity(Cursor cursor) {
		ArrayList<Integer> colors = new ArrayList<Integer>();
		SparseArray<Float> colorPrices = new SparseArray<Float>();
		ArrayList<Integer> requiredProducts = new ArrayList<Integer>();
		SparseArray<String> eans = new SparseArray<String>();
		
		// color_prices holds a JSON object whose keys are color ids and whose values are prices.
		// For example, {"3":"12.5","7":"20"} gives colors [3, 7], in the order obj.keys() yields
		// them, and colorPrices 3→12.5, 7→20.0.
		String colorPricesString = cursor.getString(cursor.getColumnIndex(COLUMN_COLOR_PRICES));
		try {
			JSONObject obj = new JSONObject(colorPricesString);
			@SuppressWarnings("unchecked")
			Iterator<String> iterator = obj.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				int color = Integer.parseInt(key);
				colors.add(color);
				colorPrices.append(color, Float.parseFloat(obj.getString(key)));
			}
		} catch (JSONException e) {
			// On malformed JSON, the entries parsed before the failure are kept and the product is
			// still built; the error is only logged with the row id.
			Log.d("bhouse", "Wrong color prices json in product: " + cursor.getInt(cursor.getColumnIndex("_id")) + "; " + colorPricesString);
			e.printStackTrace();
		}
		
		// ean is also a JSON object; its keys are parsed as integers and its values stay as EAN
		// strings.
		String eansString = cursor.getString(cursor.getColumnIndex(COLUMN_EAN));
		try {
			JSONObject obj = new JSONObject(eansString);
			@SuppressWarnings("unchecked")
			Iterator <String> iterator = obj.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				eans.append(Integer.parseInt(key), obj.getString(key));
			}
		} catch (JSONException e) {
			Log.d("bhouse", "Wrong ean json in product: " + cursor.getInt(cursor.getColumnIndex("_id")) + "; " + eansString);
			e.printStackTrace();
		}
		
		String requiredProductsString = cursor.getString(cursor.getColumnIndex(COLUMN_REQUIRED_PRODUCTS));
		// Only this JSON column is checked for null; a null value leaves requiredProducts empty
		// instead of reaching the JSON parser.
		if (requiredProductsString != null) {
			try {
				JSONArray arr = new JSONArray(requiredProductsString);
				for (int i = 0; i < arr.length(); i++) {
					// The array must hold integers; for example, [12, 40] gives requiredProducts
					// [12, 40].
					requiredProducts.add(arr.getInt(i));
				}
			} catch (JSONException e) {
				Log.d("bhouse", "Wrong required products json in product: " + cursor.getInt(cursor.getColumnIndex("_id")) + "; " + requiredProductsString);
				e.printStackTrace();
			}
		}
		
		// The arguments follow the Product constructor order, not the column order of
		// getAllColumns. When a column is added, the projection and this call must both be
		// updated.
		return new Product(cursor.getInt(cursor.getColumnIndex("_id")),
				cursor.getInt(cursor.getColumnIndex(COLUMN_CATEGORY_ID)),
				cursor.getString(cursor.getColumnIndex(COLUMN_SYMBOL)),
				cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
				cursor.getString(cursor.getColumnIndex(COLUMN_PICTURE)),
				cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)),
				colors,
				colorPrices,
				requiredProducts,
				cursor.getInt(cursor.getColumnIndex(COLUMN_GROUP)),
				eans,
				cursor.getInt(cursor.getColumnIndex(COLUMN_PRODUCT_TYPE)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_SLOT_COUNT)));
	}

	@Override
	protected ContentValues entityToMap(Product item) {
		ContentValues value = new ContentValues();

		return value;
	}

	public static final String TABLE_NAME = "product";
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SYMBOL = "symbol";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_PICTURE = "picture";
	public static final String COLUMN_CATEGORY_ID = "category_id";
	public static final String COLUMN_ALIAS_CATEGORY_ID = "alias_category_id";
	public static final String COLUMN_REQUIRED_PRODUCTS = "linked_products";
	public static final String COLUMN_COLOR_PRICES = "color_prices";
	public static final String COLUMN_GROUP = "product_group";
	public static final String COLUMN_EAN = "ean";
	public static final String COLUMN_SORT = "sort";
	public static final String COLUMN_PRODUCT_TYPE = "product_type";
	public static final String COLUMN_SLOT_COUNT = "slot_count";
}
