package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * Touch and non-touch axes are kept apart, so clearing one type leaves the other set.
 */
public class NestedScrollTracker {
	public int touchAxes;
	public int nonTouchAxes;

	public NestedScrollTracker(ViewGroup vg) {
	}

	/**
	 * @return Объединенная маска осей - оси для touch и nonTouch.
	 */
	public int getCombinedAxes() {
		return touchAxes | nonTouchAxes;
	}

	/**
	 * Type 0 stores the axes as touch axes.
	 */
	public void onNestedScrollAccepted(View child, View dependency, int axes) {
        setAxes(child, dependency, axes, 0);
	}

	// type 1 — не сенсорная прокрутка, иначе сенсорная.
	public void setAxes(View child, View dependency, int axes, int type) {
		if (type == 1) {
			nonTouchAxes = axes;
		} else {
			touchAxes = axes;
		}
	}

	public void onStopNestedScroll(View target) {
		clearAxes(target, 0);
	}

	/**
	 * Сброс осей для указанного типа прокрутки.
	 */
	public void clearAxes(View target, int type) {
		if (type == 1) {
			nonTouchAxes = 0;
		} else {
			touchAxes = 0;
		}
	}
}
