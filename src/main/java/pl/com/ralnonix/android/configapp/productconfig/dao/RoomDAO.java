/*
 * Maps rows of the room table in the shared ksprojects.db to Room objects and back, and lists the
 * rooms of one project. Each room points to its project through project_id. SelectedProductDAO
 * joins its rows to this table to read that project id when it totals room costs.
 */
package pl.com.ralnonix.android.configapp.productconfig.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;

public class RoomDAO extends AbstractDAOSQLiteProvider<Room> {

	public RoomDAO(Context context) {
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
		return new String[] { getIdColumnName(), COLUMN_NAME, COLUMN_DATE_CREATED, COLUMN_PROJECT_ID, COLUMN_PRODUCT_COUNT, COLUMN_COST, COLUMN_FRAME_COUNT, COLUMN_MODULE_COUNT, COLUMN_VERSION };
	}

	@Override
	public Room cursorToEntity(Cursor cursor) {
		// The arguments follow the Room constructor order (id, project id, product count, name,
		// date, cost, frame count, module count, version), which differs from the column order of
		// getAllColumns.
		Room item = new Room(
				cursor.getInt(cursor.getColumnIndex("_id")),
				cursor.getInt(cursor.getColumnIndex(COLUMN_PROJECT_ID)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_PRODUCT_COUNT)),
				cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
				cursor.getString(cursor.getColumnIndex(COLUMN_DATE_CREATED)),
				cursor.getFloat(cursor.getColumnIndex(COLUMN_COST)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_FRAME_COUNT)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_MODULE_COUNT)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_VERSION)));
		
		return item;
	}

	@Override
	protected ContentValues entityToMap(Room item) {
		ContentValues value = new ContentValues();
		
		// The id is written only when it is set, so an unsaved Room produces values without _id.
		if (item.getId() != null)
			value.put("_id", item.getId());
		value.put(COLUMN_NAME, item.getName());
		value.put(COLUMN_PROJECT_ID, item.getProjectId());
		value.put(COLUMN_PRODUCT_COUNT, item.getProductCount());
		value.put(COLUMN_DATE_CREATED, item.getDateCreated());
		value.put(COLUMN_COST, item.getCost());
		value.put(COLUMN_FRAME_COUNT, item.getFrameCount());
		value.put(COLUMN_MODULE_COUNT, item.getModuleCount());
		value.put(COLUMN_VERSION, item.getVersion());
		// type is always written as 0. Because it is absent from getAllColumns, it is never read
		// back into a Room.
		value.put(COLUMN_TYPE, 0);

		return value;
	}
	
	public ArrayList<Room> getAllByProject(Integer projectId) {
		// Matches rooms whose project_id equals the argument. A null projectId throws
		// NullPointerException at toString, before any query runs.
		return find(COLUMN_PROJECT_ID + "=?", new String[] { projectId.toString() });
	}
	
	public Cursor getAllByProjectAsCursor(Integer projectId) {
		// Uses the same filter as getAllByProject but returns the Cursor instead of mapped Room
		// objects.
		return findCursor(COLUMN_PROJECT_ID + "=?", new String[] { projectId.toString() });
	}
	
	public static final String TABLE_NAME = "room";
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PROPS = "properties";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_PROJECT_ID = "project_id";
	public static final String COLUMN_PRODUCT_COUNT = "product_count";
	public static final String COLUMN_DATE_CREATED = "date_created";
	public static final String COLUMN_COST = "cost";
	public static final String COLUMN_FRAME_COUNT = "frame_count";
	public static final String COLUMN_MODULE_COUNT = "module_count";
	public static final String COLUMN_VERSION = "version";
}
