/*
 * Turns touches into a row drag while edit mode is on and a listener is set; otherwise ListView
 * handles them. mDragFrom and mDragTo hold the gesture's start row and the last row reported, and
 * both are INVALID_POSITION between gestures. The listener decides through selectPosition whether
 * a row may be dragged, hears onPositionChanged for each new row reached, and gets
 * onItemsReordered(from, to) once when the gesture ends.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import epic.mychart.android.library.custominterfaces.ProviderListListener;

/**
 * A list of organizations whose rows can be dragged into another order while in edit mode: a press
 * on a row starts the drag (if the listener allows it), moving tells the listener each row it passes,
 * and lifting ends it.
 */
public class ReorderableOrganizationListView extends ListView {
    private boolean mEditMode;
    private ProviderListListener mListener;
    private int mDragFrom = AdapterView.INVALID_POSITION;
    private int mDragTo = AdapterView.INVALID_POSITION;

    public ReorderableOrganizationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    public void setOnDragListener(ProviderListListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEditMode || mListener == null) {
            return super.onTouchEvent(event);
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        // Footer rows cannot be dragged onto: with five rows and one footer, getCount is 6 and
        // lastRow is 4.
        int lastRow = getCount() - getFooterViewsCount() - 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (position != INVALID_POSITION && position <= lastRow && mListener.selectPosition(position)) {
                    mDragFrom = position;
                    mDragTo = position;
                    // Consuming the down event keeps the rest of the gesture here instead of
                    // letting the list scroll.
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (mDragFrom != INVALID_POSITION) {
                    // Only a change of row is reported, so moving within one row fires nothing.
                    if (position != INVALID_POSITION && position <= lastRow && position != mDragTo) {
                        mDragTo = position;
                        mListener.onPositionChanged(position);
                    }
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            // A cancelled gesture also reports the reorder, with the last row reached; a drag that
            // ends on its start row reports from equal to to.
            case MotionEvent.ACTION_CANCEL:
                if (mDragFrom != INVALID_POSITION) {
                    mListener.onItemsReordered(mDragFrom, mDragTo);
                    mDragFrom = INVALID_POSITION;
                    mDragTo = INVALID_POSITION;
                    return true;
                }
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }
}
