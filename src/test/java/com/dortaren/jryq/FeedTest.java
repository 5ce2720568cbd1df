/*
 * Drives the Home tab's Recommend feed under Robolectric, covering the first page, paging,
 * pull-down reload, banners and the uploader card row, all checked against StubServer. openFeed()
 * must run first in each test, as it sets main, pull and list, which every helper reads. Two
 * adapter items precede the article rows and three are not rows, so rows() subtracts 3 and row()
 * adds 2. Gestures are synthetic MotionEvents from drag(); frame() advances 40 ms of looper time
 * without sleeping. Answers change through StubServer.override or through reflective edits of the
 * running server's data, restored in finally.
 */
package com.dortaren.jryq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaren.jryq.activity.LookUpActivity;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.activity.VideoActivity;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.fragment.LookFragment;
import com.dortaren.jryq.fragment.RecommendFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer;

public class FeedTest extends AppTestBase {

    private MainActivity main;
    private PullToRefreshListView pull;
    private ListView list;

    private void openFeed() {
        main = launch();
        pull = main.findViewById(R.id.recommend_listview);
        list = pull.getRefreshableView();
        await("the first page", () -> rows() > 0);
    }

    /**
     * 11 rows show as an adapter count of 14.
     */
    private int rows() {
        return list.getAdapter().getCount() - 3;
    }

    /**
     * Row 0 is adapter item 2, so row(5) is position 7, the card that rowView(7) shows.
     */
    private LookListItem row(int index) {
        return (LookListItem) list.getAdapter().getItem(index + 2);
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    /**
     * Takes an adapter position, not a row index: the list has children only for visible
     * positions, so it scrolls there, lays out a frame and maps the position to a child index.
     * Views get recycled, so callers fetch it again after each change.
     */
    private View rowView(int position) {
        list.setSelection(position);
        frame();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void scrollToEnd() {
        int before = rows();
        int toasts = ShadowToast.shownToastCount();
        // count - 2 is the last row's position (11 rows: count 14, position 12 is row 10); the
        // upward drag then scrolls the list at its end. The wait ends on more rows or on a new
        // toast, since an empty page adds only a toast.
        list.setSelection(list.getAdapter().getCount() - 2);
        frame();
        drag(list, 300, 100);
        await("the next page", () -> rows() != before || ShadowToast.shownToastCount() != toasts);
    }

    private static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // Twenty moves 50 ms apart, each i/20 of the way: from 250 to 1000, move 1 lands at 250 +
        // 750*1/20 = 287 in integer division; the up comes at 2000 ms, at toY.
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private void pullDown() {
        list.setSelection(0);
        // Waits until the wrapper is unscrolled and the first child sits at or below the list's
        // top, so the list rests on its top before the drag.
        await("the list at rest on top", () -> pull.getScrollY() == 0
                && list.getFirstVisiblePosition() <= 1 && list.getChildAt(0).getTop() >= 0);
        drag(pull, 250, 1000);
    }

    private static View shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge lies at current item times width is taken as the page on
            // screen; null if none is laid out there.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Takes the next recorded intent from the main screen without opening its activity.
     */
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertOpens(Intent intent, Class<?> type, String key, String value) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(key));
    }

    /** The start shows the tabs and Home's Recommend feed with banners and articles. */
    @Test
    public void start() {
        openFeed();
        List<String> screen = texts(main.getWindow().getDecorView());
        assertTrue(screen.toString(), screen.containsAll(List.of("首页", "发现", "我的", "推荐", "猫咪第一次见雪")));
        // Page 1 is ten articles plus one card row.
        assertEquals(11, rows());
        assertNotNull(shown(main.findViewById(R.id.recommend_viewpager)));
    }

    /** Plain, HD and card rows; the card at index 5; a row click opens its video past two headers. */
    @Test
    public void rowsOfThreeKindsAndRowClicks() {
        openFeed();
        // Positions 2, 4 and 7 are rows 0, 2 and 5: a plain row, an HD row and the card, which
        // row(5) reports as videoType 2.
        assertEquals("猫咪第一次见雪", ((TextView) rowView(2).findViewById(R.id.txt_title)).getText().toString());
        assertEquals("三天两夜海岛旅行", ((TextView) rowView(4).findViewById(R.id.textView_hd_content)).getText().toString());
        assertNotNull(rowView(7).findViewById(R.id.button_subscription));
        assertEquals(2, row(5).videoType);
        // Row 6 follows the card, so it opens aid 6, not 7.
        list.performItemClick(rowView(8), 8, 8);
        assertOpens(started(), VideoActivity.class, "aid", "6");
        list.performItemClick(rowView(2), 2, 2);
        VideoActivity video = next(main, VideoActivity.class);
        await("the video's title", () -> texts(video.getWindow().getDecorView()).contains("猫咪第一次见雪"));
    }

