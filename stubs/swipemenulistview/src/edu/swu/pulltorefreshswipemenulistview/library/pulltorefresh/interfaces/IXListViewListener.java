// Stand-in for the pull-to-refresh swipe-menu list library's IXListViewListener (not served by any registry).
package edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.interfaces;

public interface IXListViewListener {
    void onRefresh();

    void onLoadMore();
}
