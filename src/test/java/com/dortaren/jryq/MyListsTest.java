/*
 * Tests the history and likes lists, the cache cleanup and the version update reached from the me
 * tab, with the stub server behind them. Most list tests first call user(), which logs in a fresh
 * user and replays one service call per aid so the server holds that user's history or likes. The
 * test then opens the screen, either through the me tab or directly, waits for the list's adapter
 * to fill, and compares its aids with what server() returns. The failure tests install
 * StubServer.override, through late() or a lambda, so that one service answers late, empty or
 * refused. They then check that the waiting dialog closes and that the rows stay as they were.
 */
package com.dortaren.jryq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.activity.MeHistoryActivity;
import com.dortaren.jryq.activity.MeLikeActivity;
import com.dortaren.jryq.activity.NotificationUpdateActivity;
import com.dortaren.jryq.activity.VideoActivity;
import com.dortaren.jryq.bean.LookListItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import stubserver.StubServer;

public class MyListsTest extends AppTestBase {

    /**
     * Set by user() and read by server() and by the direct call in emptyListsShowTheirText; it
     * stays null until user() has run, so user() must come first in a test.
     */
    private String uid;

    /**
     * Settles after each click so the me tab's views are laid out before the row is looked up. The
     * main activity is returned so the caller can hand it to next() and get the screen the row
     * started.
     */
    private MainActivity me(int row) {
        MainActivity main = launch();
        main.findViewById(R.id.tab_me).performClick();
        settle();
        main.findViewById(row).performClick();
        settle();
        return main;
    }

    /**
     * The login name includes System.nanoTime(), so each call makes a user with no history or
     * likes. One call is sent per aid in the given order, so later aids are newer: with 3, 5 the
     * history lists 5 then 3. With no aids it only logs in.
     */
    private void user(String service, int... aids) throws Exception {
        uid = login("t-" + System.nanoTime(), "lists");
        for (int aid : aids) {
            call("service=" + service + "&aid=" + aid + "&userId=" + uid);
        }
    }

