package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public class PopupFactory {

    /** A popup menu from menuRes at the anchor, or null when it can't be made. */
    public static PopupMenu create(Activity activity, View anchor, PopupMenu.OnMenuItemClickListener listener,
                                   int menuRes, boolean showIcons) {
        // A finishing activity can't host a popup; callers must handle null.
        if ((activity == null) || (anchor == null) || activity.isFinishing()) return null;
        try {
            PopupMenu menu = new PopupMenu(activity, anchor);
            menu.inflate(menuRes);
            menu.setForceShowIcon(showIcons);
            menu.setOnMenuItemClickListener(listener);
            return menu;
        } catch (Throwable th) {
            return null;
        }
    }
}
