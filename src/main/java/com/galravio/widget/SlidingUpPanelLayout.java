package com.galravio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 上拉菜单布局：第一个子布局为主内容，第二个子布局为从底部滑出的菜单。
 * 收起时只露出拖动条（setDragView）的高度，展开时菜单完全显示，停靠时显示到停靠点；
 * 拖动条可上下拖动菜单，点击拖动条在收起与展开之间切换。
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public enum PanelState {
		EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
	}

	public interface PanelSlideListener {
		/** 菜单拖动中，slideOffset：0为收起，1为展开 */
		void onPanelSlide(View panel, float slideOffset);

		void onPanelExpanded(View panel);

		void onPanelCollapsed(View panel);

		void onPanelAnchored(View panel);

		void onPanelHidden(View panel);
	}

	private PanelState mPanelState = PanelState.COLLAPSED;
	/** 菜单位置：0为收起，1为展开 */
	private float mSlideOffset;
	/**
	 * The default of 1 makes ANCHORED the same position as EXPANDED.
	 */
	private float mAnchorPoint = 1f;
	/**
	 * Black at alpha 0x99 (153); the alpha is scaled by the slide offset in drawChild.
	 */
	private int mCoveredFadeColor = 0x99000000;
	private boolean mOverlayed;
	private View mDragView;
	private PanelSlideListener mPanelSlideListener;
	private final Paint mCoveredFadePaint = new Paint();
	private final int mTouchSlop;
	private float mDownY;
	private float mLastY;
	/** 按下的位置在拖动条上 */
	private boolean mIsDragViewTouched;
	private boolean mIsDragging;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mPanelSlideListener = listener;
	}

	public PanelState getPanelState() {
		return mPanelState;
	}

	/** 设置停靠点：菜单可滑动距离的比例，0到1 */
	public void setAnchorPoint(float anchorPoint) {
		mAnchorPoint = anchorPoint;
	}

	/** 菜单滑出时覆盖在主内容上的颜色 */
	public void setCoveredFadeColor(int color) {
		mCoveredFadeColor = color;
		invalidate();
	}

	public void setDragView(int dragViewResId) {
		// findViewById searches this layout's children, so call this after they are added. An id
		// that is not found leaves mDragView null: head height 0 and no drag area.
		mDragView = findViewById(dragViewResId);
		requestLayout();
	}

	/** true：菜单覆盖在主内容之上；false：主内容只占菜单收起后剩下的高度 */
	public void setOverlayed(boolean overlayed) {
		mOverlayed = overlayed;
		requestLayout();
	}

	/**
	 * Sets the offset for the state and lays out again. DRAGGING keeps the current offset, and
	 * HIDDEN places the panel below the bottom edge.
	 */
	public void setPanelState(PanelState state) {
		mPanelState = state;
		switch (state) {
		case EXPANDED:
			mSlideOffset = 1f;
			break;
		case ANCHORED:
			mSlideOffset = mAnchorPoint;
			break;
		case COLLAPSED:
		case HIDDEN:
			mSlideOffset = 0f;
			break;
		default:
			break;
		}
		requestLayout();
		invalidate();
		// The listener is told of the new state even when it equals the old one.
		if (mPanelSlideListener == null) {
			return;
		}
		View panel = getChildAt(1);
		switch (state) {
		case EXPANDED:
			mPanelSlideListener.onPanelExpanded(panel);
			break;
		case ANCHORED:
			mPanelSlideListener.onPanelAnchored(panel);
			break;
		case COLLAPSED:
			mPanelSlideListener.onPanelCollapsed(panel);
			break;
		case HIDDEN:
			mPanelSlideListener.onPanelHidden(panel);
			break;
		default:
			break;
		}
	}

	/** 收起时露出的高度 */
	private int getPanelHeadHeight() {
		return mDragView == null ? 0 : mDragView.getMeasuredHeight();
	}

	private int getCollapsedTop() {
		// e.g. height 1000 with an 80 px drag view puts the collapsed panel top at 920.
		return getMeasuredHeight() - getPanelHeadHeight();
	}

	private int getSlideRange() {
		// Collapsed top minus expanded top, e.g. 920 − (1000 − 600) = 520 for a 600 px panel. A
		// panel no taller than the drag view gives 0 or less, and dragging then does nothing.
		return getCollapsedTop() - (getMeasuredHeight() - getChildAt(1).getMeasuredHeight());
	}

	private int getPanelTop() {
		if (mPanelState == PanelState.HIDDEN) {
			return getMeasuredHeight();
		}
		// With the numbers above, offset 0.5 gives 920 − 260 = 660.
		return (int) (getCollapsedTop() - mSlideOffset * getSlideRange());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Exactly two children are expected: index 0 is the main content, index 1 the panel.
		View main = getChildAt(0);
		View panel = getChildAt(1);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		// The panel is measured against the full height, so a MATCH_PARENT panel can cover the
		// whole layout.
		panel.measure(getChildMeasureSpec(childWidthSpec, 0, panel.getLayoutParams().width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0,
						panel.getLayoutParams().height));
		// When not overlayed, the main content ends where the collapsed panel's head begins.
		int mainHeight = mOverlayed ? height : height - getPanelHeadHeight();
		main.measure(getChildMeasureSpec(childWidthSpec, 0, main.getLayoutParams().width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(mainHeight, MeasureSpec.EXACTLY), 0,
						main.getLayoutParams().height));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View main = getChildAt(0);
		View panel = getChildAt(1);
		main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
		int panelTop = getPanelTop();
		panel.layout(0, panelTop, panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		// The fade is drawn right after the main child, over the area above the panel. It appears
		// only once the panel has left the collapsed position.
		if (child == getChildAt(0) && mCoveredFadeColor != 0 && mSlideOffset > 0) {
			// e.g. alpha 0x99 (153) at offset 0.5 gives 76.
			int alpha = (int) ((mCoveredFadeColor >>> 24) * mSlideOffset);
			mCoveredFadePaint.setColor(alpha << 24 | (mCoveredFadeColor & 0xffffff));
			canvas.drawRect(0, 0, getWidth(), getChildAt(1).getTop(), mCoveredFadePaint);
		}
		return result;
	}

	/** (x, y)是否在拖动条上 */
	private boolean isDragViewUnder(float x, float y) {
		if (mDragView == null || mDragView.getVisibility() != View.VISIBLE) {
			return false;
		}
		int left = 0;
		int top = 0;
		View view = mDragView;
		// mDragView must be a descendant of this layout. Otherwise the walk reaches a parent that
		// is not this view and the cast or the next call fails.
		while (view != this) {
			left += view.getLeft() - view.getScrollX();
			top += view.getTop() - view.getScrollY();
			view = (View) view.getParent();
		}
		// The right and bottom edges are exclusive.
		return x >= left && x < left + mDragView.getWidth() && y >= top && y < top + mDragView.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mLastY = ev.getY();
			mIsDragging = false;
			mIsDragViewTouched = isDragViewUnder(ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Intercept only after the finger moves more than the touch slop from a press that
			// began on the drag view. Taps and small moves still reach the children.
			if (mIsDragViewTouched && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mIsDragging = true;
				mLastY = ev.getY();
			}
			break;
		}
		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mLastY = ev.getY();
			mIsDragging = false;
			mIsDragViewTouched = isDragViewUnder(ev.getX(), ev.getY());
			// DOWN is consumed only on the drag view. Otherwise the rest of the gesture is not
			// delivered here.
			return mIsDragViewTouched;
		case MotionEvent.ACTION_MOVE:
			if (!mIsDragging && mIsDragViewTouched && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mIsDragging = true;
			}
			if (mIsDragging) {
				// Moves by the change since the last event. Distance covered before the slop was
				// crossed is not applied.
				dragPanelBy(ev.getY() - mLastY);
			}
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				settlePanel();
			} else if (mIsDragViewTouched) {
				// A tap on the drag view toggles: COLLAPSED goes to EXPANDED, and any other state
				// goes to COLLAPSED.
				setPanelState(mPanelState == PanelState.COLLAPSED ? PanelState.EXPANDED : PanelState.COLLAPSED);
			}
			mIsDragging = false;
			mIsDragViewTouched = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				settlePanel();
			}
			mIsDragging = false;
			mIsDragViewTouched = false;
			break;
		}
		return true;
	}

	/** 菜单跟随手指移动dy */
	private void dragPanelBy(float dy) {
		int range = getSlideRange();
		if (range <= 0) {
			return;
		}
		// A finger moving down (positive dy) lowers the offset: with range 520, dy 52 takes 0.5 to
		// 0.4. The result is clamped to 0..1.
		float offset = mSlideOffset - dy / range;
		mSlideOffset = Math.max(0f, Math.min(1f, offset));
		mPanelState = PanelState.DRAGGING;
		View panel = getChildAt(1);
		// Moves the panel in place instead of requesting a full layout.
		panel.offsetTopAndBottom(getPanelTop() - panel.getTop());
		invalidate();
		if (mPanelSlideListener != null) {
			mPanelSlideListener.onPanelSlide(panel, mSlideOffset);
		}
	}

	/** 松手后停在最近的位置：收起、停靠点或展开 */
	private void settlePanel() {
		PanelState state = PanelState.COLLAPSED;
		float distance = mSlideOffset;
		// Nearest of 0, the anchor point and 1. For example, anchor 0.6 and offset 0.75 give
		// distances 0.75, 0.15 and 0.25 → ANCHORED.
		if (Math.abs(mSlideOffset - mAnchorPoint) < distance) {
			state = PanelState.ANCHORED;
			distance = Math.abs(mSlideOffset - mAnchorPoint);
		}
		// EXPANDED wins a tie, so with the default anchor of 1 a release never settles as
		// ANCHORED.
		if (1f - mSlideOffset <= distance) {
			state = PanelState.EXPANDED;
		}
		setPanelState(state);
	}
}
