/*
 * Stores the products chosen for each room in the selected_product table of ksprojects.db and
 * computes cost totals from them. Besides the row mapping, it lists and deletes a room's products.
 * getCostForRooms runs one grouped SQL query, joined to the room table, to get per-room totals
 * together with their project id. getCostForProjects folds those per-room results into per-project
 * sums, so its input is the output of getCostForRooms.
 */
package pl.com.ralnonix.android.configapp.productconfig.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.productconfig.model.SelectedProduct;

public class SelectedProductDAO extends AbstractDAOSQLiteProvider<SelectedProduct> {

	public SelectedProductDAO(Context context) {
		super(context);
	}

	public static void upgradeTable(SQLiteDatabase db) {
	}
	
	@Override
	protected String getDBName() {
		return "ksprojects.db";
	}
	
	@Override
	protected Integer getDBVersion() {
		return AppConf.DB_PROJECTS_VERSION;
	}
	
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	protected String[] getAllColumns() {
		return new String[] { getIdColumnName(), COLUMN_NAME, COLUMN_SYMBOL, COLUMN_PRODUCT_ID, COLUMN_ROOM_ID, COLUMN_PRICE, COLUMN_PRODUCT_COUNT, COLUMN_DATE_CREATED, COLUMN_SELECTED_COLOR, COLUMN_PICTURE, COLUMN_GROUP, COLUMN_PRODUCT_TYPE, COLUMN_SLOT_COUNT };
	}

