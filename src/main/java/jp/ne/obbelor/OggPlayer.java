/*
 * Drives a native Ogg player: each method forwards to a native function with an int id taken from
 * this object's hashCode. Resources and assets are first copied into a res folder under the cache
 * directory and loaded from that copy, while loadFromFile loads a path directly. The constructor
 * allocates the native player before any other call; release frees it and deletes the last cached
 * copy.
 */
package jp.ne.obbelor;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.ne.obbelor.googleplay_hoshikare.Hoshikare;

//XXX: このクラスは排他制御してないのでスレッドセーフではないです
public class OggPlayer {

  /**
   * Taken once in the constructor and passed to every native call as this player's id.
   */
  private int _hashCode;
  private Context _context;
  /**
   * Path of the last cached copy set by loadFromResId or loadFromAsset; loadFromFile leaves it
   * unchanged, and release deletes the file it names.
   */
  private String _tmpPath;
  
  public OggPlayer(Context context) {
    _context = context;
    _hashCode = hashCode();
    _tmpPath = null;
    nativeAlloc(_hashCode);
  }
  
  public boolean loadFromFile(String path) {
    return nativeLoadFromFile(_hashCode, path);
  }
  
  public boolean loadFromResId(int resId) {
    File dir = new File(_context.getCacheDir().getAbsolutePath(), "res");
    if(dir.exists() == false) {
      dir.mkdir();
    }
    File f = new File(dir, Integer.toString(resId));
    // An existing copy is reused without rewriting it, so resource id 42 loads res/42 as it was
    // first written.
    if(f.exists()) {
      _tmpPath = f.getAbsolutePath();
    } else {
      try {
        byte[] src = Hoshikare.readCipherResource(_context, resId);
        try (FileOutputStream fos = new FileOutputStream(f)) {
          fos.write(src);
        }
        _tmpPath = f.getAbsolutePath();
      } catch (IOException e) {
        // A partial copy is not kept, and the previous sound is not loaded in its place.
        f.delete();
        return false;
      }
    }
    // Returns false without a native load if no cached path has been recorded.
    return TextUtils.isEmpty(_tmpPath) == false ? nativeLoadFromFile(_hashCode, _tmpPath) : false;
  }
  
  public boolean loadFromAsset(String fileName) {
    File dir = new File(_context.getCacheDir().getAbsolutePath(), "res");
    if(dir.exists() == false) {
      dir.mkdir();
    }
    File f = new File(dir, fileName);
    if(f.exists()) {
      _tmpPath = f.getAbsolutePath();
    } else {
      try (InputStream is = _context.getAssets().open(fileName);
          FileOutputStream fos = new FileOutputStream(f)) {
        // Copies in 4096-byte blocks until read returns -1, so a 10000-byte asset is written as
        // 4096, 4096 and 1808 bytes.
        final int BLOCK_SIZE = 4096;
        byte[] buf = new byte[BLOCK_SIZE];
        int read = is.read(buf);
        while(read != -1) {
          fos.write(buf, 0, read);
          read = is.read(buf);
        }
        _tmpPath = f.getAbsolutePath();
      } catch (IOException e) {
        f.delete();
        return false;
      }
    }
    return TextUtils.isEmpty(_tmpPath) == false ? nativeLoadFromFile(_hashCode, _tmpPath) : false;
  }
  
  public void play() {
    nativePlay(_hashCode);
  }

  public void pause() {
    nativePause(_hashCode);
  }
  
  public void stop() {
    nativeStop(_hashCode);
  }
  
  public void release() {
    nativeRelease(_hashCode);
    // Deleting the copy means a later load of the same resource or asset writes it again.
    if(TextUtils.isEmpty(_tmpPath) == false) {
      File f = new File(_tmpPath);
      if(f.exists()) {
        f.delete();
      }
    }
  }
  
  public void setLooping(boolean looping) {
    nativeSetLooping(_hashCode, looping);
  }
  
  public void setVolume(float volume) {
    nativeSetVolume(_hashCode, volume);
  }
  
  public boolean isPlaying() {
    return nativeIsPlaying(_hashCode);
  }
  
  private native void nativeAlloc(int id);
  private native boolean nativeLoadFromFile(int id, String path);
  private native void nativePlay(int id);
  private native void nativePause(int id);
  private native void nativeStop(int id);
  private native void nativeRelease(int id);
  private native void nativeSetLooping(int id, boolean isLooping);
  private native void nativeSetVolume(int id, float volume);
  private native boolean nativeIsPlaying(int id);
}
