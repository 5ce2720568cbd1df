/*
 * Robolectric tests drive the followed-uploaders feed in MainActivity, the LookedUpsActivity grid
 * and the LookUpActivity uploader page against StubServer, and use direct service calls to set up
 * follows and check results. Each test first calls follower to log in a fresh user and follow the
 * given uploader ids. It then opens a screen and waits with await until the adapters fill. Helpers
 * scroll to the last row, send touch drags that start pull-to-refresh, and click items. Setting
 * StubServer.override makes every request get a fixed answer, simulating empty or failed
 * responses, and it is set back to null before the next request that must succeed.
 */
package com.dortaren.jryq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaren.jryq.activity.LookUpActivity;
import com.dortaren.jryq.activity.LookedUpsActivity;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.activity.VideoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer;

public class FollowTest extends AppTestBase {

    /**
     * Id of the user logged in by follower; uperInfo and the tests' direct follow calls use it, so
     * follower must run before them.
     */
    private String uid;

    /**
     * The user name is made unique with System.nanoTime so follows made by other tests never show
     * up. Each id is followed through Uper.addFollow in order, which fixes the newest-first order
     * the grid shows. With no ids the user follows nobody.
     */
    private void follower(String... upers) throws Exception {
        uid = login("t-" + System.nanoTime(), "fan");
        for (String uper : upers) {
            call("service=Uper.addFollow&userId=" + uid + "&uperId=" + uper);
        }
    }

    /**
     * Launches MainActivity and clicks rel_me_qa, the view these tests use to open the followed
     * feed; settle lets the posted load run before the caller reads views.
     */
    private MainActivity followedTab() {
        MainActivity main = launch();
        main.findViewById(R.id.rel_me_qa).performClick();
        settle();
        return main;
    }

    /**
     * Counts data rows only: a list with header or footer views gets a HeaderViewListAdapter, so
     * the wrapped adapter's count is used and the extra rows are left out. The cast requires a
     * pull-to-refresh view.
     */
    private static int rows(View view) {
        Adapter adapter = ((PullToRefreshAdapterViewBase<?>) view).getRefreshableView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter.getCount();
    }

