/*
 * On each touch-down it records the point and time, then draws a white ring there for 300 ms,
 * redrawing every animation frame while the ring lasts.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * タッチエフェクト: a ring that widens and fades where the screen was touched.
 */
public class TouchEffect extends View implements View.OnTouchListener {
	private static final long DURATION = 300;

	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float _x;
	private float _y;
	/**
	 * Starting one duration back makes t at least 1 on the first draw, so nothing is drawn before
	 * a touch.
	 */
	private long _start = -DURATION;

	public TouchEffect(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(6);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			_x = event.getX();
			_y = event.getY();
			_start = SystemClock.uptimeMillis();
			invalidate();
		}
		// False leaves the event unconsumed, so other handlers still receive it.
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 150 ms after a touch, t is 0.5, which gives alpha 127 and a radius of 50 px.
		float t = (float)(SystemClock.uptimeMillis() - _start) / DURATION;
		if (t < 1.0f) {
			_paint.setColor(Color.argb((int)(255 * (1.0f - t)), 255, 255, 255));
			canvas.drawCircle(_x, _y, 20 + 60 * t, _paint);
			postInvalidateOnAnimation();
		}
	}
}
