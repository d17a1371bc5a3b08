package brarolio.fastsaver.instasave.repost;

import com.a.a.h.b.k;
import com.onesignal.ay;

public class Application
  extends android.app.Application
{
  private static Application instance;
  
  public static Application getInstance()
  {
    return instance;
  }
  
  public void initServices() {}
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // getInstance() returns null until onCreate reaches this line.
    instance = this;
    k.a(R.id.glide_tag);
    ay.b(this).a(ay.m.Notification).a(true).a();
  }
}
