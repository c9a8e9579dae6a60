/*
 * Holds the database name, version and shared handle that DbManager inherits, and builds the
 * CREATE TABLE statement for each of three table names. temp_my_scheduled_item has the same
 * columns as tb_my_scheduled_item, so the upgrade copies can move rows between them.
 */
package com.tordaro.SmartQuickSettingsxiaomi.db;

import android.database.sqlite.SQLiteDatabase;

import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

public class TableSchema {
	
	/**
	 * Every DbManager operation reassigns this field, and the getters inspect it to decide whether
	 * to wait.
	 */
	public SQLiteDatabase database;
	
	public final String dbName = "SmartQuickSettings.db";
	/**
	 * Raising this makes the helper run onUpgrade on existing databases.
	 */
	public final int dbVersion = 1;
	
	public static String createTableQuery(String _table) {
		AppLog.logInfo("DbBase", "QuickSettings", "getCreateTableQuery() _table : " + _table);

	    String table_query = "";
	    // Names are matched exactly and case-sensitively; any other name returns table_query
	    // unchanged.
	    if(_table.equals("tb_auto_schedule_list")) {
	        table_query += "CREATE TABLE " + "tb_auto_schedule_list" + "(" +
	        		"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	        		"SCHEDULE_CODE" + " TEXT, " +
	        		"REG_DATE" + " INTEGER, " +
	        		"IS_USE" + " TEXT " +
	                ");";
	    }
	    else if(_table.equals("tb_my_scheduled_item")) {
	        table_query += "CREATE TABLE " + "tb_my_scheduled_item" + "(" +
	        		"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
	        		"SCHEDULE_CODE" + " TEXT," +
	        		"RUN_DATETIME" + " TEXT," +
	        		"RUN_WEEKDAY" + " TEXT, " +
	        		"IS_RUN" + " TEXT, " +
	        		"SET_DATE" + " INTEGER " +
	                ");";
	    }
        else if(_table.equals("temp_my_scheduled_item")) {
            table_query += "CREATE TABLE " + "temp_my_scheduled_item" + "(" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "SCHEDULE_CODE" + " TEXT," +
                    "RUN_DATETIME" + " TEXT," +
                    "RUN_WEEKDAY" + " TEXT, " +
                    "IS_RUN" + " TEXT, " +
                    "SET_DATE" + " INTEGER " +
                    ");";
        }
	    
	    return table_query;
		
	}
	
}
