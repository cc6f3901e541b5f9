/*
 * Robolectric tests of the game's sound. They check that OggPlayer loads from a resource, a file
 * or an asset and follows play, pause, stop and looping, and that SEService plays one clip at the
 * passed volume and releases its player. They also check that the volume dialog from VolChange
 * shows the saved volumes, saves each released bar and previews it through the game screen's
 * SoundMng instances. Start.host makes every media file report a 300 ms length, and the 400 ms
 * sleeps rely on that.
 */
package jp.ne.obbelor;

import static jp.ne.obbelor.googleplay_hoshikare.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;

import jp.ne.obbelor.googleplay_hoshikare.Hoshikare;
import jp.ne.obbelor.googleplay_hoshikare.R;
import jp.ne.obbelor.googleplay_hoshikare.SEService;
import jp.ne.obbelor.googleplay_hoshikare.SoundMng;
import jp.ne.obbelor.googleplay_hoshikare.Start;
import jp.ne.obbelor.googleplay_hoshikare.VolChange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private Context _app;

	@Before
	public void setUp() throws Exception {
		// Starts the shared test server once and gives this run its media and DownloadService
		// binding.
		Start.server();
		Start.host();
		_app = RuntimeEnvironment.getApplication();
		// The title screen loads the native library.
		Class.forName("jp.ne.obbelor.googleplay_hoshikare.Title");
	}

	@Test
	public void oggPlayerLoadsOggVorbisAndFollowsCalls() throws Exception {
		OggPlayer player = new OggPlayer(_app);
		assertTrue(player.loadFromResId(R.raw.bgm_01));
		// A later load that fails reports it, and the earlier sound does not stand in for it.
		assertFalse(player.loadFromAsset("missing.ogg"));
		// Loading a resource leaves a cache file named after its id under res/, and release is
		// expected to delete it.
		File cached = new File(_app.getCacheDir(), "res/" + R.raw.bgm_01);
		assertTrue(cached.exists());
		player.setVolume(0.5f);
		player.play();
		assertTrue(player.isPlaying());
		player.pause();
		assertFalse(player.isPlaying());
		player.setLooping(true);
		player.play();
		// 400 ms is past the 300 ms each clip lasts here, so only looping keeps it playing.
		Thread.sleep(400);
		assertTrue(player.isPlaying());
		player.stop();
		assertFalse(player.isPlaying());
		player.setLooping(false);
		player.play();
		Thread.sleep(400);
		assertFalse(player.isPlaying());
		player.release();
		assertFalse(cached.exists());

		File copy = new File(_app.getFilesDir(), "copy.ogg");
		// The decoded bytes of se_01, written as a plain file, must load through loadFromFile.
		Files.write(copy.toPath(), Hoshikare.readCipherResource(_app, R.raw.se_01));
		assertTrue(new OggPlayer(_app).loadFromFile(copy.getAbsolutePath()));
		OggPlayer text = new OggPlayer(_app);
		// A text asset is not Ogg, so loading fails, and play on the failed player leaves it
		// silent.
		assertFalse(text.loadFromAsset("install01.txt"));
		text.play();
		assertFalse(text.isPlaying());
	}

	@Test
	public void seServicePlaysOnceAtVolumeAndReleasesWhenDone() throws Exception {
		// Volume 7 is expected as a left volume of 0.7.
		Intent intent = new Intent(_app, SEService.class).putExtra("resource", R.raw.se_01).putExtra("volume", 7);
		ServiceController<SEService> controller = Robolectric.buildService(SEService.class, intent).create().startCommand(0, 1);
		// The worker sets the player before its volume: wait until it has started.
		assertTrue(idleUntil(() -> ReflectionHelpers.getField(controller.get(), "_mp") != null
				&& shadowOf((MediaPlayer)ReflectionHelpers.getField(controller.get(), "_mp")).getState() == ShadowMediaPlayer.State.STARTED));
		MediaPlayer mp = ReflectionHelpers.getField(controller.get(), "_mp");
		ShadowMediaPlayer shadow = shadowOf(mp);
		assertEquals(0.7f, shadow.getLeftVolume(), 0.001f);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		assertFalse(mp.isLooping());
		// After the clip ends the service stops itself, and destroying it must bring the player to
		// END, that is, released.
		assertTrue(idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf()));
		controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadow.getState());

		// Without a resource extra no player is made, and the service still stops itself.
		ServiceController<SEService> silent = Robolectric.buildService(SEService.class, new Intent(_app, SEService.class)).create().startCommand(0, 1);
		assertTrue(idleUntil(() -> shadowOf(silent.get()).isStoppedBySelf()));
		assertNull(ReflectionHelpers.getField(silent.get(), "_mp"));
	}

	private static SeekBar bar(Dialog dialog, int id) {
		return (SeekBar)dialog.findViewById(id);
	}

	private static OggPlayer playing(SoundMng mng) {
		// Reads SoundMng's private player so the test can tell whether a release replaced it.
		return ReflectionHelpers.getField(mng, "_player");
	}

	/** Releases the bar at the given place, as a finger would. */
	private static void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// setProgress alone does not call onStopTrackingTouch, so the listener is called directly,
		// as a lifted finger would call it.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void volumeDialogShowsSavesAndPreviewsEachVolume() throws Exception {
		ActivityController<Hoshikare> game = Robolectric.buildActivity(Hoshikare.class).setup();
		new VolChange(game.get()).volChange(3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Preferences are fresh, so the bars show the SoundMng defaults 3, 5 and 10 out of 10.
		assertEquals(3, bar(dialog, R.id.bgmVol).getProgress());
		assertEquals(5, bar(dialog, R.id.seVol).getProgress());
		assertEquals(10, bar(dialog, R.id.VoiceVol).getProgress());
		assertEquals(10, bar(dialog, R.id.VoiceVol).getMax());
		assertNotNull(((ImageView)dialog.findViewById(R.id.seGaugeBG)).getDrawable());
		for (int id : new int[] { R.id.buttonFin, R.id.sound_background, R.id.se_font, R.id.bgm_font, R.id.voice_font,
				R.id.buttonCloseImg, R.id.bgmGageMin, R.id.voiceGageMax }) {
			assertNotNull(dialog.findViewById(id).getBackground());
		}

		OggPlayer bgm = playing(Hoshikare.getBGMMng());
		release(bar(dialog, R.id.bgmVol), 6);
		release(bar(dialog, R.id.seVol), 2);
		release(bar(dialog, R.id.VoiceVol), 8);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_app);
		assertEquals(6, sp.getInt("BGMVol", 0));
		assertEquals(2, sp.getInt("SEVol", 0));
		assertEquals(8, sp.getInt("VoiceVol", 0));
		// Releasing the BGM bar must keep the same looping player, while releasing the SE and
		// voice bars starts a preview on theirs.
		assertTrue(bgm == playing(Hoshikare.getBGMMng()) && bgm.isPlaying());
		assertTrue(playing(Hoshikare.getSEMng()).isPlaying());
		assertTrue(playing(Hoshikare.getVoiceMng()).isPlaying());

		// buttonFin dismisses the dialog; reopening shows the saved 6, and buttonClose dismisses
		// too.
		dialog.findViewById(R.id.buttonFin).performClick();
		assertFalse(dialog.isShowing());
		new VolChange(game.get()).volChange(3);
		assertEquals(6, bar(ShadowDialog.getLatestDialog(), R.id.bgmVol).getProgress());
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		game.pause();
		// onPause stops the BGM manager's player.
		assertFalse(bgm.isPlaying());
		game.stop().destroy();
	}
}
