package unnamed;

import android.view.ViewGroup;

public interface HolderFactory
{
	public ItemHolder createHolder(ViewGroup parent);
}
