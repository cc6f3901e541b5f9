package jp.ne.obbelor.googleplay_hoshikare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.example.GameServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric stands for the phone, and this class does the phone's part and no more.
 * It starts the server stand-in, launches the manifest's launcher activity, hands bound services
 * their binder, runs started services and idles the loopers until the title screen waits for a
 * tap, then prints what the screen shows. Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static GameServer _server;
	private static DownloadService _download;

	/** The server stand-in, started once. */
	public static GameServer server() throws Exception {
		if (_server == null) {
			_server = new GameServer();
			_server.start();
		}
		return _server;
	}

	/** The phone's part for each run: media files play, and DownloadService binds. */
	public static void host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		nextDownloadService();
	}

	private static void nextDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		_download = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
				new ComponentName(app, DownloadService.class), _download.onBind(null));
	}

	/**
	 * Runs the services that the app started, as the phone would. Robolectric lists each bind as a
	 * start too: the store's bind has no component, and Title starts DownloadService with the very
	 * intent it bound, so that pair runs once.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (app.peekNextStartedService() == intent) {
				app.getNextStartedService();
			}
			if (intent.getComponent() == null) {
				continue;
			}
			if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
				_download.onStartCommand(intent, 0, 1);
				nextDownloadService();
			} else {
				Class<? extends android.app.Service> service = (Class<? extends android.app.Service>)Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(service, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Idles the main looper and runs started services until done, for ten seconds at most. */
	public static boolean idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (done.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	/** Launches the manifest's launcher activity, shown and focused. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<T> activity = (Class<T>)Class.forName(launcher.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(activity, launcher).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.windowFocusChanged(true);
	}

	/** Whether the title's touch prompt is showing. */
	public static boolean waitsForTap(Activity title) {
		View prompt = title.findViewById(R.id.title).findViewWithTag(102);
		return prompt != null && prompt.getVisibility() == View.VISIBLE;
	}

	/** What the screen shows: its visible views, then any dialog. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		describe(activity.getWindow().getDecorView(), "  ", sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("dialog\n");
			describe(dialog.getWindow().getDecorView(), "  ", sb);
		}
		return sb.toString();
	}

	private static void describe(View view, String indent, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 && view.getResources() != null ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView || !id.isEmpty() || view.getTag() != null) {
			sb.append(indent).append(view.getClass().getSimpleName()).append(' ').append(id);
			sb.append(view.getTag() != null ? " tag=" + view.getTag() : "");
			sb.append(view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "");
			sb.append(' ').append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				describe(((ViewGroup)view).getChildAt(i), indent + "  ", sb);
			}
		}
	}

	@Test
	public void start() throws Exception {
		server();
		host();
		Activity title = launch().get();
		idleUntil(() -> waitsForTap(title));
		System.out.println(describe(title));
	}
}
