/*
 * Keeps one process-wide SQLiteOpenHelper for two tables, bookmarks and log, which are created
 * together the first time the database file is made. open must run before get returns anything;
 * DoWService opens it before building the server and closes it in onDestroy. Bookmarks go in
 * through insertBookmarkItem, which writes the new row id back into the item, and come out in id
 * order through getAllBookmarkItems.
 */
package com.zalberia.droidoverwifi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: bookmarks and the activity log. DoWService opens it; DowServer reaches it
 * through get().
 */
public class DbHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "droidoverwifi.db";
  private static final int DATABASE_VERSION = 1;
  /**
   * Replaced on every open; null until the first call.
   */
  private static DbHelper instance;

  private DbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public static void open(Context context) {
    // The application context outlives the service, so the static instance holds no reference to
    // the service itself.
    instance = new DbHelper(context.getApplicationContext());
  }

  public static DbHelper get() {
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, name TEXT, url TEXT)");
    db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, before_path TEXT, after_path TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public void insertLogItem(DbLogItem item) {
    ContentValues values = new ContentValues();
    values.put("type", item.type);
    values.put("before_path", item.before);
    values.put("after_path", item.after);
    getWritableDatabase().insert("log", null, values);
  }

  public void insertBookmarkItem(DbBookmarkItem item) {
    ContentValues values = new ContentValues();
    values.put("type", item.type);
    values.put("name", item.name);
    values.put("url", item.url);
    // insert returns the new row id, or -1 if the insert failed, and that value becomes item.id.
    item.id = getWritableDatabase().insert("bookmarks", null, values);
  }

  public void deleteBookmarkItem(String id) {
    // The id is bound as a parameter; an id with no matching row deletes nothing.
    getWritableDatabase().delete("bookmarks", "id = ?", new String[] { id });
  }

  public List<DbBookmarkItem> getAllBookmarkItems() {
    List<DbBookmarkItem> items = new ArrayList<DbBookmarkItem>();
    // Ordering by an AUTOINCREMENT id gives insertion order, and the column indexes 0 to 3 read
    // below follow this projection.
    Cursor cursor = getReadableDatabase().query("bookmarks", new String[] { "id", "type", "name", "url" }, null, null, null, null, "id");
    try {
      while (cursor.moveToNext()) {
        DbBookmarkItem item = new DbBookmarkItem();
        item.id = cursor.getLong(0);
        item.type = cursor.getString(1);
        item.name = cursor.getString(2);
        item.url = cursor.getString(3);
        items.add(item);
      }
    } finally {
      cursor.close();
    }
    return items;
  }
}