    /**
     * Unwraps the pull-to-refresh wrapper to its inner ListView, whose adapter and header and
     * footer counts aids() reads.
     */
    private static ListView history(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.mehistory_listview)).getRefreshableView();
    }

    /**
     * Reads only data rows, from the first position after the headers up to the last before the
     * footers. For example, with 1 header, 10 rows and 1 footer, getCount() is 12 and i runs from
     * 1 to 10. Each item is cast to LookListItem.
     */
    private static List<String> aids(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            out.add(((LookListItem) list.getAdapter().getItem(i)).aid);
        }
        return out;
    }

    /**
     * Reads only page 1 of the given list service for uid, which covers the short lists the tests
     * check server state with.
     */
    private List<String> server(String service) throws Exception {
        JSONArray data = call("service=" + service + "&page=1&userId=" + uid).getJSONArray("data");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            out.add(data.getJSONObject(i).getString("aid"));
        }
        return out;
    }

    /**
     * Builds a gesture: a down at (x, y), then five moves each a fifth of the way and 40 ms apart,
     * then an up at the full offset 400 ms after the down. With dx -200 the moves reach x-40, x-80
     * and so on up to x-200. It settles afterwards so the handlers have run.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    /**
     * Selecting the last data row, at count minus 1 minus footers, lays it out. The drag 100 px
     * upwards from the middle then gives the list a scroll that reaches its end, which is what the
     * tests rely on to load the next page.
     */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        settle();
        drag(list, list.getWidth() / 2f, list.getHeight() / 2f, 0, -100);
    }

    /**
     * row counts data rows. getChildAt only indexes visible children, so the child index is header
     * count plus row minus the first visible position. The leftward 200 px drag from 80% of the
     * width opens that row's swipe menu. Keeping only shown views that match menu_item_0 and
     * asserting exactly one checks that only this row's menu is open before its first item is
     * clicked.
     */
    private static void swipeDelete(ListView list, int row) {
        View child = list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition());
        drag(list, list.getWidth() * 0.8f, child.getTop() + child.getHeight() / 2f, -200, 0);
        ArrayList<View> items = new ArrayList<>();
        list.findViewsWithText(items, "menu_item_0", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        items.removeIf(v -> !v.isShown());
        assertEquals(1, items.size());
        items.get(0).performClick();
    }

    /**
     * Position 1 is the first data row after one header view. The next started activity must be
     * VideoActivity carrying that row's aid, and the action bar's home view must finish the
     * screen.
     */
    private static void assertFirstRowOpensAndBackCloses(Activity screen, ListView list, String aid) {
        list.performItemClick(null, 1, 1);
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(aid, video.getStringExtra("aid"));
        screen.getActionBar().getCustomView().findViewById(R.id.action_home).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * isShown() is false when the view or any ancestor is not visible, so a hidden list fails even
     * if its own visibility is set.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).isShown();
    }

    /** From now on the server answers the service a second late with body ("" for no answer, null as usual). */
    private static void late(String service, String body) {
        // Other services get null and answer as usual. The matched one blocks the calling thread
        // for one second and then answers with body.
        StubServer.override = s -> {
            if (!s.equals(service)) {
                return null;
            }
            LockSupport.parkNanos(1_000_000_000L);
            return body;
        };
    }

    /**
     * Reads the most recent dialog, which during a request is the waiting dialog that the failure
     * tests expect to close.
     */
    private static boolean waiting() {
        return ShadowDialog.getLatestDialog().isShowing();
    }

    /** Pulls the list down from its top and, while the answer is awaited, taps its last row. */
    private static void pull(View view, ListView list) {
        // The down is at y 50, then 14 moves go from 80 to 600 in steps of 40, and the up is at
        // 600: a 550 px pull from the top. Event times are fixed values from 0 to 700, not uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 80; y <= 600; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // This wait must see the dialog open, so pull() expects late() to be in force, holding the
        // answer back for a second.
        await("the pull to ask", MyListsTest::waiting);
        // The tap goes to the last visible child while the answer is still held back, so the list
        // gets a touch in the middle of refreshing.
        View row = list.getChildAt(list.getChildCount() - 1);
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, y, 0));
        await("the pull's answer", () -> !waiting());
    }

    /**
     * False before any dialog exists. btn_ensure marks the confirm dialogs these tests expect, as
     * opposed to the waiting dialog.
     */
    private boolean asked() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.findViewById(R.id.btn_ensure) != null;
    }

    /** Watched videos newest first; 清空 empties the list and the server's history. */
    @Test
    public void historyShowsNewestFirstAndClears() throws Exception {
        // Both articles are fetched as this user, so the server holds 3 then 5 in the history and
        // the screen must list 5 first.
        user("Article.GetArticle", 3, 5);
        MeHistoryActivity screen = next(me(R.id.rel_me_history), MeHistoryActivity.class);
        ListView list = history(screen);
        await("history rows", () -> aids(list).size() == 2);
        assertEquals(Arrays.asList("5", "3"), aids(list));
        // action_send in this screen's action bar is the clear action. The rows, a toast and the
        // server's history must all empty.
        screen.getActionBar().getCustomView().findViewById(R.id.action_send).performClick();
        await("history cleared", () -> aids(list).isEmpty());
        assertEquals(context.getString(R.string.Toast_history_clear), toast());
        assertTrue(server("Article.GetArticleListHis").isEmpty());
    }

    /** A pull or a next page that fails ends its wait and is asked again; a refused clear keeps the rows. */
    @Test
    public void historyFailuresEndTheWait() throws Exception {
        // Twelve articles give a 10-row page 1 and a 2-row page 2.
        user("Article.GetArticle", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        MeHistoryActivity screen = open(MeHistoryActivity.class, new Intent());
        PullToRefreshListView ptr = screen.findViewById(R.id.mehistory_listview);
        ListView list = ptr.getRefreshableView();
        await("page 1", () -> aids(list).size() == 10);
        // An empty body means no answer, and the refresh must stop rather than spin.
        late("Article.GetArticleListHis", "");
        pull(ptr, list);
        await("the failed pull ends", () -> !ptr.isRefreshing());
        // A null body answers as usual but still a second late. The second pull shows the list can
        // be pulled again after a failure and keeps its 10 rows.
        late("Article.GetArticleListHis", null);
        pull(ptr, list);
        assertEquals(10, aids(list).size());
        // The next page fails twice, first with no answer and then with NO_DATA. Each failure must
        // close the waiting dialog.
        for (String body : new String[] {"", NO_DATA}) {
            late("Article.GetArticleListHis", body);
            scrollToEnd(list);
            await("the failed page ends", () -> !waiting());
        }
        // With the override removed, the next scroll must still load page 2, so the failed pages
        // did not stop paging.
        StubServer.override = null;
        scrollToEnd(list);
        await("page 2", () -> aids(list).size() == 12);
        // Only User.delHistory is refused. The clear must end its wait and leave all 12 rows.
        StubServer.override = s -> "User.delHistory".equals(s) ? REFUSED : null;
        screen.getActionBar().getCustomView().findViewById(R.id.action_send).performClick();
        await("the refused clear ends", () -> !waiting());
        assertEquals(12, aids(list).size());
    }

    /** Last row loads page 2, empty page 3 toasts; a row opens its video past the header; back closes. */
    @Test
    public void historyPagesAndOpensRows() throws Exception {
        // With twelve entries, page 1 starts at 12, the newest. Page 2 ends with 1. A third scroll
        // gets nothing new, toasts load_full and keeps 12 rows.
        user("Article.GetArticle", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        MeHistoryActivity screen = open(MeHistoryActivity.class, new Intent());
        ListView list = history(screen);
        await("page 1", () -> aids(list).size() == 10);
        assertEquals("12", aids(list).get(0));
        scrollToEnd(list);
        await("page 2", () -> aids(list).size() == 12);
        assertEquals("1", aids(list).get(11));
        scrollToEnd(list);
        await("load_full toast", () -> context.getString(R.string.load_full).equals(toast()));
        assertEquals(12, aids(list).size());
        assertFirstRowOpensAndBackCloses(screen, list, "12");
    }

    /** Liked videos listed; a row's swipe-menu delete drops the like on the server and the row. */
    @Test
    public void likesListAndSwipeDelete() throws Exception {
        // Likes are added as 4 then 7, so the list shows 7 first. swipeDelete(list, 1) below
        // removes 4.
        user("User.addLike", 4, 7);
        MeLikeActivity screen = next(me(R.id.rel_me_like), MeLikeActivity.class);
        ListView list = screen.findViewById(R.id.melike_listview);
        await("like rows", () -> aids(list).size() == 2);
        assertEquals(Arrays.asList("7", "4"), aids(list));
        swipeDelete(list, 1);
        await("row removed", () -> aids(list).size() == 1);
        assertEquals(Arrays.asList("7"), aids(list));
        assertEquals(Arrays.asList("7"), server("Article.GetArticleListFav"));
    }

    /** A pull answered without data ends and can be pulled again; a refused delete keeps the row. */
    @Test
    public void likesFailuresEndTheWait() throws Exception {
        // The first pull gets NO_DATA. The second pull answers as usual and must leave both rows
        // in order.
        user("User.addLike", 4, 7);
        MeLikeActivity screen = open(MeLikeActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.melike_listview);
        await("like rows", () -> aids(list).size() == 2);
        late("Article.GetArticleListFav", NO_DATA);
        pull(list, list);
        late("Article.GetArticleListFav", null);
        pull(list, list);
        assertEquals(Arrays.asList("7", "4"), aids(list));
        // Only User.delLike is refused, so deleting row 0 ends its wait and leaves both likes.
        StubServer.override = s -> "User.delLike".equals(s) ? REFUSED : null;
        swipeDelete(list, 0);
        await("the refused delete ends", () -> !waiting());
        assertEquals(Arrays.asList("7", "4"), aids(list));
    }

    /** Last row loads page 2, then empty page 3 toasts; a row opens its video past the header; back closes. */
    @Test
    public void likesPageAndOpenRows() throws Exception {
        // Eleven likes give a 10-row page 1 and a 1-row page 2.
        user("User.addLike", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        MeLikeActivity screen = open(MeLikeActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.melike_listview);
        await("page 1", () -> aids(list).size() == 10);
        assertEquals("11", aids(list).get(0));
        scrollToEnd(list);
        await("page 2", () -> aids(list).size() == 11);
        assertEquals("1", aids(list).get(10));
        // No further scroll comes before this wait; the load_full toast must arrive after page 2.
        await("load_full toast", () -> context.getString(R.string.load_full).equals(toast()));
        assertFirstRowOpensAndBackCloses(screen, list, "11");
    }

    /** No history or likes shows the empty text; deleting the last like shows it too. */
    @Test
    public void emptyListsShowTheirText() throws Exception {
        // With no aids, user() only logs in, so both lists start empty.
        user("User.addLike");
        MeHistoryActivity none = open(MeHistoryActivity.class, new Intent());
        // The history screen must show its empty text and hide the list itself.
        assertTrue(shown(none, R.id.txt_nohistory) && !shown(none, R.id.mehistory_listview));
        assertTrue(shown(open(MeLikeActivity.class, new Intent()), R.id.txt_nolike));
        // Adds a single like directly on the server before the likes screen is opened again.
        call("service=User.addLike&aid=9&userId=" + uid);
        MeLikeActivity one = open(MeLikeActivity.class, new Intent());
        ListView list = one.findViewById(R.id.melike_listview);
        await("one like", () -> aids(list).size() == 1 && !shown(one, R.id.txt_nolike));
        swipeDelete(list, 0);
        // Deleting the last like must swap the list for the empty text, and the server must hold
        // no likes.
        await("empty text", () -> shown(one, R.id.txt_nolike) && !shown(one, R.id.melike_listview));
        assertTrue(server("Article.GetArticleListFav").isEmpty());
    }

    /** The dialog's confirm deletes the files under focus/ and shows 0KB. */
    @Test
    public void cleanCacheDeletesFocusFolder() throws Exception {
        // Writes 3000 bytes two levels under focus/ on external storage, so the cache size shown
        // is not 0KB before cleanup.
        File file = new File(Environment.getExternalStorageDirectory(), "focus/sub/a.bin");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[3000]);
        }
        // Clicking the cleanup row shows the size and opens the confirm dialog used below.
        MainActivity main = me(R.id.rel_me_cleanup);
        TextView size = main.findViewById(R.id.txt_cache);
        assertFalse("0KB".equals(size.getText().toString()));
        // The confirm must delete the nested file, show 0KB and toast success.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ensure).performClick();
        assertFalse(file.exists());
        assertEquals("0KB", size.getText().toString());
        assertEquals(context.getString(R.string.toast_clearcache_succes), toast());
    }

    /** A newer server version asks; confirm downloads with progress and hands the file to the installer. */
    @Test
    public void versionUpdateDownloadsAndInstalls() throws Exception {
        // Relies on the stub server's version being newer than the installed one;
        // versionNotOlderToasts raises the installed versionCode to 2 to make them equal.
        MainActivity main = me(R.id.rel_me_versionupdate);
        await("update dialog", this::asked);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ensure).performClick();
        NotificationUpdateActivity update = next(main, NotificationUpdateActivity.class);
        // The download URL comes from the version reply and is passed to the update screen as the
        // url extra.
        assertEquals("http://api.example/genki/files/jryq-2.apk", update.getIntent().getStringExtra("url"));
        // The update screen finishes once the download ends; by then the percent text must read
        // 100%.
        await("download", update::isFinishing);
        assertEquals("100%", ((TextView) update.findViewById(R.id.txt_update_percent)).getText().toString());
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("jryq-2.apk", install.getData().getLastPathSegment());
        // The saved file's length must equal the stub server's copy, so the whole file was written
        // to focus/ on external storage.
        File apk = new File(Environment.getExternalStorageDirectory(), "focus/jryq-2.apk");
        assertEquals(new File("stubs/server/files/jryq-2.apk").length(), apk.length());
    }

    /** An installed version equal to the server's toasts "already the newest" and asks nothing; a reply without data ends the wait. */
    @Test
    public void versionNotOlderToasts() throws Exception {
        // Re-installs this package's info with versionCode 2, which the test takes as equal to the
        // server's version, so no update dialog may appear.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.versionCode = 2;
        shadowOf(context.getPackageManager()).installPackage(info);
        MainActivity main = me(R.id.rel_me_versionupdate);
        await("toast", () -> context.getString(R.string.already_new_version).equals(toast()));
        assertFalse(asked());
        // A NO_DATA reply to Tool.getVersion on a second click must still close the waiting
        // dialog.
        StubServer.override = s -> "Tool.getVersion".equals(s) ? NO_DATA : null;
        main.findViewById(R.id.rel_me_versionupdate).performClick();
        await("the wait ends", () -> !waiting());
    }

    /** A failed download toasts and closes without calling the installer. */
    @Test
    public void failedDownloadToastsAndCloses() {
        // Points the download at none.apk, which this test expects the stub server to fail on. The
        // screen must toast failure, finish and start no installer.
        NotificationUpdateActivity update = open(NotificationUpdateActivity.class,
                new Intent().putExtra("url", "http://api.example/genki/files/none.apk"));
        await("failure", update::isFinishing);
        assertEquals(context.getString(R.string.toast_update_fail), toast());
        assertNull(shadowOf(update).getNextStartedActivity());
    }
}
