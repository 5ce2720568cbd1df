// Stand-in for the pull-to-refresh swipe-menu list library's PullToRefreshSwipeMenuListView (not served by any registry).
// A ListView with ONE header row ("pull to refresh"); the set adapter is wrapped so each data row is
// [row view | its menu items, hidden]. A left swipe on a row shows its menu, a menu item click reports the
// row's adapter position (header not counted) and closes the menu, pulling down at the top calls onRefresh
// (once until stopRefresh) and scrolling down to the last row calls onLoadMore (once until stopLoadMore).
// Touches are read in dispatchTouchEvent, so MotionEvents sent to this view drive it.
package edu.swu.pulltorefreshswipemenulistview.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.interfaces.IXListViewListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenu;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenuItem;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnMenuItemClickListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.SwipeMenuCreator;

/**
 * Unlike the library's list, whose header and rows move with the finger and act on release, this
 * stub draws no motion: the header keeps one size, a left swipe past the touch slop shows the
 * whole menu at once, and a pull down past it calls onRefresh while the finger is still down.
 */
public class PullToRefreshSwipeMenuListView extends ListView {
    private final int touchSlop;
    private boolean pullRefreshEnable, pullLoadEnable, refreshing, loading, gestureTaken;
    private IXListViewListener listener;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private float downX, downY;
    private int downPosition = -1, openPosition = -1;
    private int lastFirst = -1, lastTotal = -1;

    public PullToRefreshSwipeMenuListView(Context context) {
        this(context, null);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TextView header = new TextView(context);
        header.setText("下拉刷新");
        header.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        header.setPadding(0, padding, 0, padding);
        addHeaderView(header, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void stopRefresh() {
        // Only clears the flag here; the library also springs back its header, which this stub
        // never moves.
        refreshing = false;
    }

    public void stopLoadMore() {
        loading = false;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                gestureTaken = false;
                downPosition = pointToPosition((int) downX, (int) downY) - getHeaderViewsCount();
                if (openPosition != -1 && downPosition != openPosition) {
                    openPosition = -1;
                    syncMenus();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (!gestureTaken && menuCreator != null && downPosition >= 0 && downPosition < getCount() - getHeaderViewsCount()
                        && -dx > touchSlop && -dx > Math.abs(dy)) {
                    takeGesture(ev);
                    openPosition = downPosition;
                    syncMenus();
                } else if (!gestureTaken && pullRefreshEnable && !refreshing && listener != null
                        && getFirstVisiblePosition() == 0 && dy > touchSlop && dy > Math.abs(dx)) {
                    // the rest of the pull is this view's: the list may be emptied by onRefresh before it is told
                    takeGesture(ev);
                    refreshing = true;
                    listener.onRefresh();
                }
                break;
        }
        if (gestureTaken) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                gestureTaken = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void takeGesture(MotionEvent ev) {
        gestureTaken = true;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    // AbsListView calls this after every scroll and layout, as it tells its OnScrollListener.
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int first = getFirstVisiblePosition(), total = getCount();
        boolean moved = first != lastFirst || total != lastTotal;
        lastFirst = first;
        lastTotal = total;
        // The library loads more from a footer, when it is pulled up past it or clicked; this stub
        // has no footer and calls onLoadMore once the last row is on screen while the header row
        // is scrolled off.
        if (moved && pullLoadEnable && !loading && listener != null && first > 0
                && getLastVisiblePosition() == total - 1) {
            loading = true;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadMore();
                }
            });
        }
    }

    private void syncMenus() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof MenuRow) {
                MenuRow row = (MenuRow) getChildAt(i);
                row.menuView.setVisibility(row.position == openPosition ? VISIBLE : GONE);
            }
        }
    }

    private void buildMenu(final MenuRow row) {
        row.menu = new SwipeMenu();
        menuCreator.create(row.menu);
        List<SwipeMenuItem> items = row.menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setBackground(item.getBackground());
            if (item.getIcon() != 0) {
                view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
            }
            view.setText(item.getTitle());
            view.setContentDescription("menu_item_" + i);
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPosition = -1;
                    row.menuView.setVisibility(GONE);
                    if (menuItemClickListener != null) {
                        menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
                    }
                }
            });
            row.menuView.addView(view, new LinearLayout.LayoutParams(
                    item.getWidth() > 0 ? item.getWidth() : LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private static class MenuRow extends LinearLayout {
        final LinearLayout menuView;
        SwipeMenu menu;
        int position;

        MenuRow(Context context) {
            super(context);
            menuView = new LinearLayout(context);
            menuView.setVisibility(GONE);
            addView(menuView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    openPosition = -1;
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = (MenuRow) convertView;
            View old = row == null ? null : row.getChildAt(0);
            View view = adapter.getView(position, old, parent);
            if (row == null) {
                row = new MenuRow(getContext());
            }
            if (view != old) {
                if (old != null) {
                    row.removeViewAt(0);
                }
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                row.addView(view, 0, new LinearLayout.LayoutParams(0,
                        lp == null ? LinearLayout.LayoutParams.WRAP_CONTENT : lp.height, 1));
            }
            if (row.menu == null && menuCreator != null) {
                buildMenu(row);
            }
            row.position = position;
            row.menuView.setVisibility(position == openPosition ? VISIBLE : GONE);
            return row;
        }
    }
}
