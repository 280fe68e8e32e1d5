package unnamed;

import android.view.View;

import androidx.core.view.NestedScrollingParent;

/**
 * Interface that registers an accepted nested scroll and handles scrolling
 * out to nested scroll parents.
 */
public interface NestedScrollHandler extends NestedScrollingParent {

    /**
     * Called when a child target view is attempting to start a nested scroll.
     *
     * @param child the child view containing the target
     * @param target the target view which initiated the gesture.
     * @param nestedScrollAxes scroll axes flags
     * @param type the type of input which cause this scroll event
     *
     * @return true if this nested scrolling target wishes to partake in the nested scrolling
     *         event to follow, false otherwise.
     */
    boolean onStartNestedScroll(View child, View target, int nestedScrollAxes, int type);

    /**
     * React to a successful nested scrolling gesture.
     *
     * @param child the child view containing the target
     * @param target the target view which initiated the gesture.
     * @param axes scroll axes flags
     * @param type the type of input which cause this scroll event
     */
    void onNestedScrollAccepted(View child, View target, int axes, int type);

    /**
     * React to the end of a nested scroll operation.
     *
     * @param target the view which stopped the nested scroll
     * @param type the type of input which cause this scroll event
     */
    void onStopNestedScroll(View target, int type);

    /**
     * React to a nested scroll before the target view consumes it.
     *
     * @param target the target view which initiated the gesture.
     * @param dx horizontal scroll distance in pixels
     * @param dy vertical scroll distance in pixels
     * @param consumed output: horizontal and vertical distance consumed by this handler
     * @param type the type of input which cause this scroll event
     */
    void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);

    /**
     * React to a nested scroll in progress.
     *
     * @param target the target view which initiated the gesture.
     * @param dxConsumed Horizontal scroll distance in pixels already consumed
     * @param dyConsumed Vertical scroll distance in pixels already consumed
     * @param dxUnconsumed Horizontal scroll distance in pixels not consumed
     * @param dyUnconsumed Vertical scroll distance in pixels not consumed
     * @param type the type of input which cause this scroll event
     */
    void onNestedScroll(View target, int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed, int type);

}