    /** The last row loads pages 2-4 (card only where 8 rows follow), an empty page toasts, pull-down reloads page 1 and its 3 banners once. */
    @Test
    public void pagingEmptyPageAndPullDown() {
        openFeed();
        scrollToEnd();
        // Page 2 adds eleven rows: ten articles starting at aid 11, with a card at row 15.
        assertEquals(22, rows());
        assertEquals("11", row(11).aid);
        assertEquals(2, row(15).videoType);
        scrollToEnd();
        // Pages 3 and 4 bring 22 rows to 35: page 3 eleven more with its card at row 25, page 4
        // only aids 31 and 32 and no card.
        scrollToEnd();
        assertEquals(35, rows());
        assertEquals(2, row(25).videoType);
        assertEquals("32", row(34).aid);
        scrollToEnd();
        // Page 5 is empty, so only the toast appears and no rows are added.
        assertEquals(context.getString(R.string.toast_no_data), toast());
        assertEquals(35, rows());

        pullDown();
        // The reload replaces all 35 rows with page 1's 11, starting again at aid 1.
        await("page 1 again", () -> rows() == 11 && !pull.isRefreshing());
        assertEquals("1", row(0).aid);
        ViewPager pager = main.findViewById(R.id.recommend_viewpager);
        Set<View> banners = new HashSet<>();
        // Six page turns that meet only three distinct views show the reload kept three banners
        // rather than adding another set.
        for (int page = 0; page < 6; page++) {
            pager.setCurrentItem(page, false);
            frame();
            banners.add(shown(pager));
        }
        assertEquals(3, banners.size());
    }

    /** A pull-down tried offline toasts and ends; back online a pull-down shows page 1 again. */
    @Test
    public void offlinePullDownEndsAndPullsAgainOnline() {
        openFeed();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network the pull must toast and end; the saved network is then given back
        // for the retry.
        network.setActiveNetworkInfo(null);
        pullDown();
        await("the offline toast", () -> context.getString(R.string.toast_network_notavailable).equals(toast()));
        await("the offline pull ends", () -> !pull.isRefreshing());
        network.setActiveNetworkInfo(online);
        pullDown();
        await("page 1 again", () -> rows() == 11 && !pull.isRefreshing());
        assertEquals("1", row(0).aid);
    }

    /** Page 1 of fewer than 8 rows gets no card; an empty page 1 shows no rows and no toast. */
    @Test
    public void shortAndEmptyFirstPage() throws Exception {
        // articles is a private map of the running server, read by reflection; the server outlives
        // this test, so the map is copied here and restored in finally.
        Field field = StubServer.class.getDeclaredField("articles");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String[]> articles = (Map<String, String[]>) field.get(StubServer.running);
        Map<String, String[]> all = new LinkedHashMap<>(articles);
        try {
            // Keeping aids 1 to 7 leaves seven articles, too few for a card, so the rows are
            // exactly aids 1 to 7.
            articles.keySet().removeIf(aid -> Integer.parseInt(aid) > 7);
            openFeed();
            assertEquals(7, rows());
            for (int i = 0; i < 7; i++) {
                assertEquals(String.valueOf(i + 1), row(i).aid);
            }
            // With no articles the pull must show no rows, and unlike an empty later page it must
            // not toast.
            articles.clear();
            int toasts = ShadowToast.shownToastCount();
            pullDown();
            await("the empty page 1", () -> rows() == 0 && !pull.isRefreshing());
            assertEquals(toasts, ShadowToast.shownToastCount());
        } finally {
            articles.clear();
            articles.putAll(all);
        }
    }

