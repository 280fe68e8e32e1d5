/*
 * Converts dp and sp sizes to whole pixels using the display metrics of the given context or
 * resources.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DisplayUtils {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPxFromRes(context.getResources(), dp);
    }

    public static int dpToPxFromRes(Resources res, int dp) {
        // Rounds to the nearest pixel. At density 1.5, 10 dp gives 15, and 3 dp gives 4.5, which
        // rounds to 5.
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    public static int spToPx(Resources res, int sp) {
        return spToPxExact(res, sp);
    }

    public static int spToPxExact(Resources res, double sp) {
        // The sp unit is scaled by the user's font size setting, so the result can differ from
        // dpToPx for the same number.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) sp, res.getDisplayMetrics()));
    }
}
