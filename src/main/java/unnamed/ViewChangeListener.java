/*
 * Extends NestedScrollHandler with one callback taking a changed view, pivotY, bounds and heights.
 */
package unnamed;

import android.view.View;

public interface ViewChangeListener extends NestedScrollHandler{
    void onViewChanged(View viewChanged, int pivotY, final int left, final int top, final int right, final int bottom, final int[] heights);
}
