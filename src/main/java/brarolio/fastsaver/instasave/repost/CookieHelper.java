/*
 * Clears every WebView cookie, using the flush-based API on API level 22 and later and the
 * sync-manager API before that, and tests whether a cookie string mentions ds_user_id.
 */
package brarolio.fastsaver.instasave.repost;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.lang.ref.WeakReference;

public class CookieHelper
{
  private final WeakReference<Context> contextRef;
  
  public CookieHelper(Context context)
  {
    this.contextRef = new WeakReference<>(context);
  }
  
  @SuppressLint({"Deprecated"})
  public void clearCookies(Context context)
  {
    if (Build.VERSION.SDK_INT >= 22)
    {
      // The null callback means nothing is notified when removal finishes; flush then persists the
      // emptied store.
      CookieManager.getInstance().removeAllCookies(null);
      CookieManager.getInstance().flush();
    }
    else
    {
      CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
      cookieSyncMngr.startSync();
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
      cookieManager.removeSessionCookie();
      cookieSyncMngr.stopSync();
      cookieSyncMngr.sync();
    }
  }
  
  public boolean hasUserId(String cookie)
  {
    if (TextUtils.isEmpty(cookie)) {
      return false;
    }
    // A plain substring test, so "a=1; ds_user_id=5" and even "x_ds_user_id=" both return true.
    if (!cookie.contains("ds_user_id")) {
      return false;
    }
    return true;
  }
}
