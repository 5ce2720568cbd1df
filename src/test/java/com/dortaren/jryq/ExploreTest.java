/*
 * Drives the Explore (Find) tab and the screens it opens under Robolectric, checking what the app
 * shows against what StubServer holds. Each test reaches the tab through find(), which launches
 * MainActivity, taps the Find tab and waits until both grids hold a first page of ten. bottom(),
 * last() and pull() then imitate the scroll and touch gestures that ask for further pages or a
 * reload. StubServer.override swaps in refused, empty or non-JSON answers per service, with null
 * meaning the usual answer, and AppTestBase resets it after each test.
 */
package com.dortaren.jryq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaren.jryq.activity.HotVideoActivity;
import com.dortaren.jryq.activity.LoginActivity;
import com.dortaren.jryq.activity.LookUpActivity;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.activity.SearchActivity;
import com.dortaren.jryq.activity.VideoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class ExploreTest extends AppTestBase {

    /** The Find tab shows both uploader grids' first page; a cell opens its uploader. */
    @Test
    public void exploreShowsGridsAndOpensUploader() {
        MainActivity main = find();
        GridView up = main.findViewById(R.id.gridView_up);
        // texts() lists the visible non-empty texts in tree order, so this checks the seventh
        // shown text of the grid against StubServer's first page of uploaders.
        assertEquals("厨房小王", texts(up).get(6));
        // Position 2 is the third cell; its uploader has uid 3 in StubServer's data, which is
        // checked on the LookUpActivity that next() opens from the recorded intent.
        up.performItemClick(up.getChildAt(2), 2, 2);
        assertEquals("3", next(main, LookUpActivity.class).getIntent().getStringExtra("uid"));
    }

    /** Only the selected tab's grid loads its next page at the bottom; an empty page toasts. */
    @Test
    public void gridsSwitchByTabAndPageAtTheBottom() {
        MainActivity main = find();
        GridView up = main.findViewById(R.id.gridView_up);
        GridView star = main.findViewById(R.id.gridView_nethot);
        // The first bottom asks for page 2 of the uploaders tab only: 10 cells plus a page of 3
        // give 13.
        bottom(main);
        await("uploaders page 2", () -> up.getAdapter().getCount() == 13);
        bottom(main);
        // Page 3 comes back empty, which shows only as the empty-page toast, so the wait is on the
        // toast text.
        await("empty page 3", () -> "没有更多数据了".equals(toast()));
        // The hidden stars grid was never asked past page 1.
        assertEquals(10, star.getAdapter().getCount());
        main.findViewById(R.id.find_right).performClick();
        assertEquals(View.GONE, up.getVisibility());
        assertEquals(View.VISIBLE, star.getVisibility());
        bottom(main);
        await("stars page 2", () -> star.getAdapter().getCount() == 13);
        // The uploaders grid keeps its 13 cells, so switching tabs reloads neither grid.
        assertEquals(13, up.getAdapter().getCount());
        main.findViewById(R.id.find_left).performClick();
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals(View.GONE, star.getVisibility());
    }

    /** The tab bar moves into the pinned bar once scrolled 115dp and back when scrolled up. */
    @Test
    public void tabBarPinsPast115dp() {
        MainActivity main = find();
        View bar = main.findViewById(R.id.layout_choice);
        View scroll = main.findViewById(R.id.myScrollView);
        // The threshold in pixels: at density 1.0 it is 115, so scrolling to 114 must leave the
        // bar in choice_pa and 115 must move it into search01.
        int top = Math.round(115 * main.getResources().getDisplayMetrics().density);
        scroll.scrollTo(0, top - 1);
        assertEquals(main.findViewById(R.id.choice_pa), bar.getParent());
        scroll.scrollTo(0, top);
        assertEquals(main.findViewById(R.id.search01), bar.getParent());
        // Lets the move lay out before the scroll back, which must return the bar to its first
        // parent.
        settle();
        scroll.scrollTo(0, 0);
        assertEquals(main.findViewById(R.id.choice_pa), bar.getParent());
    }

    /** Follow from a cell: logged out the login dialog offers QQ / WeChat; logged in it flips. */
    @Test
    public void followFromCellNeedsLogin() throws Exception {
        MainActivity main = find();
        GridView up = main.findViewById(R.id.gridView_up);
        // Logged out, cell 1's follow button first shows a confirm dialog; btn_ensure on it leads
        // to the login choice dialog.
        up.getChildAt(1).findViewById(R.id.btn_subscription).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btn_ensure).performClick();
        Dialog how = ShadowDialog.getLatestDialog();
        assertTrue(texts(how.getWindow().getDecorView()).containsAll(Arrays.asList("QQ登录", "微信登录")));
        how.findViewById(R.id.rel_qq_login).performClick();
        // Only the intent is checked; LoginActivity is not opened, and the login is done at the
        // server instead.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("qq", login.getStringExtra("openFrom"));

        // A fresh openId per run gives a new user with no follows, and login() stores the uid
        // where the app reads it, so the same button now follows directly.
        String uid = login("t-" + System.nanoTime(), "explorer");
        TextView button = up.getChildAt(1).findViewById(R.id.btn_subscription);
        button.performClick();
        await("followed", () -> "取消关注".equals(button.getText().toString()));
        // Cell 1's uploader has uid 2 in StubServer's data and must head the server's follow list.
        assertEquals("2", follows(uid).getJSONObject(0).getString("uid"));
        button.performClick();
        await("unfollowed", () -> "关注".equals(button.getText().toString()));
        // Unfollowing must empty the server's list, not just change the label.
        assertEquals(0, follows(uid).length());
    }

    /** A follow the server refuses, or an unfollow answered without JSON, closes the dialog and keeps the button. */
    @Test
    public void refusedFollowClosesTheDialog() throws Exception {
        login("t-" + System.nanoTime(), "explorer");
        MainActivity main = find();
        TextView button = ((GridView) main.findViewById(R.id.gridView_up)).getChildAt(1).findViewById(R.id.btn_subscription);
        // Only Uper.addFollow gets REFUSED (data false); null for every other service keeps its
        // usual answer, so nothing else is affected.
        StubServer.override = service -> "Uper.addFollow".equals(service) ? REFUSED : null;
        button.performClick();
        // The dialog the click opened must close even though the follow failed, and the label must
        // stay unchanged.
        await("the dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("关注", button.getText().toString());
        StubServer.override = null;
        button.performClick();
        await("followed", () -> "取消关注".equals(button.getText().toString()));
        // A non-JSON body for Uper.delFollow must also close the dialog and leave the user
        // following.
        StubServer.override = service -> "Uper.delFollow".equals(service) ? "<html>" : null;
        button.performClick();
        await("the dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("取消关注", button.getText().toString());
    }

    /** 爆发热点 lists the server's ranking with badges 1-10; a row opens its video. */
    @Test
    public void hotVideosRankedWithBadges() throws Exception {
        MainActivity main = find();
        main.findViewById(R.id.rel_find_hot).performClick();
        HotVideoActivity hot = next(main, HotVideoActivity.class);
        assertEquals("热门视频", ((TextView) hot.findViewById(R.id.action_title)).getText().toString());
        PullToRefreshListView ptr = hot.findViewById(R.id.hotvideo_listview);
        ListView list = ptr.getRefreshableView();
        // The 12 items are ten ranked rows plus two others, one of them before the rows, which is
        // why row() asks for position n + 1.
        await("ranked rows", () -> list.getAdapter().getCount() == 12);
        // The ranking is fetched directly so titles and aids are compared with what the server
        // holds rather than with fixed strings.
        JSONArray rank = call("service=Article.getListRank&type=day&page=1").getJSONArray("data");
        assertEquals(rank.getJSONObject(0).getString("title"), title(list, 0));
        // Badges follow rank, row 0 ic_hot_1 to row 9 ic_hot_10; badge() also fails if the badge
        // is hidden.
        assertEquals(R.drawable.ic_hot_1, badge(list, 0));
        assertEquals(R.drawable.ic_hot_10, badge(list, 9));
        last(ptr);
        await("page 2", () -> list.getAdapter().getCount() == 22);
        // Page 2 adds ten rows (22 items), and its first row, rank 11, shows no badge.
        assertEquals(View.GONE, row(list, 10).findViewById(R.id.img_hot_type).getVisibility());
        list.setSelection(0);
        settle();
        // Position 1 is the first data row, so it opens the top-ranked article's aid; started()
        // reads the intent without opening VideoActivity.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(rank.getJSONObject(0).getString("aid"), started(hot, VideoActivity.class).getStringExtra("aid"));
    }

    /** 小编喜欢 lists the editors' videos, paged (an empty later page toasts, a failed one is asked again) and refreshable; an offline pull ends. */
    @Test
    public void editorsLikesPagedAndRefreshable() {
        MainActivity main = find();
        main.findViewById(R.id.rel_find_like).performClick();
        HotVideoActivity like = next(main, HotVideoActivity.class);
        PullToRefreshListView ptr = like.findViewById(R.id.hotvideo_listview);
        ListView list = ptr.getRefreshableView();
        await("editors' rows", () -> list.getAdapter().getCount() == 12);
        assertEquals("猫咪第一次见雪", title(list, 0));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.img_hot_type).getVisibility());
        // A refused answer and then an empty body each fail page 2; neither may advance the page,
        // so the try with usual answers must still get page 2.
        StubServer.override = service -> REFUSED;
        last(ptr);
        settle();
        StubServer.override = service -> "";
        last(ptr);
        settle();
        StubServer.override = null;
        last(ptr);
        // Page 2 holds one article: 12 + 1 = 13 items, shown as row 10.
        await("page 2", () -> list.getAdapter().getCount() == 13);
        assertEquals("旧电脑改造", title(list, 10));
        last(ptr);
        await("empty page 3", () -> "没有更多数据了".equals(toast()));
        assertEquals(13, list.getAdapter().getCount());
        list.setSelection(0);
        settle();
        // pull() needs the list at its top, and a reload replaces rather than appends, so the
        // count returns to 12.
        pull(ptr);
        await("page 1 again", () -> list.getAdapter().getCount() == 12 && !ptr.isRefreshing());
        StubServer.override = service -> "";
        pull(ptr);
        await("offline pull ends", () -> !ptr.isRefreshing());
    }

    /** Hot keywords show as tags; a tag lists its matches; a row opens its video. */
    @Test
    public void searchByHotTag() throws Exception {
        MainActivity main = find();
        main.findViewById(R.id.txt_search).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        ViewGroup tags = search.findViewById(R.id.flow_layout);
        // Tags arrive asynchronously; the flow layout holds one child per hot keyword from
        // Tag.getHotKey, in the server's order.
        await("tags", () -> tags.getChildCount() > 0);
        JSONArray hot = call("service=Tag.getHotKey").getJSONArray("data");
        assertEquals(hot.length(), tags.getChildCount());
        assertEquals(hot.getString(1), ((TextView) tags.getChildAt(1)).getText().toString());
        tags.getChildAt(0).performClick();
        ListView list = ((PullToRefreshListView) search.findViewById(R.id.search_listview)).getRefreshableView();
        await("matches", () -> list.getAdapter().getCount() == 7);
        assertEquals(View.GONE, tags.getVisibility());
        assertEquals("猫咪第一次见雪", title(list, 0));
        // Position 2 is the second match, since position 0 precedes the rows; its aid is 2.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("2", started(search, VideoActivity.class).getStringExtra("aid"));
    }

    /** A typed word (IME search) lists matches, paged; no match shows the no-data text and toast. */
    @Test
    public void searchTypedWordPagedAndNoMatch() {
        // Opened directly with an empty intent, so no search runs until the IME action.
        SearchActivity search = open(SearchActivity.class, new Intent());
        EditText field = search.findViewById(R.id.txt_search);
        PullToRefreshListView ptr = search.findViewById(R.id.search_listview);
        ListView list = ptr.getRefreshableView();
        field.setText("o");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await("page 1", () -> list.getAdapter().getCount() == 12);
        last(ptr);
        await("page 2", () -> list.getAdapter().getCount() == 13);
        last(ptr);
        await("empty page 3", () -> "没有更多数据了".equals(toast()));
        assertEquals(13, list.getAdapter().getCount());
        // A word with no match must replace the earlier results: list hidden, no-data view shown,
        // toast_no_search toasted.
        field.setText("zzz");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await("no match", () -> search.findViewById(R.id.search_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ptr.getVisibility());
        assertEquals(search.getString(R.string.toast_no_search), toast());
    }

    /** A new Explore screen pages the grid it shows, whatever the last one showed */
    @Test
    public void newScreenPagesTheGridItShows() {
        // The first screen is left on the stars tab; the second must start on uploaders and page
        // that grid on its first bottom, leaving stars at 10.
        MainActivity first = find();
        first.findViewById(R.id.find_right).performClick();
        MainActivity main = find();
        bottom(main);
        await("uploaders page 2", () -> ((GridView) main.findViewById(R.id.gridView_up)).getAdapter().getCount() == 13);
        assertEquals(10, ((GridView) main.findViewById(R.id.gridView_nethot)).getAdapter().getCount());
    }

    /** A page tried offline or failed is asked again at the next bottom; a return empties the grids at once. */
    @Test
    public void failedPagesAskedAgainAndReturnReloads() {
        // The controller is kept so this same screen can be paused and resumed at the end.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = find(screen.get());
        GridView up = main.findViewById(R.id.gridView_up);
        GridView star = main.findViewById(R.id.gridView_nethot);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network this bottom asks nothing; the saved network is then given back.
        network.setActiveNetworkInfo(null);
        bottom(main);
        network.setActiveNetworkInfo(online);
        // An empty body fails the next uploaders page, and after the tab switch the next stars
        // page too.
        StubServer.override = service -> "";
        bottom(main);
        main.findViewById(R.id.find_right).performClick();
        bottom(main);
        StubServer.override = null;
        bottom(main);
        // Stars reaches page 2, not 3, so the failed try did not advance it; uploaders below
        // likewise reaches 13 despite its offline and failed tries.
        await("stars page 2", () -> star.getAdapter().getCount() == 13);
        main.findViewById(R.id.find_left).performClick();
        bottom(main);
        await("uploaders page 2", () -> up.getAdapter().getCount() == 13);
        // Each request is held one second before its usual answer, so the checks right after the
        // return run before page 1 arrives.
        StubServer.override = service -> {
            LockSupport.parkNanos(1_000_000_000L);
            return null;
        };
        screen.pause().resume();
        // Right after resume the grid views already match their adapters' counts, so the emptying
        // was applied at once, without waiting for the answer.
        assertEquals(up.getAdapter().getCount(), up.getCount());
        assertEquals(star.getAdapter().getCount(), star.getCount());
        await("page 1 again", () -> up.getAdapter().getCount() == 10 && star.getAdapter().getCount() == 10);
    }

    private MainActivity find() {
        return find(launch());
    }

    private MainActivity find(MainActivity main) {
        main.findViewById(R.id.tab_find).performClick();
        // Waits for ten laid-out children, not just adapter items, so tests can use getChildAt()
        // on cells 0 to 9.
        await("grids", () -> main.findViewById(R.id.gridView_up) != null
                && ((GridView) main.findViewById(R.id.gridView_up)).getChildCount() == 10
                && ((GridView) main.findViewById(R.id.gridView_nethot)).getAdapter().getCount() == 10);
        return main;
    }

    private static void bottom(Activity main) {
        View scroll = main.findViewById(R.id.myScrollView);
        // Scrolling to the top first makes the second scrollTo a real change even when the view
        // already sits at the bottom, since View.scrollTo reports a scroll only when the position
        // changes.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, Integer.MAX_VALUE / 2);
        settle();
    }

    private static void last(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        // count - 2 is the last data row (count 12: position 10 is row 9); once settle() has laid
        // it out, the idle scroll state is passed to the list's listener by hand.
        list.setSelection(list.getAdapter().getCount() - 2);
        settle();
        ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void pull(PullToRefreshListView ptr) {
        // A downward drag: down at y 50, a move every 40 px from 80 to 600, then up at 600; the
        // refresh must already run on release.
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 80; y <= 600; y += 40) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(ptr.isRefreshing());
    }

    private static View row(ListView list, int row) {
        // Builds a fresh row view from the adapter whatever is on screen; position row + 1 skips
        // the item before the data rows.
        return list.getAdapter().getView(row + 1, null, list);
    }

    private static String title(ListView list, int row) {
        return ((TextView) row(list, row).findViewById(R.id.txt_title)).getText().toString();
    }

    private static int badge(ListView list, int row) {
        ImageView badge = row(list, row).findViewById(R.id.img_hot_type);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The resource id the badge drawable was created from, to compare with R.drawable ids.
        return shadowOf(badge.getDrawable()).getCreatedFromResId();
    }

    private static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static JSONArray follows(String uid) throws Exception {
        return call("service=User.getFollowUper&userId=" + uid).getJSONArray("data");
    }
}
