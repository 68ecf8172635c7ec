// Stand-in for the drag-sort list view (DragSortListView; no served package has it): a ListView
// in which an item dragged up or down is dropped on the row under the finger; the drop listener
// is told drop(from, to) and moves the item in its adapter.
package com.torletro.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * No floating copy of the dragged row follows the finger, unlike DragSortListView. The rows stay
 * where they are until the drop listener moves the item.
 */
public class DragSortListView extends ListView {
    private final int touchSlop;
    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;
    private float downY;
    private boolean dragging;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && dragFrom != INVALID_POSITION && Math.abs(ev.getY() - downY) > touchSlop) {
                    // From here the gesture is a drag: the list neither scrolls nor clicks.
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    int to = dropPosition(ev.getY());
                    if (dropListener != null && to != INVALID_POSITION) {
                        dropListener.drop(dragFrom, to);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** The row under y; above the first row or below the last, the first or last visible row. */
    private int dropPosition(float y) {
        int position = pointToPosition(getWidth() / 2, (int) y);
        if (position != INVALID_POSITION || getChildCount() == 0) {
            return position;
        }
        return y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
    }

    public interface DropListener {
        void drop(int from, int to);
    }
}
