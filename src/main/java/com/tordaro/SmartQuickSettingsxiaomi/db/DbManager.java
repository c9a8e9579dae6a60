/*
 * Wraps one SQLite database for the app's schedule data. A nested SQLiteOpenHelper creates the
 * tables from TableSchema and, on a version change, carries scheduled items across a drop and
 * recreate. The outer methods insert, update, query, delete and run raw SQL. Every operation first
 * goes through getReadDatabase or getWriteDatabase, which poll in 20 ms steps while the shared
 * handle looks busy, may force it closed, and then reopen it from the helper. The inherited
 * database field and retryCount are shared by all callers, and the handle is reassigned on every
 * call.
 */
package com.tordaro.SmartQuickSettingsxiaomi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.preference.PreferenceManager;

import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

import java.util.ArrayList;

/**
 * Extends TableSchema to inherit the shared database field, the name and version passed to the
 * helper, and createTableQuery.
 */
public class DbManager extends TableSchema {
	
	/**
	 * Also serves as the transaction listener that insertRows registers, so its flag is true only
	 * between such a begin and its commit or rollback.
	 */
	private class DbHelper extends SQLiteOpenHelper implements SQLiteTransactionListener {
		
		/**
		 * Kept only so onUpgrade can reach the default shared preferences.
		 */
		private Context context;
		/**
		 * Read by getReadDatabase and getWriteDatabase to decide whether to wait before reopening
		 * the handle.
		 */
		private boolean inTransaction = false;
		
		public void setInTransaction(boolean _flag) {
			inTransaction = _flag;
		}
		
		public boolean getInTransaction() {
			return inTransaction;
		}
		
		public DbHelper(Context _context) {
			// The helper runs onCreate when the file has no tables yet, and onUpgrade when the
			// stored version is lower than dbVersion.
			super(_context, dbName, null, dbVersion);
			context = _context;
		}

		@Override
		public void onBegin() {
			setInTransaction(true);
		}

		@Override
		public void onCommit() {
			setInTransaction(false);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			AppLog.logInfo("DbManager", "QuickSettings", "DataBaseManager onCreate()");

			// Each step has its own try, so a failure on one table, for example because it already
			// exists, does not stop the other create or the restore from running.
			try {
                db.execSQL(createTableQuery("tb_auto_schedule_list"));
                AppLog.logInfo("DbManager", "QuickSettings", "CREATE tb_auto_schedule_list completed");
            }
            catch (Exception e) {}

			try {
                db.execSQL(createTableQuery("tb_my_scheduled_item"));
                AppLog.logInfo("DbManager", "QuickSettings", "CREATE tb_my_scheduled_item completed");
            } catch (Exception e) {}

            // Restore rows saved to the temporary table during an upgrade
            try {
                // _id is left out of the column list, so restored rows get fresh ids from
                // AUTOINCREMENT. On a first install temp_my_scheduled_item does not exist, so the
                // statement throws and the empty catch skips the restore. The temp table is not
                // dropped here and stays until the next upgrade drops it.
                db.execSQL("insert into tb_my_scheduled_item ( SCHEDULE_CODE,RUN_DATETIME,RUN_WEEKDAY,IS_RUN,SET_DATE ) " +
                        " select SCHEDULE_CODE,RUN_DATETIME,RUN_WEEKDAY,IS_RUN,SET_DATE" +
                        " from temp_my_scheduled_item;");
                AppLog.logInfo("DbManager", "QuickSettings", "insert into tb_my_scheduled_item select from temp_my_scheduled_item");
            } catch (Exception e) {}

		}