    private static void lastRow(PullToRefreshListView view) {
        AbsListView list = view.getRefreshableView();
        // Positions here include headers and footers, so this selects the second-to-last entry of
        // the full adapter.
        list.setSelection(list.getAdapter().getCount() - 2);
        settle();
        // The idle scroll state is delivered by hand, and the tests rely on this callback to start
        // the next-page load; the settle after it lets that request finish.
        view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    /**
     * A full drag followed by settle, so the refresh request and its result have both been handled
     * when this returns.
     */
    private static void pull(PullToRefreshAdapterViewBase<?> view, boolean down) {
        drag(view, down);
        settle();
    }

    /**
     * Sends the gesture without a settle at the end, so a caller can look at the list at the
     * moment the refresh starts.
     */
    private static void drag(PullToRefreshAdapterViewBase<?> view, boolean down) {
        AbsListView list = view.getRefreshableView();
        // The list is first scrolled to the end the gesture starts from: position 0 for a
        // pull-down, the last position for a pull-up.
        list.setSelection(down ? 0 : list.getAdapter().getCount() - 1);
        settle();
        long t = SystemClock.uptimeMillis();
        // The finger moves between points 10 px inside either edge. For a height of 500, a
        // pull-down goes from y 10 to 490 in ten 48 px steps 10 ms apart, then lifts at 200 ms,
        // always at x 100.
        float top = 10, bottom = view.getHeight() - 10, from = down ? top : bottom, to = down ? bottom : top;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /**
     * performItemClick gets a null view and the ListView's own position, which includes header
     * rows: on the uploader page position 1 is a header that opens nothing, and position 2 is the
     * first video.
     */
    private static void click(View view, int position) {
        ((PullToRefreshAdapterViewBase<?>) view).getRefreshableView().performItemClick(null, position, position);
    }

    /**
     * Takes, and so uses up, the next started intent, checks that it targets VideoActivity and
     * returns its aid extra.
     */
    private static String startedAid(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("aid");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Drawable image(Activity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getDrawable();
    }

    /**
     * Reads a private field of StubServer.running by reflection; because the cast is unchecked, a
     * wrong type fails only where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T server(String name) throws Exception {
        Field field = StubServer.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(StubServer.running);
    }

    /**
     * Asks the server directly for the uploader's home as seen by uid and returns the
     * data.uperInfo object, which holds fansNumber and isFollow.
     */
    private JSONObject uperInfo(String uper) throws Exception {
        return call("service=Uper.getUperHome&uperId=" + uper + "&userId=" + uid).getJSONObject("data").getJSONObject("uperInfo");
    }

    /** The followed tab counts the followed uploaders, lists their articles, opens a row's video and the grid. */
    @Test
    public void followedFeed() throws Exception {
        follower("1", "2");
        MainActivity main = followedTab();
        View list = main.findViewById(R.id.look_listview);
        // Following uploaders 1 and 2 gives a first page of 10 articles.
        await("followed articles", () -> rows(list) == 10);
        assertEquals("已关注2位UP主", text(main, R.id.haved_look_up));
        assertTrue(texts(list).contains("猫咪第一次见雪"));
        // In this feed, position 3 opens aid 3.
        click(list, 3);
        assertEquals("3", startedAid(main));
        // The header row opens the grid of followed uploaders.
        main.findViewById(R.id.rel_looked_up).performClick();
        next(main, LookedUpsActivity.class);
    }

    /** The last row loads the next page, an empty later page only toasts, pull-down reloads page 1. */
    @Test
    public void followedFeedPages() throws Exception {
        follower("1", "2");
        MainActivity main = followedTab();
        PullToRefreshListView list = main.findViewById(R.id.look_listview);
        await("page 1", () -> rows(list) == 10);
        lastRow(list);
        // The second page adds 3 rows, 13 in all, and position 13 then opens aid 13.
        await("page 2", () -> rows(list) == 13);
        click(list, 13);
        assertEquals("13", startedAid(main));
        // The third request comes back empty, so only the toast appears and the 13 rows and the
        // header stay.
        lastRow(list);
        await("no more toast", () -> "没有更多数据了".equals(toast()));
        assertEquals(13, rows(list));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_looked_up).getVisibility());
        // A follow added straight on the server shows only after a pull-down, which reloads page 1
        // back to 10 rows and updates the count text to 3.
        call("service=Uper.addFollow&userId=" + uid + "&uperId=3");
        pull(list, true);
        await("reload", () -> text(main, R.id.haved_look_up).equals("已关注3位UP主"));
        assertEquals(10, rows(list));
    }

    /** Nothing followed shows the empty text without the header row; once following, pull-down brings both back. */
    @Test
    public void followedFeedEmpty() throws Exception {
        follower();
        MainActivity main = followedTab();
        PullToRefreshListView list = main.findViewById(R.id.look_listview);
        // With no follows the empty text shows and the header row is hidden.
        await("empty text", () -> main.findViewById(R.id.look_notdata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.rel_looked_up).getVisibility());
        // This pull-down happens while nothing is followed; the follow is added only after it, so
        // the second pull is the one that brings the rows back.
        pull(list, true);
        call("service=Uper.addFollow&userId=" + uid + "&uperId=2");
        pull(list, true);
        // Uploader 2 alone has 2 articles.
        await("followed articles", () -> rows(list) == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_looked_up).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.look_notdata).getVisibility());
        assertEquals("已关注1位UP主", text(main, R.id.haved_look_up));
    }

    /** A pull-down empties the list at once; a bad or failed answer ends it, a failed page is asked again. */
    @Test
    public void followedFeedFailures() throws Exception {
        follower("1", "2");
        MainActivity main = followedTab();
        PullToRefreshListView list = main.findViewById(R.id.look_listview);
        await("page 1", () -> rows(list) == 10);
        // Checked with no settle after the drag, so it holds at the moment the refresh starts: the
        // ListView's item count already matches its adapter.
        drag(list, true);
        assertEquals(list.getRefreshableView().getAdapter().getCount(), list.getRefreshableView().getCount());
        await("page 1 again", () -> rows(list) == 10 && !list.isRefreshing());
        // Both a NO_DATA answer and an empty answer must still end the refresh instead of leaving
        // it spinning.
        for (String answer : new String[] {NO_DATA, ""}) {
            StubServer.override = service -> answer;
            pull(list, true);
            await("the failed pull ends", () -> !list.isRefreshing());
        }
        // Override is cleared so that this pull-down gets real data again.
        StubServer.override = null;
        pull(list, true);
        await("page 1 again", () -> rows(list) == 10);
        // A failed last-row load must not count as a loaded page: after override is reset, the
        // next last-row load still fetches page 2 and gives 13 rows.
        StubServer.override = service -> "";
        lastRow(list);
        StubServer.override = null;
        lastRow(list);
        await("page 2", () -> rows(list) == 13);
    }

    /** The grid shows the followed uploaders, newest first, and a cell opens that uploader's page. */
    @Test
    public void followedGrid() throws Exception {
        follower("5", "9");
        LookedUpsActivity grid = open(LookedUpsActivity.class, new Intent());
        View view = grid.findViewById(R.id.gridView);
        // Follows of uploaders 5 and 9 give two grid cells.
        await("followed uploaders", () -> rows(view) == 2);
        assertTrue(texts(view).containsAll(Arrays.asList("Daily Cat", "音乐盒子")));
        // Uploader 9 was followed last, so newest-first order puts it at cell 0 and uploader 5 at
        // cell 1; the page opened shows uploader 5's nickname.
        click(view, 1);
        LookUpActivity uper = next(grid, LookUpActivity.class);
        await("uploader 5", () -> text(uper, R.id.edt_nikename).equals("音乐盒子"));
    }

    /** Pull-up appends the next page (an offline one ends and is asked again), an empty later page toasts, then pull-down reloads page 1: the empty text when none is left. */
    @Test
    public void followedGridPages() throws Exception {
        // Twelve follows make a first page of 10 and a second page of 2.
        follower("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
        LookedUpsActivity grid = open(LookedUpsActivity.class, new Intent());
        PullToRefreshAdapterViewBase<?> view = grid.findViewById(R.id.gridView);
        await("page 1", () -> rows(view) == 10);
        // An empty answer to a pull-up must end the refresh and close its progress dialog.
        StubServer.override = service -> "";
        pull(view, false);
        await("offline pull ends", () -> !view.isRefreshing() && !ShadowDialog.getLatestDialog().isShowing());
        StubServer.override = null;
        pull(view, false);
        await("page 2", () -> rows(view) == 12);
        // The third pull-up finds nothing more: only the toast, and the count stays at 12.
        pull(view, false);
        await("no more toast", () -> "没有更多数据了".equals(toast()));
        assertEquals(12, rows(view));
        // All 12 follows are removed on the server, so the pull-down finds none: the empty text
        // shows, the grid itself is hidden and the refresh has ended.
        for (int i = 1; i <= 12; i++) {
            call("service=Uper.delFollow&userId=" + uid + "&uperId=" + i);
        }
        pull(view, true);
        await("empty text", () -> grid.findViewById(R.id.look_notdata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(view.isRefreshing());
    }

    /** Name, intro, counts, avatar and background; a row opens its video, the header row nothing; only back closes; follow / unfollow flips the button and the server. */
    @Test
    public void uploaderPage() throws Exception {
        follower();
        // The fan count is read from the server before the page opens, because the page must show
        // that same number.
        String fans = uperInfo("1").getString("fansNumber");
        LookUpActivity uper = open(LookUpActivity.class, new Intent().putExtra("uid", "1"));
        View list = uper.findViewById(R.id.list);
        await("videos", () -> rows(list) == 10);
        await("background", () -> image(uper, R.id.img_bg) instanceof BitmapDrawable);
        assertEquals("阿猫日记", text(uper, R.id.edt_nikename));
        assertEquals("每天一只猫", text(uper, R.id.tet_content));
        // The header shows a total of 11 videos although page 1 holds only 10 rows.
        assertEquals("11 视频", text(uper, R.id.txt_up_videonum));
        assertEquals(fans + " 关注", text(uper, R.id.txt_up_likednum));
        assertTrue(image(uper, R.id.user_avatar) instanceof BitmapDrawable);
        click(list, 2);
        assertEquals("1", startedAid(uper));
        click(list, 1);
        assertEquals(null, shadowOf(uper).getNextStartedActivity());
        // A key other than back must leave the page open.
        uper.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(uper.isFinishing());
        TextView follow = uper.findViewById(R.id.btn_looked);
        assertEquals("关注", follow.getText().toString());
        // Each click changes the follow on the server, which uperInfo's isFollow confirms after
        // the label flips.
        follow.performClick();
        await("followed", () -> follow.getText().toString().equals("取消关注"));
        assertTrue(uperInfo("1").getBoolean("isFollow"));
        follow.performClick();
        await("unfollowed", () -> follow.getText().toString().equals("关注"));
        assertFalse(uperInfo("1").getBoolean("isFollow"));
    }

    /** A followed uploader's button says so; videos page at the last row and an empty later page toasts. */
    @Test
    public void uploaderPageVideosPaged() throws Exception {
        // Here the user already follows uploader 1, so the button starts in the followed state
        // instead of showing 关注.
        follower("1");
        LookUpActivity uper = open(LookUpActivity.class, new Intent().putExtra("uid", "1"));
        PullToRefreshListView list = uper.findViewById(R.id.list);
        await("page 1", () -> rows(list) == 10);
        assertEquals("已关注", text(uper, R.id.btn_looked));
        lastRow(list);
        // Page 2 adds a single row, 11 in all.
        await("page 2", () -> rows(list) == 11);
        // Video positions start at 2, so position p opens aid p - 1: position 12 opens aid 11.
        click(list, 12);
        assertEquals("11", startedAid(uper));
        // A third request is empty, so only the toast appears and the count stays at 11.
        lastRow(list);
        await("no more toast", () -> "没有更多数据了".equals(toast()));
        assertEquals(11, rows(list));
    }

    /** A pull-down tried offline ends; back online it reloads page 1. */
    @Test
    public void uploaderPagePullDown() throws Exception {
        follower();
        LookUpActivity uper = open(LookUpActivity.class, new Intent().putExtra("uid", "1"));
        PullToRefreshListView list = uper.findViewById(R.id.list);
        await("page 1", () -> rows(list) == 10);
        // An empty answer to the pull-down simulates being offline; the refresh must still end.
        StubServer.override = service -> "";
        pull(list, true);
        await("offline pull ends", () -> !list.isRefreshing());
        StubServer.override = null;
        pull(list, true);
        await("page 1 again", () -> rows(list) == 10 && !list.isRefreshing());
    }

    /** The background is the avatar blurred, and an uploader without avatar shows the local one. */
    @Test
    public void uploaderAvatars() throws Exception {
        // A 96 by 96 RGB image starts all black because its pixels start at zero. Its right half,
        // columns 48 to 95, is then filled white, which gives a sharp edge between columns 47 and
        // 48.
        BufferedImage halves = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int[] white = new int[48 * 96];
        Arrays.fill(white, 0xffffff);
        halves.setRGB(48, 0, 48, 96, white, 0, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(halves, "png", png);
        // Seeds the server's private uploads and upers maps so that it serves this PNG and two
        // extra uploaders; putIfAbsent keeps any rows already there under ids 90 and 91.
        Map<String, byte[]> uploads = server("uploads");
        uploads.put("follow-test.png", png.toByteArray());
        Map<String, String[]> upers = server("upers");
        upers.putIfAbsent("90", new String[] {"90", "2", "半黑", "http://api.example/genki/files/follow-test.png", "", "3"});
        // Uploader 91's row has an empty string where 90's row holds the image address.
        upers.putIfAbsent("91", new String[] {"91", "2", "无头像", "", "", "3"});
        follower();
        LookUpActivity uper = open(LookUpActivity.class, new Intent().putExtra("uid", "90"));
        await("background", () -> image(uper, R.id.img_bg) instanceof BitmapDrawable);
        Bitmap avatar = ((BitmapDrawable) image(uper, R.id.user_avatar)).getBitmap();
        Bitmap background = ((BitmapDrawable) image(uper, R.id.img_bg)).getBitmap();
        // Column 47 is the last black column. The avatar keeps it pure opaque black, while the
        // blur in the background mixes in white from column 48, so its blue byte lands strictly
        // between 60 and 200. Column 5 is far enough from the edge to stay black.
        assertEquals(0xff000000, avatar.getPixel(47, 40));
        int edge = background.getPixel(47, 40) & 0xff;
        assertTrue("blurred edge " + edge, edge > 60 && edge < 200);
        assertEquals(0xff000000, background.getPixel(5, 40));
        // With no avatar address the page falls back to the ic_me_avatar resource and still builds
        // a bitmap background.
        LookUpActivity none = open(LookUpActivity.class, new Intent().putExtra("uid", "91"));
        await("local background", () -> image(none, R.id.img_bg) instanceof BitmapDrawable);
        assertEquals("无头像", text(none, R.id.edt_nikename));
        assertEquals(R.drawable.ic_me_avatar, shadowOf(image(none, R.id.user_avatar)).getCreatedFromResId());
    }
}
