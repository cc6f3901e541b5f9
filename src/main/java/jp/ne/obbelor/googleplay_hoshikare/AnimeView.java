/*
 * Draws an animated overlay on a transparent SurfaceView: a looping now-loading animation, or a
 * download screen with a sliding background, a message box, a progress percentage and a cancel or
 * start button. setting() must run first with the window size, because it loads every bitmap,
 * computes the scale and margins, loads the first message and starts the frame schedule. Each
 * tick, AnimeRun advances the counters and the shown percentage, steps any background slide, then
 * locks the surface and draws the current state. Callers pick the mode with setAnimeState and feed
 * progress through the download setters. Touches are tested against the button area that the last
 * draw recorded.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AnimeView extends SurfaceView implements SurfaceHolder.Callback {

	private Context _context;

	/**
	 * A single thread runs the ticks, so two frames never run at the same time.
	 */
	private ScheduledExecutorService _scheduleService = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Non-null only while a schedule is active, which is how scheduleStart avoids starting a
	 * second one.
	 */
	private ScheduledFuture<?> _scheduleFuture = null;
	private Runnable _runnable; // 繰り返し実行process				

	private static final int HEART_MAX = 5;
	private Heart[] _heart;
	private static final int HEART_COOLTIME = 2;
	private int _coolTime;
	private static final int HEART_LIFE_FRAME = 75;
	private static final int HEART_GAP = 25;

	private static final int FPS = 24;
	/**
	 * Integer math: 1000000 / 24 = 41666, then / 1000 gives a delay of 41 ms between ticks.
	 */
	private static final int FRAME_TIME = (1000 * 1000 / FPS) / 1000;

	private static final int X_SPEED = 2;
	private static final int Y_SPEED = 1;

	private int _wndWidth;
	private int _wndHeight;

	private int _outFrame;

	private Bitmap[] _bmpNow;

	/**
	 * In ANIME_STATE_TOP, draw only clears the canvas, so the surface stays fully transparent.
	 */
	public enum ANIME_STATE {
		ANIME_STATE_TOP,
		ANIME_STATE_NOW_LOADING,
		ANIME_STATE_APP_DOWNLOAD,
	}
	private ANIME_STATE _animeState = ANIME_STATE.ANIME_STATE_TOP;

	/**
	 * _downloadNowNum is the percentage on screen and climbs one per tick toward _downloadNowMax;
	 * the download counts as finished once it reaches _downloadMaxNum.
	 */
	private int _downloadNowNum = 0;
	private int _downloadNowMax = 0;
	private int _downloadMaxNum = 0;

	/**
	 * _bgFrameIndex selects the entry in _backImageList; _bgFrameMovePos is the horizontal offset,
	 * in screen pixels, of the image in _bmpBg[1] during a slide.
	 */
	private int _bgFrameIndex;
	private int _bgFrameMovePos;
	private final int ANIMATION_MAX = 10;

	/**
	 * setting fills only the first ANIMATION_MAX - 2 = 8 entries, with drawable ids install01 to
	 * install08.
	 */
	private int[] _backImageList;

	/**
	 * Slot 0 is the current background; slot 1 holds the image sliding across during a transition
	 * and is null otherwise.
	 */
	private Bitmap[] _bmpBg;
	/**
	 * Scale from bitmap pixels to screen pixels, computed once in setting.
	 */
	private float _dstPar = 1.0f;
	private Matrix _dstMatrix = new Matrix();
	private float _destBgMarginLeft;
	private float _destBgMarginTop;
	/**
	 * Slot layout of _bmpNow: 0 start button, 1 to 17 now-loading frames, 18 to 22 download
	 * frames, 23 cancel button, 24 background, 25 message box.
	 */
	private final int NOWLOADING_IMG_NUM = 26;

	private Paint _paint = new Paint();
	private Rect _imgSrc = new Rect();
	private RectF _imgDst = new RectF();
	private float _imgX;
	private float _imgY;

	/**
	 * 0 means idle, 1 a forward slide requested, 2 sliding forward, -1 a backward slide requested
	 * and -2 sliding backward.
	 */
	private int _moveFlg = 0;

	/**
	 * The initial rectangle is empty, so contains() is false until a draw records a button.
	 */
	private RectF _touchNextArea = new RectF(-1.0f, -1.0f, -1.0f, -1.0f);

	public RectF getTouchNextArea() {
		return _touchNextArea;
	}

	public void setAnimeState(ANIME_STATE state) {
		_animeState = state;
	}

	public void setDownloadMaxNum(int num) {
		_downloadMaxNum = num;
	}

	public void setDownloadNowMax(int num) {
		_downloadNowMax = num;
	}

	public void setDownloadNowNum(int num) {
		_downloadNowNum = num;
	}
	
	/**
	 * Recomputed at the start of every tick from the two download counters.
	 */
	private boolean _downloadFin;
	
	private final int NOWLOADING_IMG_COMPLETE = 0;
	private final int NOWLOADING_IMG_NOWLOADING1 = 1;
	private final int NOWLOADING_IMG_DOWNLOAD1 = 18;

	private final int NOWLOADING_IMG_CANCEL = 23;

	private final int NOWLOADING_IMG_BACKGROUND = 24;
	private final int NOWLOADING_IMG_MSGBOX = 25;
	
	/**
	 * _anime1Frame cycles 0 to 24 and _anime2Frame cycles 0 to 33; draw divides them to pick
	 * bitmap slots.
	 */
	int _anime1Frame = 0;
	int _anime2Frame = 0;

	/**
	 * When true, the cancel button is neither drawn nor hit-tested.
	 */
	boolean _firstFlg = false;

	private String _msgBoxTitle = "";
	private String _msgBoxText = "";
	
	/**
	 * Returns 1 for a tap on the start button after the download finishes, 2 for a tap on the
	 * cancel button while it is shown, and 0 otherwise. The touch y is shifted by the top of the
	 * window's visible frame before it is compared with the area recorded in canvas coordinates.
	 */
	public int onTouch(float x, float y) {
		int res = 0;
		if (_animeState == ANIME_STATE.ANIME_STATE_APP_DOWNLOAD) {
			Rect rectFull = new Rect();
			getWindowVisibleDisplayFrame(rectFull);
			if (_touchNextArea.contains(x, y - rectFull.top) == true) {
				if (_downloadFin == true) {
					res = 1;
				} else if (!_firstFlg) {
					res = 2;
				}
			}
		}
		return res;
	}

	/**
	 * A touch inside the shown button is left for onTouch; any other touch in the download state
	 * requests the next background slide.
	 */
	public void setTouchDown(float x, float y) {
		if (_animeState == ANIME_STATE.ANIME_STATE_APP_DOWNLOAD) {
			Rect rectFull = new Rect();
			getWindowVisibleDisplayFrame(rectFull);
			if (_touchNextArea.contains(x, y - rectFull.top) == true) {
				if (_downloadFin == true || !_firstFlg) {
					return;
				}
			}
			setAnimeNext();
		}
	}
	private void setAnimeNext() {
		if (_animeState == ANIME_STATE.ANIME_STATE_APP_DOWNLOAD) {
			// A slide starts only from idle, so taps during a running slide are ignored.
			if (_moveFlg == 0) {
				_moveFlg = 1;
			}
		}
	}

	private class AnimeRun implements Runnable {

		/**
		 * Cycles 0 to 23 and drives the pulsing alpha of the start button.
		 */
		private int _frame;

		public void run() {
			_frame++;
			if (_frame >= FPS) {
				_frame = 0;
			}
			// For example, with a max of 100 and a shown value of 100 the download is finished.
			if (_downloadNowNum < _downloadMaxNum) {
				_downloadFin = false;
			} else {
				_downloadFin = true;
			}

			switch (_animeState) {
			case ANIME_STATE_NOW_LOADING:
			{
				_anime2Frame++;
				if (_anime2Frame >= 34) {
					_anime2Frame = 0;
				}

				break;
			}
			case ANIME_STATE_APP_DOWNLOAD:
			{
				_anime1Frame++;
				if (_anime1Frame >= ANIMATION_MAX * 2 + 5) {
					_anime1Frame = 0;
				}

				// At one step per 41 ms tick, going from 0 to 100 takes a little over four
				// seconds.
				if (_downloadNowMax > _downloadNowNum) {
					_downloadNowNum++;
				}

				// With a single background image, no slide ever runs.
				if (_backImageList.length > 1) {
					if (_moveFlg == 1) {
						_moveFlg = 2;
						_bgFrameIndex++;
						// Forward wraps after index 7 back to 0, cycling the 8 backgrounds.
						if (_bgFrameIndex >= ANIMATION_MAX - 2) {
							_bgFrameIndex = 0;
						}
						// The old image moves to slot 1 and slides out left over the new one in
						// slot 0, because draw paints slot 1 after slot 0.
						_bmpBg[1] = _bmpBg[0];

						_bmpBg[0] = Hoshikare.readCipherBitmap(_context, _backImageList[_bgFrameIndex]);
						_bgFrameMovePos = 1;

					} else if (_moveFlg == -1) {
						_moveFlg = -2;
						_bgFrameIndex--;
						// Backward steps wrap to ANIMATION_MAX - 3 = 7 once the index reaches 0.
						if (_bgFrameIndex <= 0) {
							_bgFrameIndex = ANIMATION_MAX - 3;
						}
						_bmpBg[1] = Hoshikare.readCipherBitmap(_context, _backImageList[_bgFrameIndex]);
						// The incoming image starts one window width to the left and moves right
						// until offset 0, then becomes the current image.
						_bgFrameMovePos = _wndWidth;
					}
					if (_moveFlg > 1) {
						if (_bmpBg[1] != null) {
							// Each tick moves the slide by a fifth of the window width; for
							// example, at 1080 px that is 216 px, so a 1080-px-wide image clears
							// in 6 ticks.
							_bgFrameMovePos += (_wndWidth / (ANIMATION_MAX / 2));
							if (_bgFrameMovePos > _bmpBg[1].getWidth() * _dstPar) {
								_bmpBg[1] = null;
								_moveFlg = 0;
								// The new index n loads install(n+1).txt; text before the first
								// newline is the title and the rest is the body.
								String text = loadTextAsset(String.format("install%02d.txt", _bgFrameIndex + 1));
								String separator = "\n"; 
								int index = text.indexOf(separator);
								_msgBoxTitle = text.substring(0, index);
								_msgBoxText = text.substring(index + separator.length());
							}
						}
					} else if (_moveFlg < -1) {
						if (_bmpBg[1] != null) {
							_bgFrameMovePos -= (_wndWidth / (ANIMATION_MAX / 2));
							if (_bgFrameMovePos <= 0) {
								_bmpBg[0] = _bmpBg[1];
								_bmpBg[1] = null;
								_moveFlg = 0;
								// The same title and body split as the forward slide, for the
								// image that just became current.
								String text = loadTextAsset(String.format("install%02d.txt", _bgFrameIndex + 1));
								String separator = "\n"; 
								int index = text.indexOf(separator);
								_msgBoxTitle = text.substring(0, index);
								_msgBoxText = text.substring(index + separator.length());
							}
						}
					}
				}

				break;
			}
			default:
				break;
			}

			SurfaceHolder holder = getHolder();
			if (holder != null) {
				// lockCanvas can return null while the surface is not ready; that tick then
				// updates state without drawing.
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					// On failure the canvas is unlocked before the throwable is rethrown; with
					// scheduleWithFixedDelay, an exception out of run stops all later ticks.
					try {
						draw(canvas);
					} catch (Throwable t) {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
						// throw exception with original root cause
						throw t;
					}
				}
				// draw失敗でもunlock, postは必要。そうしないとholder:canvas
				// unlock, canvas: surface unlockされなくなる。
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}

		private void draw(Canvas canvas) {
			// 前の描画をすべて消す
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			switch (_animeState) {
			case ANIME_STATE_NOW_LOADING:
			{
				_paint.reset();
				// For example, _anime2Frame 33 gives 16 + 1 = slot 17, the last now-loading frame.
				int cmpNum = _anime2Frame / 2 + NOWLOADING_IMG_NOWLOADING1;
				Bitmap bmp = _bmpNow[cmpNum];
				_imgSrc.set(0, 0, bmp.getWidth(), bmp.getHeight());
				_imgDst.set(0, 0, bmp.getWidth() * _dstPar, bmp.getHeight() * _dstPar);
				// Centers the scaled frame in the window.
				_imgDst.offset((_wndWidth - _imgDst.right) * 0.5f, (_wndHeight - _imgDst.bottom) * 0.5f);
				canvas.drawBitmap(bmp, _imgSrc, _imgDst, _paint);
				break;
			}
			case ANIME_STATE_APP_DOWNLOAD:
			{
				// Background width relative to a 640-px reference, times the screen scale; text
				// sizes and offsets below are in those 640-wide units.
				float imgScale = _bmpBg[0].getWidth() / 640.0f * _dstPar;                     

				float progressNeedHeight = _bmpNow[NOWLOADING_IMG_DOWNLOAD1].getHeight() * _dstPar;
				// slideY is the top of the background: centered vertically, but pushed down to at
				// least the progress frame's height so the progress bar fits above it.
				float marginHeight = (_wndHeight - _bmpBg[0].getHeight() * _dstPar) / 2;
				float slideY;
				if (progressNeedHeight < marginHeight) {
					slideY = marginHeight;
				} else {
					slideY = progressNeedHeight;
				}

				_paint.reset();
				Bitmap bmp = _bmpNow[NOWLOADING_IMG_BACKGROUND];
				_imgSrc.set(0, 0, bmp.getWidth(), bmp.getHeight());
				_imgDst.set(0, 0, bmp.getWidth() * _dstPar, bmp.getHeight() * _dstPar);
				_imgDst.offset(_destBgMarginLeft, slideY);  
				canvas.drawBitmap(bmp, _imgSrc, _imgDst, _paint);

				RectF rectL = null;
				RectF rectR = null;
				// With side margins, black bars drawn after the backgrounds hide the parts of a
				// sliding image that fall outside the background column.
				if (_destBgMarginLeft > 0.0f) {
					rectL = new RectF(0.0f, slideY, _destBgMarginLeft, _imgDst.height() + slideY);
					rectR = new RectF(_destBgMarginLeft + _imgDst.width(), slideY, _destBgMarginLeft + _imgDst.width() + _destBgMarginLeft, _imgDst.height() + slideY);
				}

				if (_bmpBg[0] != null) {
					// Save and restore keep the matrix from affecting later drawing.
					int save = canvas.getSaveCount();
					canvas.save();

					BitmapDrawable drawable = new BitmapDrawable(_bmpBg[0]);
		    		drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());

					_dstMatrix.setScale(_dstPar, _dstPar);
					_dstMatrix.postTranslate(_destBgMarginLeft , slideY);
					canvas.concat(_dstMatrix);

		    		drawable.draw(canvas);

					canvas.restoreToCount(save);
				}
				if (_bmpBg[1] != null) {
					int save = canvas.getSaveCount();
					canvas.save();

					BitmapDrawable drawable = new BitmapDrawable(_bmpBg[1]);
		    		drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());

					_dstMatrix.setScale(_dstPar, _dstPar);
					// Slot 1 is shifted left by the slide offset.
					_dstMatrix.postTranslate(-_bgFrameMovePos + _destBgMarginLeft, slideY);
					canvas.concat(_dstMatrix);

		    		drawable.draw(canvas);

					canvas.restoreToCount(save);
				}

				if (_destBgMarginLeft > 0.0f) {
					_paint.reset();
					_paint.setColor(Color.BLACK);
					canvas.drawRect(rectL, _paint);
					canvas.drawRect(rectR, _paint);
					_paint.reset();
				}

				bmp = _bmpNow[NOWLOADING_IMG_MSGBOX];
				// Centers the message box on the background and uses the same margin to lift it
				// off the background's bottom edge.
				float marginWidth = (_bmpBg[0].getWidth() * _dstPar - bmp.getWidth() * _dstPar) / 2;

				_imgX = marginWidth + _destBgMarginLeft;
				_imgY = -marginWidth + (_bmpBg[0].getHeight() * _dstPar - bmp.getHeight() * _dstPar) + slideY;

				_imgSrc.set(0, 0, bmp.getWidth(), bmp.getHeight());
				_imgDst.set(0, 0, bmp.getWidth() * _dstPar, bmp.getHeight() * _dstPar);
				_imgDst.offset(_imgX, _imgY);  
				canvas.drawBitmap(bmp, _imgSrc, _imgDst, _paint);

				_paint.reset();
				_paint.setTextSize(24 * imgScale);
				_paint.setColor(Color.rgb(88,49,34));
				_paint.setAntiAlias(true);
				{
					Paint.FontMetrics fm = _paint.getFontMetrics();
					int msgIndex = 0;
					float x = _imgX + 70 * imgScale;
					float y = -fm.top + _imgY + 80 * imgScale;
					// Up to 5 lines, 26 units apart; breakText counts how many characters fit in
					// the box width minus 70 units of padding per side. Once the text runs out,
					// the substring is empty, cnt is 0 and nothing is drawn.
					for (int i = 0; i < 5; i++) {
						String str = _msgBoxText.substring(msgIndex);
						int cnt = _paint.breakText(str, true, _imgDst.width() - 140 * imgScale, null);
						if (cnt != 0) {
							canvas.drawText(_msgBoxText.substring(msgIndex, msgIndex + cnt), x, y + i * 26 * imgScale, _paint);
							msgIndex += cnt;
						}
					}
				}

				_paint.reset();
				_paint.setTextSize(24 * imgScale);
				_paint.setTextAlign(Paint.Align.CENTER);
				_paint.setColor(Color.rgb(88,49,34));
				_paint.setAntiAlias(true);
				_paint.setTypeface(Typeface.DEFAULT_BOLD);
				{
					Paint.FontMetrics fm = _paint.getFontMetrics();
					// With Align.CENTER, x is the horizontal center of the box.
					float x = _imgX + bmp.getWidth() * _dstPar / 2.0f;
					float y = -fm.top + _imgY + 28 * imgScale;
					canvas.drawText(_msgBoxTitle, x, y, _paint);
				}
				_paint.reset();

				if (_downloadFin == false) {
					_paint.setFilterBitmap(true);
					if (!_firstFlg) {
						bmp = _bmpNow[NOWLOADING_IMG_CANCEL];
						_imgSrc.set(0, 0, bmp.getWidth(), bmp.getHeight());
						_imgDst.set(0, 0, bmp.getWidth() * _dstPar, bmp.getHeight() * _dstPar);
						// The space below the background is 2 * marginHeight - slideY high, since
						// the window height equals 2 * marginHeight plus the background height;
						// the button is centered in that space.
						_imgDst.offset((_wndWidth - _imgDst.right) * 0.5f, ((2.0f * marginHeight - slideY - _imgDst.height()) / 2.0f + slideY) + _bmpBg[0].getHeight() * _dstPar);
						canvas.drawBitmap(bmp, _imgSrc, _imgDst, _paint);

						// Records the hit area that onTouch and setTouchDown test.
						_touchNextArea.set(_imgDst);
					}

					// _anime1Frame 0 to 24 divided by 5 gives frames 18 to 22.
					int cmpNum = _anime1Frame / 5 + NOWLOADING_IMG_DOWNLOAD1;
					Bitmap bmpProg = _bmpNow[cmpNum];
					_imgSrc.set(0, 0, bmpProg.getWidth(), bmpProg.getHeight());
					_imgDst.set(0, 0, bmpProg.getWidth() * _dstPar, bmpProg.getHeight() * _dstPar);
					// Centers the frame plus 76 units of room for the percentage horizontally, and
					// centers it vertically in the band above the background.
					_imgDst.offset((_wndWidth - (_imgDst.right + 76.0f * imgScale)) * 0.5f, (slideY - _imgDst.bottom) / 2.0f);
					canvas.drawBitmap(bmpProg, _imgSrc, _imgDst, _paint);
					_paint.reset();

					_paint.setTextSize(30 * imgScale);
					_paint.setColor(Color.rgb(251,136,37));
					_paint.setAntiAlias(true);
					String prog = "" + _downloadNowNum + "%";
					_imgX = _imgDst.right;
					// The text starts at the frame's right edge, with its baseline near the
					// frame's vertical middle and raised by 8 units.
					_imgY = _imgDst.top + (_imgDst.bottom - _imgDst.top - 30.0f * imgScale) / 2 + 30.0f * imgScale - 8 * imgScale;
					canvas.drawText(prog, _imgX, _imgY, _paint);
				} else {
					_paint.setFilterBitmap(true);
					// Alpha falls from 245 to 176 over 24 ticks and then jumps back, so the button
					// pulses.
					_paint.setAlpha(245 - _frame * 3);
					bmp = _bmpNow[NOWLOADING_IMG_COMPLETE];
					_imgSrc.set(0, 0, bmp.getWidth(), bmp.getHeight());
					_imgDst.set(0, 0, bmp.getWidth() * _dstPar, bmp.getHeight() * _dstPar);
					_imgDst.offset((_wndWidth - _imgDst.right) * 0.5f, ((2.0f * marginHeight - slideY - _imgDst.height()) / 2.0f + slideY) + _bmpBg[0].getHeight() * _dstPar);
					canvas.drawBitmap(bmp, _imgSrc, _imgDst, _paint);

					_touchNextArea.set(_imgDst);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// 今回は何もしない
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 今回は何もしない
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// シャットダウンすると、サービスは二度と使えないので注意
	}

	/**
	 * コンストラクタ
	 */
	public AnimeView(Context context, AttributeSet attrs) {
		// A transparent pixel format plus setZOrderOnTop lets the animation overlay the views
		// beneath; no images load until setting.
		super(context, attrs);
		/*		
				SurfaceHolderを取得し、addCallbackでそれ自身を登録する */
		SurfaceHolder holder = getHolder();
		if (holder != null) {
			holder.setFormat(PixelFormat.TRANSPARENT);
			holder.addCallback(this);
		}
		setZOrderOnTop(true);
		setFocusable(true);
		requestFocus();

		_heart = new Heart[HEART_MAX];
		_outFrame = 0;

		_context = context;
		_runnable = new AnimeRun();
	}

	/**
	 * 画面サイズを設定して画像を読み込み、描画を開始する
	 */
	public void setting(int wRight, int wBottom, boolean firstFlg) {
		// Must run before any tick draws, because draw reads the bitmaps and sizes set here.
		_wndWidth = wRight;
		_wndHeight = wBottom;

		// Heartをつくりまく
		for (int i = 0; i < HEART_MAX; i++) {
			Matrix mat = new Matrix();
			// sign is -1 for even i and +1 for odd i. Even hearts tilt +20 degrees. Odd hearts tilt
			// -20 degrees and are mirrored.
			int sign = (i % 2) * 2 - 1;
			mat.postRotate(-20 * sign);
			mat.preScale(-1 * sign, 1.0f);
			// Each heart gets its own rotated and mirrored copy of the loaded bitmap.
			Bitmap img = Hoshikare.readCipherBitmap(_context, R.drawable.heart);
			Bitmap bmp = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), mat, false);

			_heart[i] = new Heart(bmp);
			_heart[i].positionReset(i);
		}
		_heart[0].setState(Heart.MOVE);

		_bmpNow = new Bitmap[NOWLOADING_IMG_NUM];
		_bmpNow[NOWLOADING_IMG_CANCEL] = Hoshikare.readCipherBitmap(_context, R.drawable.game_cancel_button);
		_bmpNow[NOWLOADING_IMG_COMPLETE] = Hoshikare.readCipherBitmap(_context, R.drawable.game_start_button);
		_bmpNow[NOWLOADING_IMG_BACKGROUND] = Hoshikare.readCipherBitmap(_context, R.drawable.install_background);
		_bmpNow[NOWLOADING_IMG_MSGBOX] = Hoshikare.readCipherBitmap(_context, R.drawable.install_msgbox);

		_anime2Frame = 0;

		Random rand = new Random();
		// ran, from 1 to 6, picks one animation set; frames are named now<set><frame as 3 digits>,
		// 17 of them.
		int ran = rand.nextInt(6) + 1;
		for (int i = 0; i < NOWLOADING_IMG_NUM - 9; i++) {
			String resName = String.format(Locale.getDefault(), "now%d%03d", ran, i + 1);
			int resId = getResources().getIdentifier(resName, "drawable",  _context.getPackageName());
			_bmpNow[i + NOWLOADING_IMG_NOWLOADING1] = Hoshikare.readCipherBitmap(_context, resId);
		}

		_firstFlg = firstFlg;
		
		_backImageList = new int[ANIMATION_MAX];
		for (int i = 0; i < ANIMATION_MAX - 2; i++) {
			String resName = String.format(Locale.getDefault(), "install%02d", i + 1);
			int resId = getResources().getIdentifier(resName, "drawable",  _context.getPackageName());
			_backImageList[i] = resId;
		}
		
		_anime1Frame = 0;
		for (int i = 0; i < 5; i++) {
			String resName = String.format(Locale.getDefault(), "dl_%02d", i + 1);
			int resId = getResources().getIdentifier(resName, "drawable",  _context.getPackageName());
			_bmpNow[i + NOWLOADING_IMG_DOWNLOAD1] = Hoshikare.readCipherBitmap(_context, resId);
		}

		_bgFrameIndex = 0;
		_bgFrameMovePos = 0;

		_bmpBg = new Bitmap[2];
		_bmpBg[0] = Hoshikare.readCipherBitmap(_context, _backImageList[_bgFrameIndex]);
		_bmpBg[1] = null;
  
		// 画面を拡大する場合の拡大率を算出する
		float destBgWidth = _bmpBg[0].getWidth();
		float destBgHeight = _bmpBg[0].getHeight();

		// The reference layout is 640 x 958. Windows at least that tall for their width fit the
		// background to the window width. Wider windows fit the background height to 758/958 of
		// the window height; for example, 1600 px high gives about 1266 px.
		float baseHeight = 958.0f;
		float windowAspect = (float)_wndHeight / _wndWidth;
		float baseAspect = baseHeight / 640.0f;
		if (windowAspect >= baseAspect) { 
			_dstPar = (float)_wndWidth / destBgWidth;
		} else {
			_dstPar = (_wndHeight * 758 / baseHeight) / destBgHeight;
		}

		destBgWidth *= _dstPar;
		destBgHeight *= _dstPar;

		_destBgMarginLeft = 0;
		// A side margin exists only when the scaled background is narrower than the window.
		if (_wndWidth - destBgWidth > 0) {
			_destBgMarginLeft = (_wndWidth - destBgWidth) * 0.5f;
		}
		_destBgMarginTop = 0;

		String text = loadTextAsset("install01.txt");
		String separator = "\n"; 
		int index = text.indexOf(separator);
		_msgBoxTitle = text.substring(0, index);
		_msgBoxText = text.substring(index + separator.length());

		scheduleStart();
	}

	/**
	 * Returns an empty string when the asset bytes are null or decoding fails.
	 */
	public String loadTextAsset(String textName) {
		String text = "";

			byte[] buf = Hoshikare.readCipherAsset(this.getContext(), textName);

			if (buf != null) {
				try {
					text = new String(buf, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		return text;
	}

	/**
	 * SurfaceViewスタート
	 */
	public void scheduleStart() {
		if (_scheduleFuture == null) {
			// The first tick runs after 1 ms; each later one starts 41 ms after the previous one
			// ends, so slow draws lower the frame rate.
			_scheduleFuture = _scheduleService.scheduleWithFixedDelay(_runnable, 1, FRAME_TIME, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * SurfaceViewストップ
	 */
	public void scheduleStop() {
		if (_scheduleFuture != null) {
			// cancel(false) lets a tick already running finish.
			_scheduleFuture.cancel(false);
			_scheduleFuture = null;
		}
	}

	/**
	 * アプリ終了用
	 */
	public void scheduleShutdown() {
		try {
			_scheduleService.shutdown();
			// Waits up to 500 ms for a running tick, then interrupts; the bitmaps are recycled
			// only afterwards.
			if (!_scheduleService.awaitTermination(500, TimeUnit.MILLISECONDS)) {
				_scheduleService.shutdownNow();
			}
		} catch (InterruptedException ex) {
			_scheduleService.shutdownNow();
		}
		_scheduleFuture = null;

		if (_bmpBg != null) {
			if (_bmpBg[0] != null){
				_bmpBg[0].recycle();
				_bmpBg[0] = null;
			}
			if (_bmpBg[1] != null){
				_bmpBg[1].recycle();
				_bmpBg[1] = null;
			}
		}

		if (_bmpNow != null) {
			for (int i = 0; i < NOWLOADING_IMG_NUM; i++) {
				if (_bmpNow[i] != null) {
					_bmpNow[i].recycle();
					_bmpNow[i] = null;
				}
			}
		}
	}

	// ハートクラス
	private class Heart {
		/**
		 * FALSE means waiting, MOVE rising and END expired.
		 */
		public static final char FALSE = 0;
		public static final char MOVE = 1;
		public static final char END = 2;

		private char _state;
		private Bitmap _heart; 

		private int _x;
		private int _y;
		private float _width;
		private float _height;

		private Rect _imgSrc = new Rect();
		private RectF _imgDst = new RectF();
		private Paint _paint;

		private int _frame;

		public Heart(Bitmap bmp) {
			_heart = bmp;
			_state = FALSE;
			_paint = new Paint();
			_frame = 0;
			_x = 0;
			_y = 0;
		}

		public void setState(char flg) {
			_state = flg;
		}

		public char getState() {
			return _state;
		}

		/**
		 * Frames count only while moving; at 75 the heart ends and gets a new position.
		 */
		public void checkFrame(int i) {
			if (_state == MOVE) {
				_frame++;
			}

			if (_frame >= HEART_LIFE_FRAME) {
				_state = END;
				positionReset(i);
			}
		}

		@SuppressLint("TrulyRandom")
		public void positionReset(int i) {
			_frame = 0;
			Random rand = new SecureRandom();
			// nextFloat is in [0, 1), so the remainder is in [0, 0.45) and the scale is 0.30 up to
			// 0.75.
			float coe = (rand.nextFloat() % 0.45f + 0.30f);

			_width = _heart.getWidth() * coe;
			if (_width > _heart.getWidth()) {
				_width = _heart.getWidth();
			}
			_height = _heart.getHeight() * coe;
			if (_height > _heart.getHeight()) {
				_height = _heart.getHeight();
			}

			// Even hearts start in [w/3, w/2) and odd hearts in [w/2, 2w/3), then shift left by
			// half their width; for example, w = 1080 gives 360 to 539 or 540 to 719.
			int center = _wndWidth / 2;
			int gap = _wndWidth / 3;
			int wide = center - gap;
			int rand0 = rand.nextInt(wide);
			if (i % 2 == 0) {
				_x = gap + rand0;
			} else {
				_x = center + rand0;
			}
			_x -= _width / 2;
			// Starts at three fifths of the height using integer division; for example, 1920 gives
			// 1152.
			_y = _wndHeight - (_wndHeight / 5) * 2;
		}

		public void moveHeart() {
			// _frame / 7 is integer division, so the sway changes every 7 frames; += narrows the
			// double result to int.
			_x += X_SPEED * Math.sin(_frame/7);
			_y -= Y_SPEED;
		}

		public void drawHeart(Canvas canvas) {
			// Alpha falls by 2 per frame, from 245 at frame 0 to 97 at frame 74.
			_paint.setAlpha(245 - _frame * 2); // アルファ値指定

			_imgSrc.left = 0;
			_imgSrc.top = 0;
			_imgSrc.right = _heart.getWidth();
			_imgSrc.bottom = _heart.getHeight();
			_imgDst.left = _x;
			_imgDst.top = _y;
			_imgDst.right = _x + _width;
			_imgDst.bottom = _y + _height;
			canvas.drawBitmap(_heart, _imgSrc, _imgDst, _paint);
		}
	}
}
