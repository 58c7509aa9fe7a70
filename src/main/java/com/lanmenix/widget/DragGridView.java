/*
 * Lets the user reorder grid cells by hand. The constructor installs the grid as its own
 * long-click listener, which records the pressed cell and fades it. onTouchEvent then moves that
 * cell with the finger and, on release, resets the cell and reports the move to the adapter.
 * dragView and dragPosition are the state shared between the two callbacks, and a non-null
 * dragView means a drag is in progress.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanmenix.callback.DragSortListener;

/**
 * GridView whose items can be reordered: a long press picks an item, it follows the finger, and
 * dropping it on another item calls the adapter's moveItem(from, to) when the adapter is a
 * DragSortListener.
 */
public class DragGridView extends GridView implements AdapterView.OnItemLongClickListener {
    /**
     * The cell being dragged, or null when no drag is active; onTouchEvent moves and drops a cell
     * only while this is set.
     */
    private View dragView;
    /**
     * Adapter position of the dragged cell. It is not reset after a drop, and it is only read
     * while dragView is set.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * Finger position at the last ACTION_DOWN. Translations are measured from it, so the cell
     * moves by the same offset the finger has moved since the press.
     */
    private float downX, downY;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        dragView = view;
        dragPosition = position;
        view.setAlpha(0.6f);
        // Keep a surrounding ScrollView from taking the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragView != null) {
                    // A press at (100, 50) that has moved to (130, 80) shifts the cell 30 px right
                    // and 30 px down.
                    dragView.setTranslationX(ev.getX() - downX);
                    dragView.setTranslationY(ev.getY() - downY);
                    // Returning without calling GridView keeps the grid from scrolling while a
                    // cell is dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragView != null) {
                    // Put the picked item back first, so that it does not hide the item under the
                    // finger from pointToPosition.
                    dragView.setTranslationX(0);
                    dragView.setTranslationY(0);
                    dragView.setAlpha(1f);
                    dragView = null;
                    int toPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                    // Only a real release counts. A cancel, a drop outside any cell, a drop on the
                    // starting cell, or an adapter that is not a DragSortListener ends the drag
                    // without a move.
                    if (ev.getAction() == MotionEvent.ACTION_UP && toPosition != INVALID_POSITION
                            && toPosition != dragPosition && getAdapter() instanceof DragSortListener) {
                        ((DragSortListener) getAdapter()).moveItem(dragPosition, toPosition);
                    }
                }
                break;
        }
        // Events other than a drag move still reach GridView, and its press handling is what fires
        // onItemLongClick.
        return super.onTouchEvent(ev);
    }
}
