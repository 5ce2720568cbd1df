// Stand-in for the pull-to-refresh swipe-menu list library's OnMenuItemClickListener (not served by any registry).
package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces;

import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenu;

public interface OnMenuItemClickListener {
    /** position: the data row's adapter position (0-based, header not counted); index: the menu item's. */
    void onMenuItemClick(int position, SwipeMenu menu, int index);
}
