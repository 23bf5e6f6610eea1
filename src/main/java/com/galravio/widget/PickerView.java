/*
 * Draws a looping wheel of strings centred on the selected one and moves the selection as the
 * finger drags. mMoveLen holds the selected item's offset from the centre. Touch handling shifts
 * that offset and rolls mCurrentSelected each time it passes half a row spacing, while onDraw lays
 * out rows at multiples of the spacing plus the offset. Text size and alpha fall off along a
 * parabola of the distance from the centre, and the listener receives the selection on finger up
 * or cancel.
 */
package com.galravio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器：选中项显示在中间，上下相邻项逐渐变小变淡，上下拖动改变选中项（循环滚动）
 */
public class PickerView extends View {
	/** 相邻两项的间距与最小字号之比 */
	private static final float MARGIN_ALPHA = 2.8f;
	private static final int MAX_ALPHA = 255;
	private static final int MIN_ALPHA = 120;

	private List<String> mDataList = new ArrayList<String>();
	private int mCurrentSelected;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mMaxTextSize = 80;
	private float mMinTextSize = 40;
	/** 手指拖动的距离，选中项偏离中间的距离 */
	private float mMoveLen;
	private float mLastDownY;
	private onSelectListener mSelectListener;

	public PickerView(Context context) {
		super(context);
		init();
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.parseColor("#333333"));
	}

	public interface onSelectListener {
		void onSelect(String text);
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	/** 设置数据，默认选中中间一项 */
	public void setData(List<String> datas) {
		mDataList = datas;
		// An empty list gives 0 here, and onDraw and onTouchEvent skip their work for an empty
		// list, so no index is read.
		mCurrentSelected = datas.size() / 2;
		mMoveLen = 0;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Text sizes follow the view height: a 400 px view gives a maximum of 100 and a minimum of
		// 50, so rows are 140 px apart.
		mMaxTextSize = h / 4f;
		mMinTextSize = mMaxTextSize / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = mDataList.size();
		if (size == 0) {
			return;
		}
		float spacing = MARGIN_ALPHA * mMinTextSize;
		// Draws enough rows beyond each side to fill half the height: with height 400 and spacing
		// 140 that is 2 rows on each side, 5 in all.
		int count = (int) (getHeight() / 2f / spacing) + 1;
		for (int i = -count; i <= count; i++) {
			// The double modulo keeps the index in range for negative offsets: with 5 items,
			// selection 0 and i = -2, the index is 3.
			int index = ((mCurrentSelected + i) % size + size) % size;
			drawText(canvas, mDataList.get(index), i * spacing + mMoveLen);
		}
	}

	/** 绘制离中间distance处的一项，越远越小越淡 */
	private void drawText(Canvas canvas, String text, float distance) {
		float scale = parabola(getHeight() / 4f, distance);
		mPaint.setTextSize((mMaxTextSize - mMinTextSize) * scale + mMinTextSize);
		mPaint.setAlpha((int) ((MAX_ALPHA - MIN_ALPHA) * scale + MIN_ALPHA));
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Moves the baseline by half of ascent plus descent so the text is centred vertically on
		// its row position.
		float baseline = getHeight() / 2f + distance - (fm.ascent + fm.descent) / 2;
		canvas.drawText(text, getWidth() / 2f, baseline, mPaint);
	}

	/** 抛物线：distance为0时为1，|distance|达到zero时为0 */
	private float parabola(float zero, float distance) {
		// With zero at a quarter of the height, a row 50 px from the centre of a 400 px view gets
		// 1 - 0.25 = 0.75.
		float f = 1 - (distance / zero) * (distance / zero);
		return f < 0 ? 0 : f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDataList.isEmpty()) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mMoveLen += event.getY() - mLastDownY;
			mLastDownY = event.getY();
			float spacing = MARGIN_ALPHA * mMinTextSize;
			int size = mDataList.size();
			// 向下拖动超过半个间距，上一项移到中间；向上拖动则下一项移到中间
			while (mMoveLen > spacing / 2) {
				mCurrentSelected = (mCurrentSelected - 1 + size) % size;
				mMoveLen -= spacing;
			}
			while (mMoveLen < -spacing / 2) {
				mCurrentSelected = (mCurrentSelected + 1) % size;
				mMoveLen += spacing;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release the offset snaps back to centre, so the selected row settles with no
			// animation.
			mMoveLen = 0;
			invalidate();
			if (mSelectListener != null) {
				mSelectListener.onSelect(mDataList.get(mCurrentSelected));
			}
			break;
		}
		return true;
	}
}
