package com.galravio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An image button that writes its content description over its picture: the stand-in art is plain shapes, and the
 * word says what the button does.
 */
public class WordImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float margin;
	private final Rect shown = new Rect();

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		// Black text with a white halo keeps the word readable over any picture.
		paint.setShadowLayer(margin / 2, 0, 0, Color.WHITE);
	}

	/** A view that takes its own width is made wide enough for the word. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The view is widened only when its width is not fixed. resolveSize keeps the result
		// within an AT_MOST limit.
		if (getContentDescription() != null && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			// e.g. text 40 px wide and a margin of 8 px give 40 + 16 = 56 px.
			int width = (int) (paint.measureText(getContentDescription().toString()) + 2 * margin);
			setMeasuredDimension(resolveSize(Math.max(width, getMeasuredWidth()), widthMeasureSpec), getMeasuredHeight());
		}
	}

	/** The word stands in the middle of the part of the view that its parent shows. */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// getClipBounds returns false for an empty clip, and intersect narrows the clip to the
		// view. A view partly scrolled out keeps its word in the part still shown.
		if (getContentDescription() != null && canvas.getClipBounds(shown) && shown.intersect(0, 0, getWidth(), getHeight())) {
			canvas.drawText(getContentDescription().toString(), shown.exactCenterX(),
					shown.exactCenterY() - (paint.ascent() + paint.descent()) / 2f, paint);
		}
	}
}
