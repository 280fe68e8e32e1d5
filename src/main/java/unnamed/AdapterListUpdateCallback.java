/*
 * Forwards each list-diff event to one RecyclerView adapter by calling the matching notifyItem
 * method with the same position, count, move positions or payload, so a computed diff can be
 * applied to the adapter's views. The adapter is supplied once in the constructor and held in a
 * public final field.
 */
package unnamed;

import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A ListUpdateCallback that dispatches update events to the given adapter.
 */
public final class AdapterListUpdateCallback implements ListUpdateCallback {
    public final RecyclerView.Adapter adapter;

    public AdapterListUpdateCallback(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInserted(int position, int count) {
        adapter.notifyItemRangeInserted(position, count);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRemoved(int position, int count) {
        adapter.notifyItemRangeRemoved(position, count);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMoved(int fromPosition, int toPosition) {
        // A move reports two single positions rather than a range, so it maps to notifyItemMoved
        // instead of a ranged call.
        adapter.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChanged(int position, int count, Object payload) {
        adapter.notifyItemRangeChanged(position, count, payload);
    }
}
