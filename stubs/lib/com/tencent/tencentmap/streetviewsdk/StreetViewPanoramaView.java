/*
 * Stand-in for the Tencent street view SDK's StreetViewPanoramaView (the SDK is not served; its renderer is
 * native). A plain View that a layout inflates: it holds the StreetViewPanorama, draws a placeholder with the
 * loaded position (when street names are enabled) and direction, and turns the camera on a drag when panning
 * gestures are enabled.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StreetViewPanoramaView extends View {
	/** Degrees turned per pixel dragged. */
	private static final float DEGREES_PER_PIXEL = 0.2f;

	private final StreetViewPanorama mPanorama = new StreetViewPanorama(this);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mLastX;
	private float mLastY;

	public StreetViewPanoramaView(Context context) {
		super(context);
		init();
	}

	public StreetViewPanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(Color.rgb(0x9e, 0xa7, 0xb0));
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public StreetViewPanorama getStreetViewPanorama() {
		return mPanorama;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPanorama.panoId == null) {
			return;
		}
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		if (mPanorama.streetNamesEnabled) {
			canvas.drawText("街景 " + mPanorama.panoId, x, y, mTextPaint);
		}
		canvas.drawText(String.format("方向 %.0f° 俯仰 %.0f°", mPanorama.bearing, mPanorama.tilt), x,
				y + mTextPaint.getTextSize() * 1.5f, mTextPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPanorama.panningGesturesEnabled || mPanorama.panoId == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mPanorama.moveCamera((mLastX - event.getX()) * DEGREES_PER_PIXEL,
					(event.getY() - mLastY) * DEGREES_PER_PIXEL);
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		return true;
	}
}
