/*
 * Keeps download pieces per app in a SQLite table named Resource, one row per piece, with a
 * completed flag. Each method opens the database from the helper and closes it in finally, so no
 * connection stays open between calls. insert writes a ResourceItem. getResources reads one app's
 * rows through readRecord, ordered by name then sequence. markCompleted and markIncomplete set the
 * flag on rows that match a piece's appid, filename, name and sequence.
 */
package net.dalrivik.portal.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.util.Logger;

public class ResourceDatabase {
	private SQLiteOpenHelper dbHelper;
	static List<ResourceItem> items= new ArrayList<ResourceItem>();

    public ResourceDatabase(Context context) {
        dbHelper = new SQLiteOpenHelper(context, "resource.db", null, 5) {
        	@Override
        	public void onCreate(SQLiteDatabase db) {
        		db.execSQL("CREATE TABLE Resource (appid TEXT,filename TEXT,name TEXT,sequence INTEGER,size INTEGER,crc INTEGER,version FLOAT,totalsize LONG,completed INTEGER,joincrc INTEGER);");
        	}
        	/**
        	 * ローカルDBのアップデート示す。
        	 * @param db SQLiteデータベース
        	 * @param oldVersion 旧DBバージョン
        	 * @param newVersion 新DBバージョン
        	 */
        	@Override
        	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        		Logger.debug("onUpgrade!! oldVersion="+oldVersion+"newVersion="+newVersion);
        		// Only the step from version 4 to 5 keeps existing rows, by adding the joincrc
        		// column. Any other upgrade drops the table and recreates it, so all stored rows
        		// are lost.
        		if(oldVersion==4 &&newVersion==5){
        			db.execSQL("ALTER TABLE Resource ADD COLUMN joincrc INTEGER ;");
        		}else{
	        		db.execSQL("DROP TABLE IF EXISTS Resource");
	        		onCreate(db);
        		}
        	}
        };
    }

    /**
     * Column names differ from field names: filePath goes into name, timestamp into size, slack
     * into version and size into totalsize. readRecord reads them back by column position.
     */
    public void insert(ResourceItem item) throws IOException{
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
        	ContentValues values = new ContentValues();
        	values.put("appid", item.appId);
        	values.put("filename", item.fileName);
        	values.put("name", item.filePath);
        	values.put("sequence", item.splitIndex);
        	values.put("size", item.timestamp);
        	values.put("crc", item.crc);
        	values.put("version", item.slack);
        	values.put("totalsize", item.size);
        	// A gpCrc of -1 leaves joincrc NULL, which readRecord turns back into -1.
        	if(item.gpCrc!=-1){
        	values.put("joincrc", item.gpCrc);
        	Logger.debug("joincrc insert value="+item.gpCrc);
        	}
        	values.put("completed", item.completed? 1: 0);
            db.insert("Resource", null, values);
        } finally {
            db.close();
        }
    }

    public void deleteByAppId(String appid) throws IOException{
   		Logger.debug(appid);
   		SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
	        db.delete("Resource", "appid = ?", new String[] { String.valueOf(appid) });
   		} finally {
   			db.close();
   		}
    }

    public List<ResourceItem> getResources(String appId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ResourceItem> res = null;
        Cursor cursor = null;
        try {
        	res = new ArrayList<ResourceItem>();
        	// Ordering by name then sequence keeps the pieces of one file together and in split
        	// order.
        	cursor = db.rawQuery("SELECT * FROM Resource WHERE appid = ?" + " ORDER BY name, sequence", new String[] { String.valueOf(appId) });
        	if (cursor != null) {
        		while (cursor.moveToNext()) {
        			res.add(readRecord(cursor));
        		}
        	}
        } finally {
        	if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return res;
	}
	
	/**
	 *	レコードを読み込む
	 * @param cursor カーソル
	 * @return アイテム情報
	 */
	ResourceItem readRecord(Cursor cursor) {
		ResourceItem item = null;
		// Reads by column position in CREATE TABLE order: completed is index 8 and joincrc is
		// index 9. The constructor takes joincrc before completed. Without a joincrc column, or
		// with it NULL, -1 is passed.
		int checkColumn = cursor.getColumnIndex("joincrc");

		if(checkColumn!=-1){
			Logger.debug("joincrc is ok");
			
    		item = new ResourceItem(
    				cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getInt(3),
                    cursor.getLong(4),
                    cursor.getInt(5),
                    cursor.getFloat(6),
                    cursor.getLong(7),
                    cursor.isNull(9) ? -1 : cursor.getInt(9),
                    cursor.getInt(8) != 0);
    		
		}else{
			Logger.debug("joincrc is no");
			
	    	item = new ResourceItem(
	    			cursor.getString(0),
	                cursor.getString(1),
	                cursor.getString(2),
	                cursor.getInt(3),
	                cursor.getLong(4),
	                cursor.getInt(5),
	                cursor.getFloat(6),
	                cursor.getLong(7),
	                -1,
	                cursor.getInt(8) != 0);	        		
		}
		return item;
	}

	/**
	 * ロカールDBを完成して更新する
	 * @param item アイテム情報
	 */
	public void markCompleted(ResourceItem item) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("completed", 1);
			// Updates every row that matches the four values, including duplicates, because the
			// table has no unique constraint. The sequence is concatenated as an int, while the
			// three strings are bound as arguments.
			db.update("Resource", values,
					"appid = ?"
					+" AND filename = ?"
					+" AND name = ?"
					+" AND sequence = " + item.splitIndex,
					new String[] { String.valueOf(item.appId), String.valueOf(item.fileName), String.valueOf(item.filePath) });
		} finally {
			db.close();
		}
	}

	/**
	 * ロカールDBを未完成と更新する
	 * @param item アイテム情報
	 */
	public void markIncomplete(ResourceItem item) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("completed", 0);
			// Same matching as markCompleted, setting completed to 0.
			db.update("Resource", values,
					"appid = ?"
					+" AND filename = ?"
					+" AND name = ?"
					+" AND sequence = " + item.splitIndex,
					new String[] { String.valueOf(item.appId), String.valueOf(item.fileName), String.valueOf(item.filePath) });
		} finally {
			db.close();
		}
	}
}
