/*
 * Builds an achartengine pie chart view from parallel arrays of values, labels and colors.
 * setPieChart stores the context in the static mContext before building the renderer, because
 * buildCategoryRenderer reads its label text size from resources through that field.
 */
package com.galravio.widget;

import android.content.Context;
import android.graphics.Color;

import com.galravio.cloud_tsxcl.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChartView {
	private static Context mContext;

	/** 设置饼状图 **/
	public static GraphicalView setPieChart(Context context, double[] value,
			String[] legend, int[] colors) {
		mContext = context;
		// 制定数据集
		CategorySeries dataset = buildCategoryDataset(null, value, legend);
		// 创建渲染
		DefaultRenderer renderer = buildCategoryRenderer(colors);
		return ChartFactory.getPieChartView(context, dataset, renderer);
	}

	protected static CategorySeries buildCategoryDataset(String title,
			double[] values, String[] categories) {
		CategorySeries series = new CategorySeries(title);

		// The loop runs over categories, so values needs at least as many entries; slices keep
		// array order.
		for (int i = 0; i < categories.length; i++) {
			series.add(categories[i], values[i]);
		}
		return series;
	}

	protected static DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		// Reads mContext, so setPieChart must have set it first; the dimension is cast down to
		// whole pixels.
		int size = (int) mContext.getResources().getDimension(R.dimen.px_28);  
		  
		// 去掉底部分类标签 
		renderer.setShowLegend(false);
		renderer.setZoomEnabled(false);
		renderer.setLabelsTextSize(size);
		renderer.setLabelsColor(Color.parseColor("#696969"));
		renderer.setPanEnabled(false);
		renderer.setClickEnabled(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setApplyBackgroundColor(true);
		// Margins run top, left, bottom, right, leaving extra room at the bottom.
		renderer.setMargins(new int[] { 20, 20, 90, 20 });
		// One series renderer per color, in order, so the i-th color paints the i-th slice.
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
}
