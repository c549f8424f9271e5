/*
 * Lets the user reorder a DragSongAdapter's rows by long-press dragging up or down, with swiping
 * turned off. Each move is passed to the adapter as a pair of adapter positions. The visible
 * number labels of the two swapped rows are updated at once.
 */
package com.android.mp3cutter.callbacks;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import com.android.mp3cutter.R;
import com.android.mp3cutter.adapter.DragSongAdapter;

public class ItemMoveCallback extends ItemTouchHelper.Callback {
    private DragSongAdapter moveListener;

    public ItemMoveCallback(DragSongAdapter listener) {
        moveListener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, final RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int sourcePosition = source.getAdapterPosition();
        int targetPosition = target.getAdapterPosition();
        moveListener.moveItem(sourcePosition, targetPosition);
        // Returning true tells ItemTouchHelper the move happened, which is what makes it call
        // onMoved.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

        // Relabels the two rows with 1-based numbers: moving the row at 1 onto 2 shows "3" on the
        // dragged row and "2" on the target. Both item layouts need a tvNumber view.
        TextView tvNumber1 = (TextView) viewHolder.itemView.findViewById(R.id.tvNumber);
        tvNumber1.setText(String.valueOf(toPos+1));
        TextView tvNumber2 = (TextView) target.itemView.findViewById(R.id.tvNumber);
        tvNumber2.setText(String.valueOf(fromPos+1));
    }

}
