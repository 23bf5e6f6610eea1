/*
 * Stand-in for achartengine's org.achartengine.GraphicalView (the library is not served): a View that draws a
 * pie chart of a CategorySeries with a DefaultRenderer: slices proportional to the values in the series
 * renderers' colours, each labelled with its category outside the pie, and a legend in the bottom margin when
 * the renderer shows one.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {
	private final CategorySeries mDataset;
	private final DefaultRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	/**
	 * achartengine's GraphicalView has a public constructor taking a Context and an AbstractChart;
	 * this stub's is package-private and takes the series and renderer directly, so only code in
	 * org.achartengine can build it.
	 */
	GraphicalView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		setClickable(renderer.isClickEnabled());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRenderer.isApplyBackgroundColor()) {
			canvas.drawColor(mRenderer.getBackgroundColor());
		}
		int[] margins = mRenderer.getMargins(); // top, left, bottom, right
		float textSize = mRenderer.getLabelsTextSize();
		float left = margins[1];
		float top = margins[0];
		float right = getWidth() - margins[3];
		float bottom = getHeight() - margins[2];
		int count = mDataset.getItemCount();
		double total = 0;
		for (int i = 0; i < count; i++) {
			total += mDataset.getValue(i);
		}

		// the labels go around the pie, so the radius leaves them room
		float cx = (left + right) / 2;
		float cy = (top + bottom) / 2;
		float radius = Math.min(right - left, bottom - top) / 2 - textSize * 1.5f;
		if (total > 0 && radius > 0) {
			mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			mPaint.setTextSize(textSize);
			float startAngle = 0;
			for (int i = 0; i < count; i++) {
				float sweep = (float) (mDataset.getValue(i) / total * 360);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
				canvas.drawArc(mOval, startAngle, sweep, true, mPaint);

				double middle = Math.toRadians(startAngle + sweep / 2);
				float cos = (float) Math.cos(middle);
				float sin = (float) Math.sin(middle);
				mPaint.setColor(mRenderer.getLabelsColor());
				canvas.drawLine(cx + cos * radius, cy + sin * radius, cx + cos * (radius + textSize),
						cy + sin * (radius + textSize), mPaint);
				mPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
				canvas.drawText(mDataset.getCategory(i), cx + cos * (radius + textSize * 1.2f),
						cy + sin * (radius + textSize * 1.2f) + textSize / 3, mPaint);
				startAngle += sweep;
			}
		}

		if (mRenderer.isShowLegend()) {
			mPaint.setTextSize(textSize);
			mPaint.setTextAlign(Paint.Align.LEFT);
			float x = left;
			float y = getHeight() - margins[2] / 2f;
			for (int i = 0; i < count; i++) {
				mPaint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
				canvas.drawRect(x, y - textSize * 0.8f, x + textSize * 0.8f, y, mPaint);
				x += textSize;
				mPaint.setColor(mRenderer.getLabelsColor());
				String category = mDataset.getCategory(i);
				canvas.drawText(category, x, y, mPaint);
				x += mPaint.measureText(category) + textSize;
			}
		}
	}
}