		@Override
		public void onRollback() {
			setInTransaction(false);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only tb_my_scheduled_item is carried over; tb_auto_schedule_list is dropped without
			// a copy, so its rows do not survive an upgrade.
			AppLog.logInfo("DbManager", "QuickSettings", "DatabaseHelper onUpgrade() Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS tb_auto_schedule_list");
			AppLog.logInfo("DbManager", "QuickSettings", "DROP TABLE IF EXISTS tb_auto_schedule_list");

			// A temp table left by the previous upgrade is dropped first, so the copy below starts
			// from an empty table.
			db.execSQL("DROP TABLE IF EXISTS temp_my_scheduled_item");
			AppLog.logInfo("DbManager", "QuickSettings", "DROP TABLE IF EXISTS temp_my_scheduled_item");
            try {
                db.execSQL(createTableQuery("temp_my_scheduled_item"));
                AppLog.logInfo("DbManager", "QuickSettings", "CREATE temp_my_scheduled_item completed");
            } catch (Exception e) {}

            // Keep scheduled items in the temporary table while the tables are recreated
            try {
                db.execSQL("insert into temp_my_scheduled_item ( SCHEDULE_CODE,RUN_DATETIME,RUN_WEEKDAY,IS_RUN,SET_DATE ) " +
                        " select SCHEDULE_CODE,RUN_DATETIME,RUN_WEEKDAY,IS_RUN,SET_DATE" +
                        " from tb_my_scheduled_item;");
                AppLog.logInfo("DbManager", "QuickSettings", "insert into temp_my_scheduled_item select from tb_my_scheduled_item");
            } catch (Exception e) {}

            // Dropped only after the copy into the temp table, because onCreate rebuilds it from
            // that copy; if the copy threw, the table is still dropped and nothing is restored.
            db.execSQL("DROP TABLE IF EXISTS tb_my_scheduled_item");
            AppLog.logInfo("DbManager", "QuickSettings", "DROP TABLE IF EXISTS tb_my_scheduled_item");

			PreferenceManager.getDefaultSharedPreferences(context);

			// Recreates both tables and copies the saved rows back from the temp table.
			onCreate(db);
		};
		
	}
	
	private static DbManager instance;
	
	private DbHelper dbHelper;
	
	/**
	 * Polling stops once retryCount exceeds this, which means after 21 sleeps of 20 ms, about 420
	 * ms.
	 */
	private final int maxRetries = 20;
	/**
	 * Shared by both getters and reset to 0 on every exit path, so each wait starts counting from
	 * zero.
	 */
	private int retryCount = 0;
	
	public DbManager(Context _context) {
		AppLog.logInfo("DbManager", "QuickSettings", "DbManager(Context context)");

        // Overwrites the shared instance on every construction, so getInstance returns the most
        // recently built manager.
        instance = this;
		dbHelper = new DbHelper(_context);
	}

    /**
     * Builds the manager on the first call only; later calls return the existing one and ignore
     * their Context. Synchronized so concurrent first calls build one instance.
     */
    public static synchronized DbManager getInstance(Context _context) {
        if(instance == null) {
            AppLog.logInfo("DbManager", "QuickSettings", "getInstance() 1");
            instance = new DbManager(_context);
            return instance;
        }
        AppLog.logInfo("DbManager", "QuickSettings", "getInstance() 2");
        return instance;
    }
	
