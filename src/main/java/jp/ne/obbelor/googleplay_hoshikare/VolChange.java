/*
 * Shows a dialog with three seek bars for BGM, sound-effect and voice volume, skinned with bitmaps
 * loaded through Hoshikare.readCipherBitmap. When the user lifts a finger from a bar, its value is
 * saved to default SharedPreferences under "BGMVol", "SEVol" or "VoiceVol". BGM volume is then
 * applied at once, while the SE and voice bars play a sample for the user to hear. The context
 * passed in must be an Activity, because volChange casts it to get the inflater and window size.
 * Either button closes the dialog.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * ボリューム変更クラス
 */
public class VolChange implements View.OnClickListener{
	/** コンテキスト */
	private Context _context;
	/** ダイアログ */
	private Dialog _dialog;
	/** ダイアログレイアウト */
	private View _seekView;
	/** BGM */
	private  int _BGMVol;
	/** SE */
	private  int _SEVol;
	/** ボイス */
	private  int _voiceVol;
	/** 終了ボタン */
	private Button _buttonFin;
	/** 閉じるボタン */
	private Button _buttonClose;
	/** BGMシークバー */
	private SeekBar _seekBarBGM;
	/** SEシークバー */
	private SeekBar _seekBarSE;
	/** ボイスシークバー */
	private SeekBar _seekBarVoice;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public VolChange(Context context) {
		// Must be an Activity; volChange casts it.
		_context = context;
	}

	/**
	 * ボリューム変更を行う
	 *
	 * @param castId キャストID
	 */
	public void volChange(int castId) {
		// レイアウト設定
		LayoutInflater inflater = ((Activity)_context).getLayoutInflater();
		FrameLayout frame =  new FrameLayout(_context);
		// Because a root is given, inflate returns the FrameLayout that wraps the layout, and
		// findViewById calls search inside it.
		_seekView = inflater.inflate(R.layout.seekdialog, frame);

		//画面密度取得
		DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

		Bitmap bmpThumb = Hoshikare.readCipherBitmap(_context, R.drawable.gauge_button);
		// Marks the shared thumb bitmap as 240 dpi so drawing scales it to the screen density.
		bmpThumb.setDensity(240);

		//シークバー設定
		int seekBarIds[] = {R.id.bgmVol,R.id.seVol,R.id.VoiceVol};
		for(int seekBarId:seekBarIds){
			// A fresh layer set is built for each bar because the clip level inside it tracks that
			// bar's own progress.
			ShapeDrawable layerBack = new ShapeDrawable();
			layerBack.setAlpha(0x00);
			layerBack.getPaint().setColor(Color.TRANSPARENT);
			BitmapDrawable base = new BitmapDrawable(_context.getResources(),Hoshikare.readCipherBitmap(_context, R.drawable.gauge_front));
			base.setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);
			// The clip shows the left part of the gauge in proportion to progress, over a fully
			// transparent background layer.
			ClipDrawable clip =new ClipDrawable(base, Gravity.LEFT, ClipDrawable.HORIZONTAL);
			LayerDrawable lDrawable = new LayerDrawable(new Drawable[]{layerBack,clip});
			lDrawable.setId(0, android.R.id.background);
			// These ids let SeekBar find which layer is the background and which one it should
			// clip.
			lDrawable.setId(1, android.R.id.progress);

			SeekBar seekBar = (SeekBar)_seekView.findViewById(seekBarId);
			seekBar.setProgressDrawable(lDrawable);
			seekBar.setThumb(new BitmapDrawable(_context.getResources(),bmpThumb));
			// Example: at density 1.5 the offset is 12 px, and at density 3.0 it is 24 px.
			seekBar.setThumbOffset((int) (12*metrics.density/1.5));
		}

		//背景設定
		Bitmap bmpBG = Hoshikare.readCipherBitmap(_context, R.drawable.sound_gauge_bg);
		((ImageView)_seekView.findViewById(R.id.bgmGaugeBG)).setImageBitmap(bmpBG);
		((ImageView)_seekView.findViewById(R.id.seGaugeBG)).setImageBitmap(bmpBG);
		((ImageView)_seekView.findViewById(R.id.voiceGaugeBG)).setImageBitmap(bmpBG);

