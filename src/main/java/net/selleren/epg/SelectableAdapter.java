package net.selleren.epg;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter that remembers which positions are selected.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    public void setSelectedItems(int position) {
        selectedItems.put(position, true);
    }

    public void removeSelectedItems(int position) {
        selectedItems.delete(position);
    }

    /**
     * Selects an unselected position and unselects a selected one, then redraws that row.
     */
    public void toggleSelection(int position) {
        if (isSelected(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selectedItems.clear();
    }
}