	/**
	 * Checks the last handle in order: open inside a listener transaction, locked by the calling
	 * thread, open in any other state, and closed or absent. The first three poll every 20 ms
	 * until their condition clears or the retry limit forces a close. The last goes straight on.
	 * In every case the handle is then replaced by dbHelper.getReadableDatabase().
	 */
	private SQLiteDatabase getReadDatabase(String whocall) {
		if(database != null) {
			if(database.isOpen() && dbHelper.getInTransaction()) {
				while(true) {
					try {
						Thread.sleep(20);
						retryCount++;
					} catch (Exception e) {
					} finally {
						// Checked in finally, so the limit is tested after every attempt even when
						// the sleep throws. On timeout the pending transaction is marked
						// successful before it ends, so its writes are committed and then the
						// handle is closed.
						if(maxRetries < retryCount) {
							database.setTransactionSuccessful();
							database.endTransaction();
							database.close();
							retryCount = 0;
							AppLog.logInfo("DbManager", "QuickSettings", "getGoodReadDatabase() 4-1 : "
                                    + whocall);
                            break;
                        }
					}
					if(!dbHelper.getInTransaction()) {
						retryCount = 0;
						AppLog.logInfo("DbManager", "QuickSettings", "getGoodReadDatabase() 4-2 : "
                                + whocall);
                        break;
                    }
				}
			}else if(database.isOpen() && database.isDbLockedByCurrentThread()) {
				while(true) {
					try {
						Thread.sleep(20);
						retryCount++;
					} catch (Exception e) {
					} finally {
						if(maxRetries < retryCount) {
							database.close();
							retryCount = 0;
							AppLog.logInfo("DbManager", "QuickSettings", "getGoodReadDatabase() 5-1 : "
                                    + whocall);
                            break;
                        }
					}
					if(!database.isDbLockedByCurrentThread()) {
						retryCount = 0;
						AppLog.logInfo("DbManager", "QuickSettings", "getGoodReadDatabase() 5-2 : "
                                + whocall);
                        break;
                    }
				}
			}else if(database.isOpen()) {
				// This branch has no busy condition of its own: it ends early only if the handle
				// is closed elsewhere, otherwise it closes the handle once the retry limit is
				// passed.
				while(true) {
					try {
						Thread.sleep(20);
						retryCount++;
					} catch (Exception e) {
					} finally {
						if(maxRetries < retryCount) {
							database.close();
							retryCount = 0;
							AppLog.logInfo("DbManager", "QuickSettings", "getGoodReadDatabase() 6-1 : "
                                    + whocall);
                            break;
                        }
					}
					if(!database.isOpen()) {
						retryCount = 0;
						AppLog.logInfo("DbManager", "QuickSettings", "getGoodReadDatabase() 6-2 : "
                                + whocall);
                        break;
                    }
				}
			}else {
				retryCount = 0;
				AppLog.logInfo("DbManager", "QuickSettings", "getGoodReadDatabase() 7 : " + whocall);
            }
		}else {
			retryCount = 0;
			AppLog.logInfo("DbManager", "QuickSettings", "getGoodReadDatabase() 2 : " + whocall);
        }
		database = dbHelper.getReadableDatabase();
		return database;
	}

