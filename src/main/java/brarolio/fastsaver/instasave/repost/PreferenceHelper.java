/*
 * Reads and writes strings in the FASTSAVER_PREF shared preferences; each call loads the
 * preferences into the static field and clears it again before returning.
 */
package brarolio.fastsaver.instasave.repost;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper
{
  private static SharedPreferences prefs;
  
  public static String getString(Context context, String key, String defVal)
  {
    initPrefs(context);
    String val = prefs.getString(key, defVal);
    prefs = null;
    return val;
  }
  
  public static void initPrefs(Context context)
  {
    prefs = context.getSharedPreferences("FASTSAVER_PREF", 0);
  }
  
  public static void setString(Context context, String key, String val)
  {
    initPrefs(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, val);
    // commit writes synchronously before the call returns.
    editor.commit();
    prefs = null;
  }
}
