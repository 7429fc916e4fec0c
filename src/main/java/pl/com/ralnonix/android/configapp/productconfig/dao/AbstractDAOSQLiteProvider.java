/*
 * Provides a generic SQLite data-access base. Subclasses supply the database name and version, the
 * table, the column list, and the mapping between cursor rows, entities and ContentValues; the
 * base class builds every query, insert, update and delete from those. Database access goes
 * through getDbHandle, which keeps one DatabaseHelper per database name in a static map shared by
 * all provider instances, so DAOs naming the same file share one open handle until close() drops
 * it. On first use the helper copies a prebuilt database from the app's assets when no file opens
 * at the target path. Otherwise it runs the upgrade path when the stored version is below the one
 * the subclass requests.
 */
package pl.com.ralnonix.android.configapp.productconfig.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * T must expose an Integer id because delete(entity) reads it and store() both reads it and writes
 * the new rowid back into it.
 */
public abstract class AbstractDAOSQLiteProvider<T extends AbstractDAOEntity> {

    public final static String COLUMN_ID    = "_id";
    protected final static String TAG       = "BHouse" + "::" + AbstractDAOSQLiteProvider.class.getSimpleName();

    /**
     * This holds the application context rather than the caller's context, so a cached provider or
     * helper keeps no reference to a shorter-lived context.
     */
    protected Context           mContext;
    /**
     * The trailing slash is required, because DatabaseHelper builds file paths as path + name with
     * no separator.
     */
    protected String            mDatabasePath;

    /**
     * The map is keyed by getDBName(), so two DAO classes that return the same name (for example
     * "ksprojects.db") reuse one helper and one open handle. The map is static, so it is shared
     * across every subclass and instance.
     */
    private static HashMap<String, DatabaseHelper> mDbHelpers = new HashMap<String, DatabaseHelper>();

    public AbstractDAOSQLiteProvider(Context context)
    {
        mContext = context.getApplicationContext();
        mDatabasePath = mContext.getApplicationInfo().dataDir + "/" + "databases/";
    }

    public String getDBPath()
    {
        return mDatabasePath;
    }

    /**
     * On a miss, this creates the helper and runs initDataBase before caching it. Because a failed
     * init throws before put, a broken helper is never stored and the next call retries. An
     * IOException from the asset copy becomes an Error, which the SQLException catches in delete
     * and store do not intercept.
     */
    public synchronized SQLiteDatabase getDbHandle()
    {
        DatabaseHelper helper = AbstractDAOSQLiteProvider.mDbHelpers.get(getDBName());
        if (helper == null) {
            helper = new DatabaseHelper(mContext, getDBName(), getDBPath(), getDBVersion());
            try {
                helper.initDataBase();
            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }
            AbstractDAOSQLiteProvider.mDbHelpers.put(getDBName(), helper);
        }
        return helper.getDatabaseHandle();
    }

    /**
     * Because the helper is shared by name, this closes the handle for every DAO using the same
     * database. Removing the helper from the map makes the next getDbHandle build a new helper and
     * rerun initDataBase.
     */
    public void close()
    {
        final DatabaseHelper helper = AbstractDAOSQLiteProvider.mDbHelpers.get(getDBName());
        if(helper != null){
            helper.close();
            AbstractDAOSQLiteProvider.mDbHelpers.remove(getDBName());
        }
    }

    protected String getIdColumnName()
    {
        return COLUMN_ID;
    }

    /**
     * A null return means the queries get no ORDER BY clause; ProductCategoryDAO overrides this to
     * sort by its "sort" column.
     */
    protected String getDefaultOrderingColumn()
    {
        return null;
    }