		// Decorative images for labels, buttons and the min/max icons; the min and max bitmaps are
		// each shared by all three rows.
		Bitmap bmpfinfont = Hoshikare.readCipherBitmap(_context, R.drawable.fin_font);
		_seekView.findViewById(R.id.buttonFin).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpfinfont));
		Bitmap bmpsound_background = Hoshikare.readCipherBitmap(_context, R.drawable.sound_background);
		_seekView.findViewById(R.id.sound_background).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpsound_background));
		Bitmap bmpsefont = Hoshikare.readCipherBitmap(_context, R.drawable.se_font);
		_seekView.findViewById(R.id.se_font).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpsefont));
		Bitmap bmpbgm_font = Hoshikare.readCipherBitmap(_context, R.drawable.bgm_font);
		_seekView.findViewById(R.id.bgm_font).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpbgm_font));
		Bitmap bmpvoice_font = Hoshikare.readCipherBitmap(_context, R.drawable.voice_font);
		_seekView.findViewById(R.id.voice_font).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpvoice_font));
		Bitmap bmppopup_close = Hoshikare.readCipherBitmap(_context, R.drawable.popup_close);
		_seekView.findViewById(R.id.buttonCloseImg).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmppopup_close));
		Bitmap bmpsound_gauge_icon0 = Hoshikare.readCipherBitmap(_context, R.drawable.sound_gauge_icon0);
		_seekView.findViewById(R.id.bgmGageMin).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpsound_gauge_icon0));
		_seekView.findViewById(R.id.seGageMin).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpsound_gauge_icon0));
		_seekView.findViewById(R.id.voiceGageMin).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpsound_gauge_icon0));
		Bitmap bmpsound_gauge_icon3 = Hoshikare.readCipherBitmap(_context, R.drawable.sound_gauge_icon3);
		_seekView.findViewById(R.id.bgmGageMax).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpsound_gauge_icon3));
		_seekView.findViewById(R.id.seGageMax).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpsound_gauge_icon3));
		_seekView.findViewById(R.id.voiceGageMax).setBackgroundDrawable(new BitmapDrawable(_context.getResources(),bmpsound_gauge_icon3));

		// 終了ボタン設定
		_buttonFin = (Button)_seekView.findViewById(R.id.buttonFin);
		// Both buttons share onClick below, which closes the dialog.
		_buttonFin.setOnClickListener(this);

		// 閉じるボタン設定
		_buttonClose = (Button)_seekView.findViewById(R.id.buttonClose);
		_buttonClose.setOnClickListener(this);

		// BGMシークバー設定
		_seekBarBGM = (SeekBar)_seekView.findViewById(R.id.bgmVol);

		// SE設定
		_seekBarSE = (SeekBar)_seekView.findViewById(R.id.seVol);

		// ボイス設定
		_seekBarVoice = (SeekBar)_seekView.findViewById(R.id.VoiceVol);

		// Scales the layout relative to a 480-pixel width at density 1.5; for example, width 1080
		// at density 3.0 gives 1080/480/2 = 1.125.
		float scv = (((Activity)_context).getWindowManager().getDefaultDisplay()).getWidth()/480f/(metrics.density/1.5f);
		_seekView.findViewById(R.id.dialog_root).setScaleX(scv);
		_seekView.findViewById(R.id.dialog_root).setScaleY(scv);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		// Example: castId 3 looks up raw resource "titlecall_03"; the lookup gives 0 when no such
		// resource exists.
		final int voiceId = _context.getResources().getIdentifier(String.format("titlecall_%02d", castId), "raw", _context.getPackageName());

		// コールバック登録
		_seekBarBGM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 変更した値を保存
				sp.edit().putInt("BGMVol",_BGMVol).commit();
				// BGM is the only volume pushed to a player here; the other bars play a sample
				// instead.
				Hoshikare.getBGMMng().setVol(_BGMVol);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				_BGMVol = progress;
			}

		});

		// コールバック登録
		_seekBarSE.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 変更した値を保存
				sp.edit().putInt("SEVol",_SEVol).commit();
				// Plays a sample effect after saving so the user can hear the new level.
				Hoshikare.getSEMng().playSound(R.raw.se_01, false);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				_SEVol = progress;
			}

		});
		// コールバック登録
		_seekBarVoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 変更した値を保存
				sp.edit().putInt("VoiceVol",_voiceVol).commit();
				// Plays the cast's title call chosen by voiceId after saving.
				Hoshikare.getVoiceMng().playSound(voiceId);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				_voiceVol = progress;
			}

		});

		//前回値取得
		_BGMVol = sp.getInt("BGMVol",3);
		// Defaults when nothing is saved: BGM 3, SE 5, voice 10.
		_SEVol = sp.getInt("SEVol",5);
		_voiceVol = sp.getInt("VoiceVol",10);

		//各シークバー用ボリューム設定
		_seekBarBGM.setProgress(_BGMVol);
		// The listeners are already attached, so setProgress may call onProgressChanged; if the
		// bar clamps a value to its max, the field takes the clamped value.
		_seekBarSE.setProgress(_SEVol);
		_seekBarVoice.setProgress(_voiceVol);

		// ダイアログ表示
		_dialog = new Dialog(_context);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_dialog.setContentView(_seekView);
		_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The transparent background and full-width layout let the scaled skin show without dialog
		// chrome.
		_dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		_dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		_dialog.show();
	}

	/**
	 * 各ボタン処理
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.buttonClose:
		// Both buttons just dismiss the dialog created by the latest volChange call; saving has
		// already happened on each drag end.
		case R.id.buttonFin:
			_dialog.dismiss();
			break;
		default:
			break;
		}
	}
}
