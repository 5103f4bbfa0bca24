package com.obsatec.android.adapters;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * One adapter for every list: each row is a {@link DataHolder}, and its view type is the hash code
 * of the holder's class. Each holder class registers a {@link ViewHolderCreator} under that key in
 * {@link #CREATORS} (in its companion's init, which runs when the class is loaded).
 */
public class RecyclerViewAdapter2 extends RecyclerView.Adapter<RecyclerViewAdapter2.ViewHolder> {

    /** Creators of view holders, keyed by the data holder class's hashCode. */
    public static final SparseArray<ViewHolderCreator> CREATORS = new SparseArray<>();

    /** The data of one row. */
    public abstract static class DataHolder {
    }

    /** The view of one row; bind shows a DataHolder in it. */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void bind(DataHolder dataHolder);
    }

    /** Makes the view holder of one holder class, its view inflated into parent. */
    public interface ViewHolderCreator {
        ViewHolder create(ViewGroup parent);
    }

    private ArrayList<DataHolder> data = new ArrayList<>();

    /**
     * A copy of the rows; callers may change it and hand it back through setData.
     */
    public ArrayList<DataHolder> getData() {
        return new ArrayList<>(data);
    }

    /** Replaces every row and redraws the whole list. */
    public void setData(List<? extends DataHolder> list) {
        data = list != null ? new ArrayList<DataHolder>(list) : new ArrayList<DataHolder>();
        notifyDataSetChanged();
    }

    /**
     * Replaces the rows and redraws only those from position {@code from} on; the rows before it
     * are kept as they are (a header, for example). {@code oldSize} is the row count before the
     * change: rows up to it are rebound, rows beyond are inserted or removed.
     */
    public void setData(final RecyclerView recyclerView, final int oldSize, final int from, final List<? extends DataHolder> list) {
        // Notifying while the list lays itself out is refused by RecyclerView, so it waits a pass.
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    setData(recyclerView, oldSize, from, list);
                }
            });
            return;
        }
        data = list != null ? new ArrayList<DataHolder>(list) : new ArrayList<DataHolder>();
        int newSize = data.size();
        int start = Math.max(0, from);
        int common = Math.min(oldSize, newSize);
        if (common > start) {
            notifyItemRangeChanged(start, common - start);
        }
        if (newSize > oldSize) {
            notifyItemRangeInserted(Math.max(oldSize, 0), newSize - Math.max(oldSize, 0));
        } else if (oldSize > newSize) {
            notifyItemRangeRemoved(newSize, oldSize - newSize);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getClass().hashCode();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolderCreator creator = CREATORS.get(viewType);
        if (creator == null) {
            throw new IllegalStateException("No ViewHolderCreator registered for view type " + viewType);
        }
        return creator.create(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
