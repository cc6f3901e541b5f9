/*
 * Holds at most one OggPlayer per instance: each play releases the previous player, builds a new
 * one and applies the volume saved under the instance's key.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.content.Context;
import android.preference.PreferenceManager;

import jp.ne.obbelor.OggPlayer;

/**
 * ゲーム画面のサウンド管理(BGM, SE, ボイス)
 *
 * Plays one sound at a time at the volume saved under its preference key, in tenths.
 */
public class SoundMng {
	private Context _context;
	private String _volKey;
	private int _defaultVol;
	private OggPlayer _player;

	public SoundMng(Context context, String volKey, int defaultVol) {
		_context = context;
		_volKey = volKey;
		_defaultVol = defaultVol;
	}

	public void setVol(int vol) {
		if (_player != null) {
			// Stored values are tenths, so 7 becomes 0.7f; with no player this does nothing.
			_player.setVolume(vol / 10.0f);
		}
	}

	public void playSound(int resId) {
		playSound(resId, false);
	}

	public void playSound(int resId, boolean loop) {
		stop();
		_player = new OggPlayer(_context);
		_player.loadFromResId(resId);
		_player.setLooping(loop);
		// Read on every play, so a saved change applies from the next sound.
		setVol(PreferenceManager.getDefaultSharedPreferences(_context).getInt(_volKey, _defaultVol));
		_player.play();
	}

	public void stop() {
		if (_player != null) {
			_player.stop();
			_player.release();
			_player = null;
		}
	}
}