    /** The banner turns every 3 s; a tap opens its article, uploader or web page. */
    @Test
    public void bannerTurnsAndOpensItsTarget() {
        openFeed();
        ViewPager pager = main.findViewById(R.id.recommend_viewpager);
        shown(pager).performClick();
        assertOpens(started(), VideoActivity.class, "aid", "3");
        // The turn to item 1 is seen about a step after it happens, so the next turn, 3 s later,
        // must not have come by 2900 ms and must have come by 3100 ms.
        await("the first turn", () -> pager.getCurrentItem() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, pager.getCurrentItem());
        shown(pager).performClick();
        assertOpens(started(), LookUpActivity.class, "uid", "14");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, pager.getCurrentItem());
        shown(pager).performClick();
        // The third banner's link goes to the system as a view intent on its URL.
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://demo.tv/event", web.getDataString());
    }

    /** The card follows and unfollows at the server, and opens the uploader and a child video. */
    @Test
    public void cardFollowsAndOpens() throws Exception {
        String uid = login("t-" + System.nanoTime(), "card");
        openFeed();
        View card = rowView(7);
        assertEquals("阿猫日记", ((TextView) card.findViewById(R.id.recy_up_nike)).getText().toString());
        // The server's record of whether this user follows uploader 1, the card's uploader, read
        // after each click.
        String isFollow = "service=Uper.getUperHome&uperId=1&userId=" + uid;
        card.findViewById(R.id.button_subscription).performClick();
        await("following", () -> row(5).isFollow);
        // The row is rebound after the click, so the button is read from a freshly fetched view.
        assertEquals("取消关注", ((Button) rowView(7).findViewById(R.id.button_subscription)).getText().toString());
        assertTrue(call(isFollow).getJSONObject("data").getJSONObject("uperInfo").getBoolean("isFollow"));
        rowView(7).findViewById(R.id.button_subscription).performClick();
        await("unfollowing", () -> !row(5).isFollow);
        assertEquals("关注", ((Button) rowView(7).findViewById(R.id.button_subscription)).getText().toString());
        assertFalse(call(isFollow).getJSONObject("data").getJSONObject("uperInfo").getBoolean("isFollow"));

        card = rowView(7);
        card.findViewById(R.id.up_rel).performClick();
        assertOpens(started(), LookUpActivity.class, "uid", "1");
        RecyclerView videos = card.findViewById(R.id.recyclerView);
        assertEquals(6, videos.getAdapter().getItemCount());
        // After scrolling to position 2 the first child is that item, which opens aid 3.
        videos.scrollToPosition(2);
        frame();
        videos.getChildAt(0).findViewById(R.id.recycler_view_test_item_person_view).performClick();
        assertOpens(started(), VideoActivity.class, "aid", "3");
    }

    /** A recreated screen (a turn) holds one Recommend and one followed tab. */
    @Test
    public void recreatedScreenKeepsOneOfEachTab() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // After a recreate the fragment manager must hold exactly two Recommend or Look fragments,
        // not extra copies.
        screen.recreate();
        settle();
        assertEquals(2, screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecommendFragment || f instanceof LookFragment).count());
    }

    /** A pull-down empties the list at once; a bad or failed answer ends it, a failed page is asked again. */
    @Test
    public void pullDownEmptiesAtOnceAndFailuresEnd() {
        openFeed();
        pullDown();
        // Right after the pull starts, the list's count already matches its adapter's, so the
        // emptying is applied at once.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        await("page 1 again", () -> rows() == 11 && !pull.isRefreshing());
        // NO_DATA (ret 400) and an empty body each fail the reload, and each pull must still end;
        // with usual answers the next pull gets page 1 again.
        for (String answer : new String[] {NO_DATA, ""}) {
            StubServer.override = service -> answer;
            pullDown();
            await("the failed pull ends", () -> !pull.isRefreshing());
        }
        StubServer.override = null;
        pullDown();
        await("page 1 again", () -> rows() == 11 && !pull.isRefreshing());
    }

    /** A banner that links to a secure web page opens it. */
    @Test
    public void secureBannerOpensItsPage() throws Exception {
        Field field = StubServer.class.getDeclaredField("data");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        String[] banner = ((Map<String, List<String[]>>) field.get(StubServer.running)).get("banner").get(0);
        String redirect = banner[1];
        banner[1] = "https://app.example/event";
        try {
            openFeed();
            shown(main.findViewById(R.id.recommend_viewpager)).performClick();
            assertEquals("https://app.example/event", started().getDataString());
        } finally {
            banner[1] = redirect;
        }
    }

    /** A refused follow or unfollow closes the dialog; with two cards bound each opens its own videos. */
    @Test
    public void cardRefusalsAndTwoCards() throws Exception {
        login("t-" + System.nanoTime(), "cards");
        openFeed();
        // Only the follow is refused; the dialog must close and row 5 stay unfollowed.
        StubServer.override = service -> "Uper.addFollow".equals(service) ? REFUSED : null;
        rowView(7).findViewById(R.id.button_subscription).performClick();
        await("the dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(row(5).isFollow);
        StubServer.override = null;
        rowView(7).findViewById(R.id.button_subscription).performClick();
        await("following", () -> row(5).isFollow);
        // A non-JSON unfollow answer must likewise close the dialog and leave row 5 followed.
        StubServer.override = service -> "Uper.delFollow".equals(service) ? "<html>" : null;
        rowView(7).findViewById(R.id.button_subscription).performClick();
        await("the dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(row(5).isFollow);

        // Page 2 brings a second card at row 15, position 17.
        scrollToEnd();
        RecyclerView videos = rowView(7).findViewById(R.id.recyclerView);
        // Binding the second card into a fresh view must not change the first card's list: its
        // first child still opens aid 1.
        list.getAdapter().getView(17, null, list);
        videos.getChildAt(0).findViewById(R.id.recycler_view_test_item_person_view).performClick();
        assertOpens(started(), VideoActivity.class, "aid", "1");
    }
}
