/*
 * Downloads from the game server on a new thread per start command, sending Title._userAgent as
 * User-Agent: either the single line from ver.php, or the body of text.php copied into the private
 * file text.txt in reads of up to 1024 bytes, with a progress broadcast after each read and one
 * more with fin set.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ダウンロードサービス
 *
 * Started with the extra "ver" (the version line) or "text" (the text data, saved in the app's
 * files). Each result goes out as a DOWNLOAD_PROGRESS_ACTION broadcast.
 */
public class DownloadService extends Service {
	private final IBinder _binder = new LocalBinder();
	/**
	 * Volatile because TestMessage sets it on a client thread while the download thread reads it
	 * before each read.
	 */
	private volatile boolean _cancel = false;

	public class LocalBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Runs off the main thread; stopSelf(startId) ends the service only if no later start
		// command has arrived.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (intent.hasExtra("ver")) {
					downloadVer();
				} else if (intent.hasExtra("text")) {
					downloadText();
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * ダウンロード中止
	 */
	public void TestMessage(String message) {
		_cancel = true;
	}

	private HttpURLConnection connect(String name) throws IOException {
		HttpURLConnection con = (HttpURLConnection)new URL(Hoshikare.SERVER_URL + name).openConnection();
		con.setRequestProperty("User-Agent", Title._userAgent);
		return con;
	}

	private void downloadVer() {
		String ver = null;
		try {
			HttpURLConnection con = connect("ver.php");
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			ver = br.readLine();
			br.close();
			con.disconnect();
		} catch (IOException e) {
		}
		Intent intent = new Intent("DOWNLOAD_PROGRESS_ACTION");
		// A failed request still broadcasts, with an empty string.
		intent.putExtra("ver", ver == null ? "" : ver.trim());
		sendBroadcast(intent);
	}

	private void downloadText() {
		String err = "";
		int now = 0;
		try {
			HttpURLConnection con = connect("text.php");
			int total = con.getContentLength();
			InputStream is = con.getInputStream();
			FileOutputStream fos = openFileOutput("text.txt", MODE_PRIVATE);
			byte[] buf = new byte[1024];
			// The flag is checked before each read, so a cancel stops at the next read and keeps
			// what was already written.
			for (int read; !_cancel && (read = is.read(buf)) != -1;) {
				fos.write(buf, 0, read);
				now += read;
				progress("", total, now, false);
			}
			fos.close();
			is.close();
			con.disconnect();
		} catch (IOException e) {
			err = e.toString();
		}
		// 終了(中止時も受け取った分で終了とする)
		progress(err, now, now, true);
	}

	/**
	 * The last call passes now as total: after 3072 bytes and a cancel the receiver gets total
	 * 3072, now 3072, fin true and cancel true.
	 */
	private void progress(String err, int total, int now, boolean fin) {
		Intent intent = new Intent("DOWNLOAD_PROGRESS_ACTION");
		intent.putExtra("err", err);
		intent.putExtra("total", total);
		intent.putExtra("now", now);
		intent.putExtra("fin", fin);
		intent.putExtra("cancel", _cancel);
		sendBroadcast(intent);
	}
}
