/*
 * Wraps the app's SQLite database with calls on two tables: fastsaver, which maps a saved filename
 * to its base URL, and usercredential, which stores session cookie values keyed by ds_user_id.
 * open must run before any query or write, since every method goes through the database field that
 * open fills from DatabaseOpenHelper, and close releases it through the helper. Each method
 * catches SQLException and reports failure as false, 0 or null instead of throwing.
 */
package brarolio.fastsaver.instasave.repost;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager
{
  Context context;
  /**
   * Null until open succeeds; DatabaseOpenHelper.onUpgrade also assigns it directly during a
   * schema upgrade.
   */
  SQLiteDatabase database;
  DatabaseOpenHelper dbHelper;
  
  public DatabaseManager(Context paramContext)
  {
    this.context = paramContext;
    this.dbHelper = new DatabaseOpenHelper(paramContext);
  }
  
  public Cursor queryByFilename(String paramString)
  {
    try
    {
      String[] arrayOfString = { "id", "filename", "baseurl" };
      // The caller must close the returned cursor; null means the query threw.
      return this.database.query("fastsaver", arrayOfString, "filename =?", new String[] { paramString }, null, null, null);
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    return null;
  }
  
  public void open()
  {
    try
    {
      // Any SQLException here is swallowed, leaving database at its previous value.
      this.database = this.dbHelper.getWritableDatabase();
    }
    catch (SQLException localSQLException) {}
  }
  
  public boolean insertFile(String paramString1, String paramString2)
  {
    try
    {
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("filename", paramString1);
      localContentValues.put("baseurl", paramString2);
      // insert returns the new row id or -1 on failure, for example a filename that already exists
      // under the UNIQUE constraint, so only a positive id counts as success.
      long l = this.database.insert("fastsaver", "id", localContentValues);
      if (l > 0L) {
        return true;
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    return false;
  }
  
  public boolean updateProfile(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
  {
    try
    {
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("profilepic", paramString2);
      localContentValues.put("biography", paramString3);
      localContentValues.put("username", paramString4);
      localContentValues.put("fullname", paramString5);
      // The first argument selects the row by ds_user_id and the other four fill the profile
      // columns; an unknown id changes zero rows and gives false.
      int i = this.database.update("usercredential", localContentValues, "ds_user_id =?", new String[] { paramString1 });
      if (i > 0) {
        return true;
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    return false;
  }
  
  public boolean insertCredential(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7)
  {
    try
    {
      ContentValues localContentValues = new ContentValues();
      // The sixth argument is ds_user_id and the seventh is sessionid, which is not the column
      // order; onUpgrade passes them that way.
      localContentValues.put("ds_user_id", paramString6);
      localContentValues.put("rur", paramString1);
      localContentValues.put("mid", paramString2);
      localContentValues.put("csrftoken", paramString3);
      localContentValues.put("shbid", paramString4);
      localContentValues.put("shbts", paramString5);
      localContentValues.put("sessionid", paramString7);
      // ds_user_id is UNIQUE, so inserting a user id that already has a row yields -1 and false.
      long l = this.database.insert("usercredential", "id", localContentValues);
      if (l > 0L) {
        return true;
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    return false;
  }
  
  public int countCredentials(String paramString)
  {
    try
    {
      String[] arrayOfString = { "id", "ds_user_id", "csrftoken" };
      Cursor localCursor = this.database.query("usercredential", arrayOfString, "ds_user_id =?", new String[] { paramString }, null, null, null);
      // With ds_user_id UNIQUE this is 0 or 1; 0 is also returned when the query throws.
      int i = localCursor.getCount();
      localCursor.close();
      return i;
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    return 0;
  }
  
  public void close()
  {
    try
    {
      this.dbHelper.close();
    }
    catch (SQLException localSQLException) {}
  }
  
  public boolean updateCredential(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7)
  {
    try
    {
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("rur", paramString1);
      localContentValues.put("mid", paramString2);
      localContentValues.put("csrftoken", paramString3);
      localContentValues.put("shbid", paramString4);
      localContentValues.put("shbts", paramString5);
      localContentValues.put("sessionid", paramString7);
      // Same argument order as insertCredential; the sixth argument only selects the row and is
      // not rewritten.
      int i = this.database.update("usercredential", localContentValues, "ds_user_id =?", new String[] { paramString6 });
      if (i > 0) {
        return true;
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    return false;
  }
  
  public Cursor queryAllCredentials()
  {
    try
    {
      return this.database.rawQuery("select * from usercredential", null);
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    return null;
  }
  
  public boolean deleteCredential(String paramString)
  {
    try
    {
      // The trailing space in the table name only adds whitespace to the generated DELETE
      // statement.
      int i = this.database.delete("usercredential ", "ds_user_id =?", new String[] { paramString });
      if (i > 0) {
        return true;
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    return false;
  }
}
