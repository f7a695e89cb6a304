package unnamed;

import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/** The items of a menu as a list, in menu order. */
public final class MenuItems {

    private MenuItems() {
    }

    public static List<MenuItem> toList(Menu menu) {
        List<MenuItem> items = new ArrayList<MenuItem>(menu.size());
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }
}
