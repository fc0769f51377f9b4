/*
 * Horizontally scrolling adapter view that keeps only the children overlapping its visible width.
 * A GestureDetector receives touch events; drags add to scrollX, flings start a Scroller, and both
 * request a layout. Each onLayout clamps scrollX to 0..maxX, takes dx as the change since the
 * previous layout, queues children pushed off either edge for reuse, fills new views from the
 * adapter at both ends, and places the children from displayOffset. firstPosition is the adapter
 * index just left of the first child and lastPosition the index just right of the last, so child i
 * shows item firstPosition + 1 + i.
 */
package si.dormetro.mirrors.objects;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> {

	public boolean enabled = true;

	/**
	 * Starts at -1 because no item lies left of the first child; fillLeft stops once it drops
	 * below zero.
	 */
	private int firstPosition = -1;
	private int lastPosition = 0;

	protected int scrollX;
	protected int layoutX;

	protected Scroller scroller;
	
	private GestureDetector gestureDetector;
	private AdapterView.OnItemSelectedListener itemSelectedListener;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	
	protected ListAdapter adapter;
	/**
	 * Stays at its maximum until fillRight measures the last adapter item, so scrolling right has
	 * no bound before then.
	 */
	private int maxX = Integer.MAX_VALUE;
	/**
	 * Left coordinate of the first child; it grows when children leave on the left and shrinks
	 * when views are added there.
	 */
	private int displayOffset = 0;

	/**
	 * Removed views wait here and are handed to adapter.getView as convertView; an empty queue
	 * hands over null.
	 */
	private Queue<View> recycler = new LinkedList<View>();
	
	private boolean dataChanged = false;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		reset();
	}

	private synchronized void reset() {
		firstPosition = -1;
		lastPosition = 0;
		displayOffset = 0;
		layoutX = 0;
		scrollX = 0;
		maxX = Integer.MAX_VALUE;
		
		scroller = new Scroller(getContext());
		gestureDetector = new GestureDetector(getContext(), gestureListener);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public View getSelectedView() {
		//TODO: implement
		return null;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if(this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		this.adapter.registerDataSetObserver(dataSetObserver);
		
		clearAndRelayout();
	}

	//TODO: stub
	@Override
	public void setSelection(int position) {
	}

	private void attachChild(View child, int viewPos) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if(params == null) {
			// Children without params fill the parent, and AT_MOST measuring bounds each child to
			// this view's size.
			params = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}
		
		addViewInLayout(child, viewPos, params, true);
		child.measure(
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if(this.adapter == null) {
			return;
		}
		
		// The old layoutX becomes the new scrollX, so the rebuilt list reopens at the same offset,
		// unlike clearAndRelayout, which starts from zero.
		if(dataChanged){
			int oldCurrentX = layoutX;
			reset();
			removeAllViewsInLayout();
			scrollX = oldCurrentX;
			dataChanged = false;
		}
		
		if(scroller.computeScrollOffset()){
			scrollX = scroller.getCurrX();
		}
		
		// Hard limit scrolling
		if(scrollX <= 0){
			scrollX = 0;
			scroller.forceFinished(true);
		}
		
		if(scrollX >= maxX){
			scrollX = maxX;
			scroller.forceFinished(true);
		}
		
		// dx is how far the content moves in this pass, e.g. layoutX 100 and scrollX 130 give dx
		// -30, shifting the children 30 pixels left.
		int dx = layoutX - scrollX;
		
		// Removal runs first so recycled views are available to the fills, and positioning then
		// applies dx once.
		removeOffscreen(dx);
		fillFromOffset(dx);
		positionChildren(dx);
		
		
		layoutX = scrollX;
		// While a fling runs, each layout posts another one, so the Scroller keeps advancing until
		// it finishes or hits a bound.
		if(!scroller.isFinished()){
			//Post a request for relayout.
			post(new Runnable() {
				
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private void fillFromOffset(int dx) {
		View child = getChildAt(getChildCount() - 1);
		int edge = child != null ? child.getRight() : 0;

		fillRight(edge, dx);

		child = getChildAt(0);
		edge = child != null ? child.getLeft() : 0;

		fillLeft(edge, dx);
	}

	private void fillRight(int rightEdge, int dx) {
		// Edges are tested after the pending shift dx, so views are added while the shifted right
		// edge still lies inside the width.
		while (rightEdge + dx < getWidth() && lastPosition < adapter.getCount()) {
			View child = adapter.getView(lastPosition, recycler.poll(), this);
			attachChild(child, -1);
			rightEdge += child.getMeasuredWidth();

			if (lastPosition == adapter.getCount() - 1) {
				// maxX becomes the scroll position at which the last item's right edge meets the
				// view's right side, e.g. layoutX 0, right edge 900 and width 480 give 420;
				// content narrower than the view clamps it to 0.
				maxX = (layoutX + rightEdge - getWidth());
			}
			
			if(maxX < 0){
				maxX = 0;
			}
			
			lastPosition++;
		}
	}

	private void fillLeft(int leftEdge, int dx) {
		while (leftEdge + dx > 0 && firstPosition >= 0) {
			View child = adapter.getView(firstPosition, recycler.poll(), this);
			attachChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			firstPosition--;
			// The new first view extends left from the current edge, so displayOffset moves left
			// by its width to keep the existing children in place.
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeOffscreen(int dx) {
		View child = getChildAt(0);
		// A child whose shifted right edge is at or left of 0 is fully hidden; its width is added
		// to displayOffset because the next child now starts the row.
		while (child != null && child.getRight() + dx <= 0) {
			displayOffset += child.getMeasuredWidth();
			recycler.offer(child);
			removeViewInLayout(child);
			child = getChildAt(0);
			
			firstPosition++;
		}

		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			recycler.offer(child);
			removeViewInLayout(child);
			child = getChildAt(getChildCount() - 1);
			
			lastPosition--;
		}
	}

	private void positionChildren(int dx) {
		int childCount = getChildCount();
		if (childCount > 0){
			// displayOffset already reflects the views added or removed in this pass, so dx is
			// added exactly once here.
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return stopFling(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The horizontal velocity is halved before the fling starts.
			return doFling(e1, e2, velocityX / 2f, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			synchronized(HorizontalListView.this){
				// distanceX is positive for a leftward drag, which raises scrollX and moves the
				// content left.
				scrollX += (int) distanceX;
			}
			requestLayout();

			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (isViewTouched(e, child)) {
					if (itemClickListener != null) {
						// Child i maps to adapter position firstPosition + 1 + i, since
						// firstPosition is the index left of the first child.
						itemClickListener.onItemClick(HorizontalListView.this, child, firstPosition +1 + i, adapter.getItemId(firstPosition +1 + i));
					}

					if (itemSelectedListener != null) {
						itemSelectedListener.onItemSelected(HorizontalListView.this, child, firstPosition +1 + i, adapter.getItemId(firstPosition +1 + i));
					}
					break;
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (isViewTouched(e, child)) {
					if (itemLongClickListener != null) {
						itemLongClickListener.onItemLongClick(HorizontalListView.this, child, firstPosition +1 + i, adapter.getItemId(firstPosition +1 + i));
					}
					break;
				}
			}
		}

		// Both the touch and the child's bounds are in raw screen coordinates, so no offsets
		// between views need converting.
		private boolean isViewTouched(MotionEvent e, View child) {
			Rect viewRect = new Rect();
			int[] childPosition = new int[2];
			child.getLocationOnScreen(childPosition);
			int left = childPosition[0];
			int right = left + child.getWidth();
			int top = childPosition[1];
			int bottom = top + child.getHeight();
			viewRect.set(left, top, right, bottom);
			return viewRect.contains((int) e.getRawX(), (int) e.getRawY());
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector sees every event even when a child consumed it, so a drag that
		// starts on a child still scrolls the list.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}

	protected boolean doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		synchronized(this){
			// Velocity is negated because a leftward fling must raise scrollX; the fling is
			// bounded to 0..maxX.
			scroller.fling(scrollX, 0, (int)-velocityX, 0, 0, maxX, 0, 0);
		}
		requestLayout();

		return true;
	}

	protected boolean stopFling(MotionEvent e) {
		// Every touch down stops a running fling at once.
		scroller.forceFinished(true);
		return true;
	}

	private DataSetObserver dataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			synchronized(HorizontalListView.this){
				// Only marks the change; children are rebuilt in the next onLayout.
				dataChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidation drops all children and scroll state immediately, unlike onChanged.
			clearAndRelayout();
			invalidate();
			requestLayout();
		}

	};
	
	private synchronized void clearAndRelayout(){
		// reset also creates a new Scroller, so any fling in progress is lost.
		reset();
		removeAllViewsInLayout();
		requestLayout();		
	}
}
