/*
 * Callback contract for item clicks, long clicks and scroll-position reports from a ListView.
 */
package unnamed;

import android.view.View;
import android.widget.ListView;

public interface ListItemCallback {

    void onItemClick(View v);

    void onItemLongClick(View v);

    void onScroll(int firstVisibleItem, int visibleItemCount, ListView listView);
}
