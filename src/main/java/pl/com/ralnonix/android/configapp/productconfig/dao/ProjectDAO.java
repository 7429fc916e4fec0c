/*
 * Maps rows of the project table to Project objects and back. Projects live in ksprojects.db under
 * AppConf.DB_PROJECTS_VERSION, the same file and version that RoomDAO and SelectedProductDAO use,
 * so all three work on tables of one database. cursorToEntity and entityToMap are the two
 * directions of the mapping and have to cover the same columns.
 */
package pl.com.ralnonix.android.configapp.productconfig.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;

public class ProjectDAO extends AbstractDAOSQLiteProvider<Project> {
	
	public ProjectDAO(Context context) {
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
		return new String[] { getIdColumnName(), COLUMN_NAME, COLUMN_DATE_CREATED, COLUMN_COST, COLUMN_SMART_ACTION_ADDED, COLUMN_UUID, COLUMN_VERSION, COLUMN_COMMENTS };
	}

	@Override
	public Project cursorToEntity(Cursor cursor) {
		// The smart-action flag is stored as an integer; only 1 reads back as true, and any other
		// value reads as false.
		Project project = new Project(
				cursor.getInt(cursor.getColumnIndex("_id")),
				cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
				cursor.getString(cursor.getColumnIndex(COLUMN_DATE_CREATED)),
				cursor.getFloat(cursor.getColumnIndex(COLUMN_COST)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_SMART_ACTION_ADDED)) == 1,
				cursor.getString(cursor.getColumnIndex(COLUMN_UUID)),
				cursor.getInt(cursor.getColumnIndex(COLUMN_VERSION)),
				cursor.getString(cursor.getColumnIndex(COLUMN_COMMENTS)));
		
		return project;
	}

	@Override
	protected ContentValues entityToMap(Project item) {
		ContentValues value = new ContentValues();
		
		// The id is written only when it is set, so an unsaved Project produces values without
		// _id.
		if (item.getId() != null)
			value.put("_id", item.getId());
		value.put(COLUMN_NAME, item.getName());
		value.put(COLUMN_DATE_CREATED, item.getDateCreated());
		value.put(COLUMN_COST, item.getCost());
		// The boolean is written as 1 or 0 to match the == 1 check in cursorToEntity.
		value.put(COLUMN_SMART_ACTION_ADDED, item.getSmartActionAdded() ? 1 : 0);
		value.put(COLUMN_UUID, item.getUuid());
		value.put(COLUMN_VERSION, item.getVersion());
		value.put(COLUMN_COMMENTS, item.getComments());

		return value;
	}

	
	public static final String TABLE_NAME = "project";
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PROPS = "properties";
	public static final String COLUMN_DATE_CREATED = "date_created";
	public static final String COLUMN_COST = "cost";
	public static final String COLUMN_SMART_ACTION_ADDED = "added_to_smartaction";
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_COMMENTS = "comments";
}