	@Override
	public SelectedProduct cursorToEntity(Cursor cursor) {
		// The arguments follow the SelectedProduct constructor order, not getAllColumns; here
		// symbol comes before name.
		SelectedProduct item = new SelectedProduct(
				cursor.getInt(cursor.getColumnIndex("_id")),
				cursor.getInt(cursor.getColumnIndex(COLUMN_PRODUCT_ID)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_ROOM_ID)),
				cursor.getString(cursor.getColumnIndex(COLUMN_SYMBOL)),
				cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
				cursor.getString(cursor.getColumnIndex(COLUMN_PICTURE)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_SELECTED_COLOR)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_PRODUCT_COUNT)),
				cursor.getString(cursor.getColumnIndex(COLUMN_DATE_CREATED)),
				cursor.getFloat(cursor.getColumnIndex(COLUMN_PRICE)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_GROUP)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_PRODUCT_TYPE)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_SLOT_COUNT)));
		
		return item;
	}

	@Override
	protected ContentValues entityToMap(SelectedProduct item) {
		ContentValues value = new ContentValues();
		
		// The id is written only when it is set, so an unsaved SelectedProduct produces values
		// without _id.
		if (item.getId() != null)
			value.put("_id", item.getId());
		value.put(COLUMN_NAME, item.getName());
		value.put(COLUMN_SYMBOL, item.getSymbol());
		value.put(COLUMN_PRODUCT_ID, item.getProductId());
		value.put(COLUMN_ROOM_ID, item.getRoomId());
		value.put(COLUMN_PICTURE, item.getPictureFilename());
		value.put(COLUMN_SELECTED_COLOR, item.getColorId());
		value.put(COLUMN_PRODUCT_COUNT, item.getCount());
		value.put(COLUMN_DATE_CREATED, item.getDateCreated());
		value.put(COLUMN_PRICE, item.getPrice());
		value.put(COLUMN_GROUP, item.getGroupId());
		value.put(COLUMN_PRODUCT_TYPE, item.getProductType());
		value.put(COLUMN_SLOT_COUNT, item.getSlotCount());

		return value;
	}
	
	public ArrayList<SelectedProduct> getAllByRoom(Integer roomId) {
		return find(COLUMN_ROOM_ID + "=?", new String[] { roomId.toString() });
	}
	
	public Cursor getAllByRoomAsCursor(Integer roomId) {
		return findCursor(COLUMN_ROOM_ID + "=?", new String[] { roomId.toString() });
	}
	
	public boolean deleteAllByRoom(Integer roomId) {
		// Integer.toString unboxes roomId, so a null argument throws NullPointerException before
		// the delete runs.
		String[] whereArgs = { Integer.toString(roomId) };
		try {
			// Returns true whenever delete completes, including when no row matched. It returns
			// false only when an SQLException is raised.
			getDbHandle().delete(getTableName(), COLUMN_ROOM_ID + "=?", whereArgs);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
	
	public SparseArray<RoomStats> getCostForRooms() {
		// Grouped by room: cost is the plain sum of price and product_total_count is the sum of
		// product_count. For example, rows (room 5, price 10, count 1) and (room 5, price 15,
		// count 2) give cost 25 and count 3. The LEFT JOIN supplies project_id from room.
		// product_count is qualified because room has a column with the same name. Rooms with no
		// selected products produce no row.
		Cursor c = getDbHandle().rawQuery("SELECT " + RoomDAO.COLUMN_PROJECT_ID + ", " + COLUMN_ROOM_ID + ", SUM(" + COLUMN_PRICE + ") AS cost, SUM(" + TABLE_NAME + "." + COLUMN_PRODUCT_COUNT + ") AS product_total_count FROM " + getTableName() + " LEFT JOIN room ON " + TABLE_NAME+ "." + COLUMN_ROOM_ID + " = room._id GROUP BY " + COLUMN_ROOM_ID, null);
		SparseArray<RoomStats> costs = new SparseArray<RoomStats>();
		
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty array is returned.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			RoomStats stats = new RoomStats();
			stats.roomId = c.getInt(c.getColumnIndex(COLUMN_ROOM_ID));
			stats.projectId = c.getInt(c.getColumnIndex(RoomDAO.COLUMN_PROJECT_ID));
			stats.productCount = c.getInt(c.getColumnIndex("product_total_count"));
			stats.cost = c.getFloat(c.getColumnIndex("cost"));
			
			costs.append(stats.roomId, stats);
			c.moveToNext();
		}
		// The cursor is closed only after every row has been copied into a RoomStats.
		c.close();
		
		return costs;
	}
	
	/**
	 * This is a non-static inner class, so each instance belongs to the SelectedProductDAO that
	 * created it; getCostForRooms fills its fields.
	 */
	public class RoomStats {
		public int roomId;
		public int projectId;
		public int productCount;
		public float cost;
		
		@Override
		public String toString() {
			return "roomId: " + this.roomId + ", projectId: " + this.projectId + ", productCount: " + this.productCount + ", cost: " + this.cost;
		}
	}
	
	public SparseArray<Float> getCostForProjects(SparseArray<RoomStats> roomStats) {
		SparseArray<Float> projectCosts = new SparseArray<Float>();
		for (int i = 0; i < roomStats.size(); i++) {
			RoomStats roomStat = roomStats.valueAt(i);
			// Costs of rooms in the same project add up, starting from 0 for a project not seen
			// yet. append replaces the earlier total when the key already exists. For example,
			// rooms (project 2, 25), (project 2, 10) and (project 4, 5) give 2→35 and 4→5.
			float projectCost = projectCosts.get(roomStat.projectId, 0f);
			projectCost += roomStat.cost;
			projectCosts.append(roomStat.projectId, projectCost);
		}
		
		return projectCosts;
	}
	
	public static final String TABLE_NAME = "selected_product";
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SYMBOL = "symbol";
	public static final String COLUMN_PRODUCT_ID = "product_id";
	public static final String COLUMN_ROOM_ID = "room_id";
	public static final String COLUMN_PRICE = "price";
	public static final String COLUMN_PRODUCT_COUNT = "product_count";
	public static final String COLUMN_DATE_CREATED = "date_created";
	public static final String COLUMN_SELECTED_COLOR = "color";
	public static final String COLUMN_PICTURE = "picture";
	public static final String COLUMN_GROUP = "product_group";
	public static final String COLUMN_PRODUCT_TYPE = "product_type";
	public static final String COLUMN_SLOT_COUNT = "slot_count";
}