    /**
     * These methods are static, so subclasses can only hide them, not override them. A call
     * written through this class name throws every time, and a subclass version runs only when it
     * is called through that subclass's own name.
     */
    public static String getCreateStatement() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException(".getCreateStatement() Method not implemented");
    }

    public static void upgradeTable(SQLiteDatabase db) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("upgradeTable() Method not implemented");
    }

    abstract protected String getDBName();
    abstract protected Integer getDBVersion();
    abstract protected String getTableName();

    abstract protected String[] getAllColumns();
    /**
     * This must build an entity from the cursor's current row; the loops below call it once per
     * row after positioning the cursor.
     */
    abstract public T cursorToEntity(Cursor cursor);
    /**
     * The values returned here are passed unchanged to both insert and update in store().
     */
    abstract protected ContentValues entityToMap(T entity);

    /**
     * This returns true even when no row matched the id; it returns false only when SQLException
     * is thrown.
     */
    public boolean delete(int entityId)
    {
        String[] args = new String[] { Integer.toString(entityId) };
        try {
            getDbHandle().delete(getTableName(), (getIdColumnName() + "=?"), args);
            return true;
        } catch (SQLException sqe) {
            return false;
        }
    }

    public boolean delete(AbstractDAOEntity entity)
    {
        // An entity whose id is null (one that has never been stored) fails when the id is unboxed
        // to int, with a NullPointerException.
        return this.delete(entity.getId());
    }

    public ArrayList<T> getAll()
    {
        ArrayList<T> entities = new ArrayList<T>();
        Cursor cursor = this.getAllCursor();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop never runs and
        // the method returns an empty list. The cursor is closed before returning.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            entities.add(cursorToEntity(cursor));
        }
        cursor.close();
        return entities;
    }

    public Cursor getAsCursor(Integer[] ids) {
        // The ids array must not be empty: with zero ids the capacity would be -1 and the
        // StringBuilder constructor throws. For 3 ids the capacity is 5, which exactly fits
        // "?,?,?".
        StringBuilder questionMarks = new StringBuilder(2 * ids.length - 1);

        questionMarks.append("?");
        for (int i = 1; i < ids.length; i++) {
            questionMarks.append(",?");
        }
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // A null element in ids throws a NullPointerException here.
            args[i] = ids[i].toString();
        }
        // Rows come back in the default ordering, not in the order of ids. An id with no matching
        // row is simply missing from the result, and a repeated id still matches its row only
        // once.
        return this.findCursor((getIdColumnName() + " IN(" + questionMarks + ")"), args);
    }

    public ArrayList<T> get(Integer[] ids) {
        ArrayList<T> entities = new ArrayList<T>();
        Cursor cursor = this.getAsCursor(ids);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            entities.add(cursorToEntity(cursor));
        }
        cursor.close();

        return entities;
    }

    public Cursor getAllCursor()
    {
        return this.getDbHandle().query(this.getTableName(), getAllColumns(), null, null, null, null, getDefaultOrderingColumn());
    }

    public ArrayList<T> find(String selection, String[] selectionArgs)
    {
        ArrayList<T> entities = new ArrayList<T>();
        Cursor cursor = this.findCursor(selection, selectionArgs);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            entities.add(cursorToEntity(cursor));
        }
        cursor.close();

        return entities;
    }

    public Cursor findCursor(String selection, String[] selectionArgs)
    {
        return this.getDbHandle().query(this.getTableName(), getAllColumns(), selection, selectionArgs, null, null, getDefaultOrderingColumn());
    }

    /**
     * A cursor from this overload carries only the requested columns.
     * ProductCategoryDAO.cursorToEntity returns null when the id or name column is absent from
     * such a cursor.
     */
    public Cursor findCursor(String selection, String[] selectionArgs, String[] columns)
    {
        return this.getDbHandle().query(this.getTableName(), columns, selection, selectionArgs, null, null, getDefaultOrderingColumn());
    }

    /**
     * Gives null unless exactly one row matches.
     */
    public T get(int entityId)
    {
        T entity = null;

        String[] args = new String[] { Integer.toString(entityId) };
        // No ordering is passed here, because at most one row is expected for a primary key.
        Cursor cursor = getDbHandle().query(getTableName(), getAllColumns(), (getIdColumnName() + "=?"), args, null, null, null);
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            entity = cursorToEntity(cursor);
        }
        cursor.close();

        return entity;
    }

    /**
     * A null id means insert; the new rowid is written back to the entity. insert() returns -1 on
     * failure rather than throwing, so that gives false and leaves the id unset. An update that
     * matches no row returns true.
     */
    public boolean store(T entity)
    {
        try {
            if (entity.getId() == null) {
                // Subclasses leave the id out of the values when it is null, so SQLite assigns the
                // rowid.
                final long lastId = getDbHandle().insert(getTableName(), null, this.entityToMap(entity));
                if (lastId == -1) return false;
                // The cast keeps only the low 32 bits, so a rowid above 2147483647 would be
                // written back as a different, possibly negative, id.
                entity.setId((int) lastId);
            } else {
                String[] args = new String[] { Integer.toString(entity.getId()) };
                getDbHandle().update(this.getTableName(), entityToMap(entity), (getIdColumnName() + "=?"), args);
            }
            return true;
        } catch (SQLException sqe) {
            return false;
        }
    }

    /**
     * Extends SQLiteOpenHelper but opens the database file itself through
     * SQLiteDatabase.openDatabase at mDbPath + mDbName. The helper's own create and upgrade
     * machinery is triggered only by the getReadableDatabase call in initDataBase.
     */
    static protected class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * The read-write handle is opened lazily by getDatabaseHandle. The upgrade fallbacks set
         * it to null after closing it, so that the next call reopens the freshly copied file.
         */
        protected SQLiteDatabase mDbHandle;
        protected String mDbPath;
        protected Context mContext;
        protected String mDbName;
        protected Integer mDbVersion;

        public DatabaseHelper(Context context, String dbName, String dbPath, Integer dbVersion)
        {
            super(context, dbName, null, dbVersion);
            this.mDbPath = dbPath;
            this.mContext = context;
            this.mDbName = dbName;
            this.mDbVersion = dbVersion;
        }

        /**
         * Returns true when the database was copied from assets, and false when an existing file
         * was opened and, if needed, upgraded.
         */
        public boolean initDataBase() throws IOException
        {
            boolean result = false;
            if (!checkDataBase()) {
                // Opening and then closing through SQLiteOpenHelper creates the databases
                // directory and an empty file, so copyDataBase can open a FileOutputStream there.
                // The file is then overwritten by the copy.
                this.getReadableDatabase();
                this.close();
                // After a fresh copy no version check runs; the version stored in the asset file
                // is taken as it is.
                copyDataBase();
                result = true;
            } else {
                this.getDatabaseHandle();
                // The upgrade runs only when the stored user_version is lower than the requested
                // version. An equal or higher stored version leaves the file untouched.
                if(this.mDbHandle.getVersion() < this.mDbVersion){
                    // new db version (should not be but it's just for case)
                    onUpgrade(this.mDbHandle, this.mDbHandle.getVersion(), this.mDbVersion);
                }
            }
            return result;
        }

        /**
         * Left empty because the schema comes from the asset copy, not from CREATE statements.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {

        }

        //this method progresses all the sql transformation needed to upgrade db from x to y version
        //the projects db is migrated step by step, falling back to a fresh copy from assets on failure;
        //the products db is always replaced by the copy from assets
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {   if (oldVersion < newVersion) {
            // Each case runs the migration steps from oldVersion upward, in order. For example,
            // oldVersion 5 runs V5→V6, V6→V7 and V7→V8, which leaves user_version at 8. Versions
            // with no case (such as 3, or anything from 8 upward) fall to default, which replaces
            // the file.
            if (this.mDbName.equals("ksprojects.db")) {
                switch (oldVersion) {
                    case 2:
                        Log.d("bhouse", "Upgrade projects database from version 2");
                        try {
                            this.upgradeProjectsDBFromV2toV4();
                            this.upgradeProjectsDBFromV4toV5();
                            this.upgradeProjectsDBFromV5toV6();
                            this.upgradeProjectsDBFromV6toV7();
                            this.upgradeProjectsDBFromV7toV8();
						} catch (SQLException e) {
							// If any step fails, the handle is closed and nulled, the asset copy
							// overwrites the file (discarding its rows), and the file is reopened.
							// If the copy itself throws IOException, that is ignored here;
							// mDbHandle then stays null, and the next getDatabaseHandle reopens
							// whatever file is on disk.
							try {
								this.close();
								mDbHandle = null;
								copyDataBase();
								getDatabaseHandle();
							} catch (IOException ioe) {
							}
						}
					break;
				case 4:
				    Log.d("bhouse", "Upgrade projects database from version 4");
				    try {
						this.upgradeProjectsDBFromV4toV5();
						this.upgradeProjectsDBFromV5toV6();
                        this.upgradeProjectsDBFromV6toV7();
                        this.upgradeProjectsDBFromV7toV8();
				    } catch (SQLException e) {
                        try {
                            this.close();
                            mDbHandle = null;
                            copyDataBase();
                            getDatabaseHandle();
						} catch (IOException ioe) {
						}
					}
					break;
				case 5:
				    Log.d("bhouse", "Upgrade projects database from version 5");
				    try {
				        this.upgradeProjectsDBFromV5toV6();
                        this.upgradeProjectsDBFromV6toV7();
                        this.upgradeProjectsDBFromV7toV8();
				    } catch (SQLException e) {
                        try {
                            this.close();
                            mDbHandle = null;
                            copyDataBase();
                            getDatabaseHandle();
						} catch (IOException ioe) {
						}
					}
					break;
				case 6:
				    Log.d("bhouse", "Upgrade projects database from version 6");
				    try {
						this.upgradeProjectsDBFromV6toV7();
                        this.upgradeProjectsDBFromV7toV8();
                    } catch (SQLException e) {
                        try {
                            this.close();
                            mDbHandle = null;
                            copyDataBase();
                            getDatabaseHandle();
						} catch (IOException ioe) {
						}
					}
					break;
                    case 7:
                        Log.d("bhouse", "Upgrade projects database from version 7");
                        try {
                            this.upgradeProjectsDBFromV7toV8();
                        } catch (SQLException e) {
                            try {
                                this.close();
                                mDbHandle = null;
                                copyDataBase();
                                getDatabaseHandle();
                            } catch (IOException ioe) {
                            }
                        }
                        break;
                    default:
                        Log.d("bhouse", "Copy new table version");
                        try {
                            this.close();
                            mDbHandle = null;
                            copyDataBase();
                            getDatabaseHandle();
                        } catch (IOException e){
                        }
                }
            }

				// The products database is never migrated in place. On every upgrade, any local
				// contents of ksproducts.db are overwritten by the asset copy.
				if (this.mDbName.equals("ksproducts.db")) {
					try{
						close();
						mDbHandle = null;
						copyDataBase();
						getDatabaseHandle();
						Log.d("BHouse", "upgrade products: oldVersion: "
								+ oldVersion + ", newVersion: " + newVersion);
					} catch (IOException e) {
						Log.d(TAG, "SQL Exception: " + e.toString());
					}
				}
			}
		}

        /**
         * Rebuilds the project and selected_product tables by renaming each old table, creating
         * the new one, copying rows across, and dropping the old one. Rows with project type 1 and
         * product_type 2 are deleted before the copy, so they do not survive.
         */
        private void upgradeProjectsDBFromV2toV4() {
            if (this.mDbName.equals("ksprojects.db")) {
                this.mDbHandle.execSQL("BEGIN TRANSACTION");
                //begin upgrade 2->4
                //project
                this.mDbHandle.execSQL("ALTER TABLE project RENAME TO tmp_project");
                this.mDbHandle.execSQL("DELETE FROM tmp_project WHERE type = 1");
                this.mDbHandle.execSQL("CREATE TABLE \"project\" "
                        + "(\"_id\" integer PRIMARY KEY ,"
                        + "\"name\" text NOT NULL ,"
                        + "\"date_created\" text NOT NULL ,"
                        + "\"cost\" FLOAT DEFAULT (0) )");
                this.mDbHandle.execSQL("INSERT INTO project(_id, name, date_created, cost)"
                        + " SELECT _id, name, date_created, cost FROM tmp_project");
                this.mDbHandle.execSQL("DROP TABLE tmp_project");
                //selected_product
                this.mDbHandle.execSQL("ALTER TABLE selected_product RENAME TO tmp_selected_product");
                this.mDbHandle.execSQL("DELETE FROM tmp_selected_product WHERE product_type = 2");
                this.mDbHandle.execSQL("CREATE TABLE \"selected_product\" (\"_id\" INTEGER PRIMARY KEY NOT NULL ,"
                        + "\"name\" TEXT,"
                        + "\"symbol\" TEXT,"
                        + "\"product_id\" INTEGER NOT NULL  DEFAULT (0) ,"
                        + "\"room_id\" INTEGER NOT NULL  DEFAULT (0) ,"
                        + "\"product_count\" INTEGER NOT NULL  DEFAULT (0) ,"
                        + "\"date_created\" TEXT,"
                        + "\"color\" INTEGER NOT NULL  DEFAULT (0) ,"
                        + "\"picture\" TEXT DEFAULT (null) ,"
                        + "\"price\" FLOAT NOT NULL  DEFAULT (0.0) ,"
                        + "\"product_group\" INTEGER NOT NULL  DEFAULT (0) )");
                // The columns primary_color and picture_primary are carried over into color and
                // picture.
                this.mDbHandle.execSQL("INSERT INTO selected_product(_id, name, symbol, product_id, room_id, product_count, date_created, color, "
                        + "picture, price, product_group)"
                        + " SELECT _id, name, symbol, product_id, room_id, product_count, date_created, primary_color, "
                        + "picture_primary, price, product_group FROM tmp_selected_product");
                this.mDbHandle.execSQL("DROP TABLE tmp_selected_product");
                // Setting user_version inside the transaction makes the new version commit
                // together with the schema change. If any statement throws, COMMIT is skipped and
                // the exception reaches onUpgrade's catch.
                this.mDbHandle.execSQL("PRAGMA user_version = 4");
                this.mDbHandle.execSQL("COMMIT");
                //end upgrade 2->4
            }
        }

        private void upgradeProjectsDBFromV4toV5() {
            if (this.mDbName.equals("ksprojects.db")) {
                this.mDbHandle.execSQL("BEGIN TRANSACTION");
                //begin upgrade 4->5
                this.mDbHandle.execSQL("ALTER TABLE project ADD COLUMN added_to_smartaction INTEGER DEFAULT 0");
                this.mDbHandle.execSQL("PRAGMA user_version = 5");
                this.mDbHandle.execSQL("COMMIT");
                //end upgrade 4->5
            }
        }

        /**
         * SQLite requires a non-null default when ADD COLUMN declares NOT NULL, so each such
         * column here gives DEFAULT 0, which fills the existing rows.
         */
        private void upgradeProjectsDBFromV5toV6() {
            if (this.mDbName.equals("ksprojects.db")) {
                this.mDbHandle.execSQL("BEGIN TRANSACTION");
                //begin upgrade 5->6
                this.mDbHandle.execSQL("ALTER TABLE project ADD COLUMN uuid TEXT");
                this.mDbHandle.execSQL("ALTER TABLE project ADD COLUMN version INTEGER NOT NULL DEFAULT 0");
                this.mDbHandle.execSQL("ALTER TABLE project ADD COLUMN properties TEXT");

                this.mDbHandle.execSQL("ALTER TABLE room ADD COLUMN frame_count INTEGER NOT NULL DEFAULT 0");
                this.mDbHandle.execSQL("ALTER TABLE room ADD COLUMN module_count INTEGER NOT NULL DEFAULT 0");
                this.mDbHandle.execSQL("ALTER TABLE room ADD COLUMN version INTEGER NOT NULL DEFAULT 0");
                this.mDbHandle.execSQL("ALTER TABLE room ADD COLUMN properties TEXT");

                this.mDbHandle.execSQL("ALTER TABLE selected_product ADD COLUMN product_type INTEGER NOT NULL DEFAULT 0");
                this.mDbHandle.execSQL("ALTER TABLE selected_product ADD COLUMN slot_count INTEGER NOT NULL DEFAULT 0");

                this.mDbHandle.execSQL("PRAGMA user_version = 6");
                this.mDbHandle.execSQL("COMMIT");
                //end upgrade 5->6
            }
        }

        private void upgradeProjectsDBFromV6toV7() {
            if (this.mDbName.equals("ksprojects.db")) {
                this.mDbHandle.execSQL("BEGIN TRANSACTION");
                //begin upgrade 6->7
                this.mDbHandle.execSQL("ALTER TABLE project ADD COLUMN comments TEXT DEFAULT ''");
                this.mDbHandle.execSQL("PRAGMA user_version = 7");
                this.mDbHandle.execSQL("COMMIT");
                //end upgrade 6->7
            }
        }

        /**
         * Creates the table that FavouriteProductDAO reads and writes; its seven columns match
         * that DAO's getAllColumns.
         */
        private void upgradeProjectsDBFromV7toV8() {
            if (this.mDbName.equals("ksprojects.db")) {
                this.mDbHandle.execSQL("BEGIN TRANSACTION");
                //begin upgrade 7->8
                this.mDbHandle.execSQL("CREATE TABLE \"favourite_product\" ("
                        + " \"_id\" INTEGER NOT NULL,"
                        + " \"product_id\" INTEGER NOT NULL DEFAULT 0,"
                        + " \"symbol\" TEXT,"
                        + " \"name\" TEXT,"
                        + " \"group_id\" INTEGER NOT NULL DEFAULT 0,"
                        + " \"color_id\" INTEGER NOT NULL DEFAULT 0,"
                        + " \"picture\" TEXT NOT NULL,"
                        + " PRIMARY KEY(\"_id\") )");
                this.mDbHandle.execSQL("PRAGMA user_version = 8");
                this.mDbHandle.execSQL("COMMIT");
                //end upgrade 7->8
            }
        }

        /**
         * Any SQLiteException, whether from a missing or an unreadable file, yields false.
         * initDataBase then overwrites that path with the asset copy.
         */
        private boolean checkDataBase()
        {
            SQLiteDatabase checkDb = null;
            try
            {
                final String databaseFilePath = mDbPath + mDbName;
                checkDb = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READONLY);
            }
            catch (SQLiteException e){

            }
            if(checkDb != null){
                checkDb.close();
            }
            return checkDb != null ? true : false;
        }

        /**
         * Streams assets/db/<name> over the database file in 1 KB chunks. Every caller closes its
         * handles before calling this.
         */
        private void copyDataBase() throws IOException
        {
            InputStream fileInput = mContext.getAssets().open("db/" + this.mDbName);
            OutputStream output = new FileOutputStream(mDbPath + this.mDbName);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fileInput.read(buffer)) > 0){
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            fileInput.close();
        }

        /**
         * Opens read-write directly, bypassing SQLiteOpenHelper's version check, so onUpgrade is
         * reached only from initDataBase.
         */
        public SQLiteDatabase getDatabaseHandle() throws SQLException
        {
            if (this.mDbHandle == null) {
                this.mDbHandle = SQLiteDatabase.openDatabase(this.mDbPath + this.mDbName, null, SQLiteDatabase.OPEN_READWRITE);
            }
            return this.mDbHandle;
        }

        /**
         * This closes the handle but leaves mDbHandle set; the onUpgrade fallbacks null it
         * themselves before reopening.
         */
        @Override
        public synchronized void close()
        {
            if (this.mDbHandle != null)
                this.mDbHandle.close();
            super.close();
        }
    }

}