    /**
     * Runs the same four-case wait as getReadDatabase with the same shared counter, but reopens
     * through getWritableDatabase.
     */
    private SQLiteDatabase getWriteDatabase(String whocall) {
        if(database != null) {
            if(database.isOpen() && dbHelper.getInTransaction()) {
                while(true) {
                    try {
                        Thread.sleep(20);
                        retryCount++;
                    } catch (Exception e) {
                    } finally {
                        if(maxRetries < retryCount) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            database.close();
                            retryCount = 0;
                            AppLog.logInfo("DbManager", "QuickSettings", "getGoodWriteDatabase() 4-1 : "
                                    + whocall);
                            break;
                        }
                    }
                    if(!dbHelper.getInTransaction()) {
                        retryCount = 0;
                        AppLog.logInfo("DbManager", "QuickSettings", "getGoodWriteDatabase() 4-2 : "
                                + whocall);
                        break;
                    }
                }
            }else if(database.isOpen() && database.isDbLockedByCurrentThread()) {
                while(true) {
                    try {
                        Thread.sleep(20);
                        retryCount++;
                    } catch (Exception e) {
                    } finally {
                        if(maxRetries < retryCount) {
                            database.close();
                            retryCount = 0;
                            AppLog.logInfo("DbManager", "QuickSettings", "getGoodWriteDatabase() 5-1 : "
                                    + whocall);
                            break;
                        }
                    }
                    if(!database.isDbLockedByCurrentThread()) {
                        retryCount = 0;
                        AppLog.logInfo("DbManager", "QuickSettings", "getGoodWriteDatabase() 5-2 : "
                                + whocall);
                        break;
                    }
                }
            }else if(database.isOpen()) {
                while(true) {
                    try {
                        Thread.sleep(20);
                        retryCount++;
                    } catch (Exception e) {
                    } finally {
                        if(maxRetries < retryCount) {
                            database.close();
                            retryCount = 0;
                            AppLog.logInfo("DbManager", "QuickSettings", "getGoodWriteDatabase() 6-1 : "
                                    + whocall);
                            break;
                        }
                    }
                    if(!database.isOpen()) {
                        retryCount = 0;
                        AppLog.logInfo("DbManager", "QuickSettings", "getGoodWriteDatabase() 6-2 : "
                                + whocall);
                        break;
                    }
                }
            }else {
                retryCount = 0;
                AppLog.logInfo("DbManager", "QuickSettings", "getGoodWriteDatabase() 7 : " + whocall);
            }
        }else {
            retryCount = 0;
            AppLog.logInfo("DbManager", "QuickSettings", "getGoodWriteDatabase() 2 : " + whocall);
        }
        database = dbHelper.getWritableDatabase();
        return database;
    }

	public long insertRow(String whocall, String table, ContentValues values) {
		AppLog.logInfo("DbManager", "QuickSettings", "insertRowFromCV() table : " + table);
		// whocall and the table name only feed the log lines inside the getter.
		database = getWriteDatabase(whocall + " > " + table);
		return database.insert(table, null, values);
	}

	public long updateRow(String whocall, String table, ContentValues values, String _where) {
		AppLog.logInfo("DbManager", "QuickSettings", "updateRowFromCV() table : " + table);
		database = getWriteDatabase(whocall + " > " + table);
		// No bound arguments are passed, so _where must carry its values inline, and a null _where
		// updates every row. Returns the number of rows changed.
		return database.update(table, values, _where, null);
	}

	/**
	 * params binds to the ? placeholders in sql. The returned Cursor is not closed here, so the
	 * caller must close it.
	 */
	public Cursor rawQuery(String whocall, String sql, String[] params) {
		AppLog.logInfo("DbManager", "QuickSettings", "fetchRawQuery() sql : " + sql);
		database = getReadDatabase(whocall + " > " + sql);
		return database.rawQuery(sql, params);
	}

	public Cursor queryRows(String whocall, String table, String[] columns, String where, String[] params, String groupBy, String having, String orderBy) {
		AppLog.logInfo("DbManager", "QuickSettings", "fetchRowsFromParams1() table : " + table);
		database = getReadDatabase(whocall + " > " + table);
		// Each argument goes straight to SQLiteDatabase.query, where null omits that clause.
		return database.query(table, columns, where, params, groupBy, having, orderBy);
	}

	/**
	 * Inserts all rows in one transaction and closes the handle afterwards. An insert failure
	 * inside SQLiteDatabase.insert yields -1 in the list and does not abort the batch. An
	 * exception returns null, and an open transaction is then ended without its rows.
	 */
	public ArrayList<Long> insertRows(String whocall, String table, ArrayList<ContentValues> cvs) {
		try {
            database = getWriteDatabase(whocall + " > " + table);
            // Registering dbHelper sets its flag through onBegin, so other calls through the
            // getters wait until onCommit or onRollback clears it.
            database.beginTransactionWithListener(dbHelper);

            ArrayList<Long> insertedIds = new ArrayList<>();

            // An empty list still opens and commits an empty transaction, and it returns an empty
            // list.
            int cvs_size = cvs.size();
            for(int i=0; i < cvs_size; i++){
                Long id = database.insert(table, null, cvs.get(i));
                insertedIds.add(id);
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            // Closed here, unlike the single-row methods, so the next getter call finds a closed
            // handle and reopens without waiting.
            database.close();
            return insertedIds;
        }catch(Exception e){
            // Ending without setTransactionSuccessful rolls back, which fires onRollback and
            // clears the flag. The guard skips this when the failure came before the handle was
            // open or before the transaction began.
            if (database != null && database.isOpen() && database.inTransaction()) {
                database.endTransaction();
            }
            return null;
        }
	}
	
	public boolean deleteAll(String whocall, String table) {
		AppLog.logInfo("DbManager", "QuickSettings", "deleteAll() table : " + table);
		database = getWriteDatabase(whocall + " > " + table);
		// A null where clause deletes every row. The result is true only when at least one row was
		// removed, so an already empty table gives false.
		return database.delete(table, null, null) > 0;
	}

	public void runRawQuery(String whocall, String sql) {
		AppLog.logInfo("DbManager", "QuickSettings", "runRawQuery() sql : " + sql);
		database = getWriteDatabase(whocall + " > " + sql);
		// execSQL returns no result, so statements that read rows belong in rawQuery.
		database.execSQL(sql);
	}
	
}
