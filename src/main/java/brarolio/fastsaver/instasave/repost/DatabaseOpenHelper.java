/*
 * Creates and upgrades the FastSaver.db schema, now at version 2. A fresh install gets both the
 * fastsaver file table and the usercredential table in onCreate. An upgrade adds only
 * usercredential, then copies one login into it through DatabaseManager if a user id is stored in
 * shared preferences.
 */
package brarolio.fastsaver.instasave.repost;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DatabaseOpenHelper
  extends SQLiteOpenHelper
{
  Context context;
  
  public DatabaseOpenHelper(Context context)
  {
    // Raising this version makes SQLiteOpenHelper call onUpgrade on devices holding an older
    // database file.
    super(context, "FastSaver.db", null, 2);
    this.context = context;
  }
  
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    try
    {
      db.execSQL("CREATE TABLE fastsaver(id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT UNIQUE, baseurl TEXT NOT NULL);");
      db.execSQL("CREATE TABLE usercredential(id INTEGER PRIMARY KEY AUTOINCREMENT, ds_user_id TEXT UNIQUE, rur TEXT, mid TEXT, csrftoken TEXT, shbid TEXT, shbts TEXT, sessionid TEXT, profilepic TEXT, biography " +
        "TEXT, username TEXT, fullname TEXT);");
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    if (newVersion > oldVersion) {
      try
      {
        db.execSQL("CREATE TABLE usercredential(id INTEGER PRIMARY KEY AUTOINCREMENT, ds_user_id TEXT UNIQUE, rur TEXT,mid TEXT, csrftoken TEXT, shbid TEXT, shbts TEXT, sessionid TEXT, profilepic TEXT, biography " +
          "TEXT, username TEXT, fullname TEXT);");
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
      // Move the credentials kept in preferences into the new table
      String str1;
      String str2;
      String str3;
      String str4;
      String str5;
      String str6;
      DatabaseManager dbmanager = new DatabaseManager(context);
      // Hands over the database being upgraded instead of calling open, since asking the helper
      // for a writable database while it is still opening would fail.
      dbmanager.database = db;
      String userId = PreferenceHelper.getString(context, "ds_user_id", "");
      // Nothing is copied without a saved user id; other missing values are stored as empty
      // strings.
      if (!TextUtils.isEmpty(userId))
      {
        str1 = PreferenceHelper.getString(context, "rur", "");
        str2 = PreferenceHelper.getString(context, "mid", "");
        str3 = PreferenceHelper.getString(context, "csrftoken", "");
        str4 = PreferenceHelper.getString(context, "shbid", "");
        str5 = PreferenceHelper.getString(context, "shbts", "");
        str6 = PreferenceHelper.getString(context, "sessionid", "");
        dbmanager.insertCredential(str1, str2, str3, str4, str5, userId, str6);
      }
    }
  }
}
