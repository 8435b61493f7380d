/*
 * Lets the user drag a row by its handle to reorder a RecyclerView; it is registered both as an
 * item decoration and as an item touch listener. A DOWN on the handle starts a drag: it records
 * the row's position, snapshots the row into a bitmap and dims the row. Later MOVE events slide
 * the snapshot vertically, scrolling the list near its edges, and onDrawOver paints the snapshot
 * over the list. On UP, the row whose centre is nearest the snapshot's centre becomes the target.
 * The drag state is cleared before onItemMovedListener hears about the move. scrollListener must
 * also be added to the list so the snapshot repaints while it scrolls.
 */
package jn.app.mp3allinone.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user reorder a list by dragging a row by its handle (the child view with id
 * handleViewId). Added to the RecyclerView both as a decoration, which draws the row under the
 * finger, and as a touch listener; scrollListener keeps the drawing in place while the list
 * scrolls. On release over another row it reports the move to onItemMovedListener, which moves
 * the item in the adapter's list.
 */
public class ReorderTouchCallback extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMoveListener {
        /**
         * Both arguments are adapter positions. The call is made only when they differ, after the
         * drag state has been cleared.
         */
        void onItemMoved(int fromPosition, int toPosition);
    }

    public int handleViewId = View.NO_ID;
    public OnItemMoveListener onItemMovedListener;
    /**
     * Invalidates the list after each scroll step during a drag, so onDrawOver repaints the
     * snapshot over the moved rows.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dragging) {
                recyclerView.invalidate();
            }
        }
    };

    /**
     * An alpha of 200 out of 255 lets the rows underneath show faintly through the dragged
     * snapshot.
     */
    private final Paint floatPaint = new Paint();
    private boolean dragging;
    private int fromPosition = RecyclerView.NO_POSITION;
    private View draggedView;
    private Bitmap floatingBitmap;
    private final Rect floatingBounds = new Rect();
    /**
     * Distance from the row's top to the finger on DOWN, so the snapshot keeps the same grip point
     * as it follows the finger.
     */
    private int fingerOffsetY;

    public ReorderTouchCallback() {
        floatPaint.setAlpha(200);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (dragging) {
            // Once a drag has started, every later event is claimed, so onTouchEvent receives the
            // rest of the gesture.
            return true;
        }
        if (e.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        if (row == null) {
            return false;
        }
        View handle = row.findViewById(handleViewId);
        // The event point is shifted into row coordinates before isUnder compares it with the
        // handle's accumulated offsets.
        if (handle == null || !isUnder(handle, row, e.getX() - row.getLeft(), e.getY() - row.getTop())) {
            return false;
        }
        int position = rv.getChildAdapterPosition(row);
        // A row with no adapter position cannot be reported as a move source, so no drag starts.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        fromPosition = position;
        draggedView = row;
        floatingBounds.set(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        fingerOffsetY = (int) e.getY() - row.getTop();
        // Bitmap.createBitmap rejects zero sizes, so an unmeasured row is dragged without a
        // snapshot and nothing floats.
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            floatingBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(floatingBitmap));
        }
        // The original row stays in place, dimmed, to mark where the drag came from.
        row.setAlpha(0.3f);
        dragging = true;
        rv.invalidate();
        return true;
    }

    /** True when the point (in the row's coordinates) lies on the handle, a descendant of row. */
    private static boolean isUnder(View handle, View row, float x, float y) {
        // Adds up the offsets of the handle and each parent below the row. A handle at left 10
        // inside a container at left 200 spans from x = 210 in row coordinates.
        int left = 0;
        int top = 0;
        View v = handle;
        while (v != row && v != null) {
            left += v.getLeft();
            top += v.getTop();
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!dragging) {
            return;
        }
        int y = (int) e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Only the vertical position follows the finger; the left edge stays where the row
                // was.
                floatingBounds.offsetTo(floatingBounds.left, y - fingerOffsetY);
                // Near the top or bottom edge the list scrolls along.
                int edge = floatingBounds.height() / 2;
                if (y < edge) {
                    rv.scrollBy(0, -edge / 4);
                } else if (y > rv.getHeight() - edge) {
                    rv.scrollBy(0, edge / 4);
                }
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                floatingBounds.offsetTo(floatingBounds.left, y - fingerOffsetY);
                // The target is found before endDrag, and fromPosition is copied, because endDrag
                // resets it to NO_POSITION.
                int toPosition = targetPosition(rv);
                int from = fromPosition;
                endDrag(rv);
                if (toPosition != RecyclerView.NO_POSITION && toPosition != from && onItemMovedListener != null) {
                    onItemMovedListener.onItemMoved(from, toPosition);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(rv);
                break;
            default:
                break;
        }
    }

    /** The adapter position of the row nearest to the centre of the dragged row. */
    private int targetPosition(RecyclerView rv) {
        // The dragged row itself is among the candidates, so a drop near its origin returns the
        // same position and no move is reported.
        int centerY = floatingBounds.centerY();
        int target = RecyclerView.NO_POSITION;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(child);
            int distance = Math.abs((child.getTop() + child.getBottom()) / 2 - centerY);
            if (position != RecyclerView.NO_POSITION && distance < best) {
                best = distance;
                target = position;
            }
        }
        return target;
    }

    private void endDrag(RecyclerView rv) {
        if (draggedView != null) {
            draggedView.setAlpha(1f);
        }
        draggedView = null;
        // Dropping the snapshot and redrawing clears the floating row from the list.
        floatingBitmap = null;
        dragging = false;
        fromPosition = RecyclerView.NO_POSITION;
        rv.invalidate();
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (dragging && floatingBitmap != null) {
            // onDrawOver runs after the children are drawn, so the snapshot appears above every
            // row.
            canvas.drawBitmap(floatingBitmap, floatingBounds.left, floatingBounds.top, floatPaint);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
