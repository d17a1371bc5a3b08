/*
 * Keeps a static handle to the running application, set in onCreate, which also sets Glide's view
 * tag id at startup.
 */
package brarolio.fastsaver.instasave.repost;

import com.bumptech.glide.request.target.ViewTarget;
import com.onesignal.ay;

public class Application
  extends android.app.Application
{
  private static Application instance;
  
  public static Application getInstance()
  {
    // Null until onCreate has run.
    return instance;
  }
  
  public void initServices() {}
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
    ViewTarget.setTagId(R.id.glide_tag);
    ay.b(this).a(ay.m.Notification).a(true).a();
  }
}
