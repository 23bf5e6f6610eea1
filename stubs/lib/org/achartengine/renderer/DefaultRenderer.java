/*
 * Stand-in for achartengine's org.achartengine.renderer.DefaultRenderer (the library is not served): the
 * settings GraphicalView draws a pie chart with. Margins are {top, left, bottom, right} in pixels.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean mShowLegend = true;
	private float mLabelsTextSize = 10;
	private int mLabelsColor = Color.LTGRAY;
	private int mBackgroundColor = Color.BLACK;
	private boolean mApplyBackgroundColor;
	private boolean mZoomEnabled = true;
	private boolean mPanEnabled = true;
	private boolean mClickEnabled;
	private int[] mMargins = new int[] { 20, 30, 10, 20 };

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public boolean isShowLegend() {
		return mShowLegend;
	}

	public void setShowLegend(boolean showLegend) {
		mShowLegend = showLegend;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	/** The pie stand-in has no zoom gestures: the setting is only kept. */
	public void setZoomEnabled(boolean enabled) {
		mZoomEnabled = enabled;
	}

	/** The pie stand-in has no pan gestures: the setting is only kept. */
	public void setPanEnabled(boolean enabled) {
		mPanEnabled = enabled;
	}

	public boolean isClickEnabled() {
		return mClickEnabled;
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}
}
