package jp.ne.obbelor.googleplay_hoshikare;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;

public class SEService extends IntentService {

  private MediaPlayer _mp;
  
  public SEService(String name) {
    super(name);
  }

  public SEService() {
    super("SEService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    int resid = intent.getIntExtra("resource", -1);
    // Volume is in tenths: 10 gives 1.0, and the default 1 gives 0.1.
    int vol = intent.getIntExtra("volume", 1);
    // Without a "resource" extra nothing plays.
    if(resid != -1) {
      // A request queued behind another finds the earlier player still set.
      if(_mp != null) {
        _mp.release();
      }
      _mp = Hoshikare.createCipherSound(this.getApplicationContext(), resid);
      _mp.setLooping(false);
      _mp.setVolume(vol / 10.0f, vol / 10.0f);
      _mp.start();
      
      // keep the service alive until the sound has finished playing
      try {
        // onDestroy stops and releases _mp once this returns, so the sleep sets how long the sound
        // plays; a 2000 ms clip holds the worker 3000 ms.
        Thread.sleep(_mp.getDuration() + 1000);
      } catch (Exception e) {
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(_mp != null) {
      _mp.stop();
      _mp.release();
      _mp = null;
    }
  }
}
