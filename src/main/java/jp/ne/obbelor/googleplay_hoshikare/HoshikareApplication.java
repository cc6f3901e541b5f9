/*
 * Starts a SmartBeat session with screen capture and logcat collection when the app process is
 * created, and zeroes the public _wakeup field on create and terminate.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.app.Application;

import com.smrtbeat.SmartBeat;

public class HoshikareApplication extends Application {

  public int _wakeup = 0;
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    SmartBeat.initAndStartSession(this, "YOUR_SMARTBEAT_API_KEY");
    SmartBeat.enableAutoScreenCapture();
    SmartBeat.enableLogCat();
    
    _wakeup = 0;
  }

  @Override
  public void onTerminate() {
    _wakeup = 0;
    super.onTerminate();
  }
}
