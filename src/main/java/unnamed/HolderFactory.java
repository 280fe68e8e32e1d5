package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface HolderFactory
{
	public RecyclerView.ViewHolder createHolder(ViewGroup parent);
}
