/*
 * Robolectric tests cover the Me tab's screens: the about and agreement text, the feedback and
 * suggested-video forms that post to StubServer, and how several screens behave with no active
 * network. Forms are filled by setting EditText text and clicking the action bar's send item.
 * Results are checked through toasts, whether the screen is finishing, and the rows the server
 * kept for the logged-in user id. offline clears the shadow ConnectivityManager's active network,
 * so it must run before the screen under test makes its request.
 */
package com.dortaren.jryq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.dortaren.jryq.activity.AboutusActivity;
import com.dortaren.jryq.activity.AddVideoActivity;
import com.dortaren.jryq.activity.AgreementActivity;
import com.dortaren.jryq.activity.FeedBackActivity;
import com.dortaren.jryq.activity.LoginActivity;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.activity.MeHistoryActivity;
import com.dortaren.jryq.activity.VideoActivity;
import com.dortaren.jryq.utils.SharePreService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class MeScreensTest extends AppTestBase {

    /**
     * Launches MainActivity, switches to the Me tab and lets its posted work run.
     */
    private MainActivity meTab() {
        MainActivity main = launch();
        main.findViewById(R.id.tab_me).performClick();
        settle();
        return main;
    }

    /**
     * Clicks a row on the Me tab and returns the activity that click started, which must be of the
     * given type.
     */
    private <T extends Activity> T row(MainActivity main, int id, Class<T> type) {
        main.findViewById(id).performClick();
        return next(main, type);
    }

    /**
     * The send item is looked up from the window's decor view because it sits in the action bar;
     * settle lets the request and its toast run.
     */
    private static void send(Activity screen) {
        screen.getWindow().getDecorView().findViewById(R.id.action_send).performClick();
        settle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Collects each kept row whose first element is uid, joined with '|', so the row {uid, "A
     * cat"} becomes "uid|A cat". The loop holds the server's monitor so that reading does not
     * overlap changes made under the same lock.
     */
    private static List<String> sent(List<String[]> kept, String uid) {
        List<String> out = new ArrayList<>();
        synchronized (server()) {
            for (String[] row : kept) {
                if (row[0].equals(uid)) {
                    out.add(String.join("|", row));
                }
            }
        }
        return out;
    }

    /**
     * Fails with a message when StubServer.running is not set.
     */
    private static StubServer server() {
        assertNotNull("the server stand-in runs in this JVM", StubServer.running);
        return StubServer.running;
    }

    /**
     * A null active network makes the app's network check treat the device as offline.
     */
    private void offline() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Counts data rows only, using the wrapped adapter when headers or footers were added.
     */
    private static int rows(AdapterView<?> list) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        return adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : adapter.getCount();
    }

    private String notAvailable() {
        return context.getString(R.string.toast_network_notavailable);
    }

    /** About us shows the app's name, version name and text; Agreement its text; back closes. */
    @Test
    public void aboutAndAgreementShowTheirText() throws Exception {
        // The version name comes from the package manager and must be non-empty, or the
        // version-line check below would prove nothing.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertFalse(version.isEmpty());
        MainActivity main = meTab();
        AboutusActivity about = row(main, R.id.rel_me_aboutus, AboutusActivity.class);
        List<String> shown = texts(about.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.app_name)));
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.aboutus_version) + version));
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.aboutus_text)));
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.aboutus_title)));
        // The home (up) item finishes About.
        about.getWindow().getDecorView().findViewById(R.id.action_home).performClick();
        assertTrue(about.isFinishing());

        // Agreement opens from the same main activity after About has finished.
        AgreementActivity agreement = row(main, R.id.rel_me_agreement, AgreementActivity.class);
        shown = texts(agreement.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.agreement_text)));
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.agreement_title)));
    }

    /** Sent feedback reaches the server under the user, then a toast and the screen closes. */
    @Test
    public void feedbackReachesServer() throws Exception {
        String uid = login("t-" + System.nanoTime(), "fb");
        FeedBackActivity screen = row(meTab(), R.id.rel_me_feedback, FeedBackActivity.class);
        // The text is sent trimmed, so the kept row is "uid|more cats, please".
        type(screen, R.id.edt_feedback, "  more cats, please  ");
        send(screen);
        await("the screen closes", screen::isFinishing);
        assertEquals(context.getString(R.string.toast_feedback_success), toast());
        assertEquals(List.of(uid + "|more cats, please"), sent(server().feedback, uid));
    }

    /** A suggested address and title reach the server under the user; the screen closes. */
    @Test
    public void addVideoReachesServer() throws Exception {
        String uid = login("t-" + System.nanoTime(), "av");
        AddVideoActivity screen = row(meTab(), R.id.rel_me_add_video, AddVideoActivity.class);
        type(screen, R.id.edt_addvideo_url, "http://videos.example/v/42");
        type(screen, R.id.edt_addvideo_title, "A cat");
        send(screen);
        await("the screen closes", screen::isFinishing);
        assertEquals(context.getString(R.string.toast_addvideo_success), toast());
        assertEquals(List.of(uid + "|http://videos.example/v/42|A cat"), sent(server().suggestedVideos, uid));
    }

    /** Empty or blank feedback and an empty address toast, send nothing and stay open. */
    @Test
    public void emptyFieldsToastAndSendNothing() throws Exception {
        String uid = login("t-" + System.nanoTime(), "empty");
        MainActivity main = meTab();
        FeedBackActivity feedback = row(main, R.id.rel_me_feedback, FeedBackActivity.class);
        // Both the empty string and spaces alone count as empty content.
        for (String text : new String[] {"", "   "}) {
            type(feedback, R.id.edt_feedback, text);
            send(feedback);
            assertEquals(context.getString(R.string.toast_content_empty), toast());
        }
        assertFalse(feedback.isFinishing());

        AddVideoActivity add = row(main, R.id.rel_me_add_video, AddVideoActivity.class);
        // An address of spaces alone is refused even when a title is given.
        type(add, R.id.edt_addvideo_url, " ");
        type(add, R.id.edt_addvideo_title, "no address");
        send(add);
        assertEquals(context.getString(R.string.toast_addvideo_url_empty), toast());
        assertFalse(add.isFinishing());
        // settle lets any queued request run before the checks that nothing reached the server.
        settle();
        assertEquals(List.of(), sent(server().feedback, uid));
        assertEquals(List.of(), sent(server().suggestedVideos, uid));
    }

    /** Offline, the start screen and Explore's uploaders toast and load nothing; the new stars have no check and load. */
    @Test
    public void offlineStartAndExploreUploadersLoadNothing() throws Exception {
        offline();
        MainActivity main = launch();
        assertEquals(notAvailable(), toast());
        PullToRefreshListView feed = main.findViewById(R.id.recommend_listview);
        assertEquals(0, rows(feed.getRefreshableView()));

        // reset clears earlier toasts so the next check sees only the one from Explore.
        ShadowToast.reset();
        main.findViewById(R.id.tab_find).performClick();
        settle();
        assertEquals(notAvailable(), toast());
        assertEquals(0, rows(main.findViewById(R.id.gridView_up)));
        // The expected number of new stars is asked from the server directly; that grid loads even
        // offline, so it must reach the count.
        int stars = call("service=Explore.GetUperStarList&page=1&userId=").getJSONArray("data").length();
        assertTrue(stars > 0);
        await("the new stars", () -> rows(main.findViewById(R.id.gridView_nethot)) == stars);
    }

    /** Offline, the Me tab's version update and login toast and ask nothing. */
    @Test
    public void offlineVersionUpdateAndLoginAskNothing() {
        offline();
        MainActivity main = meTab();
        ShadowToast.reset();
        main.findViewById(R.id.rel_me_versionupdate).performClick();
        settle();
        assertEquals(notAvailable(), toast());
        Dialog shown = ShadowDialog.getLatestDialog();
        // Either no dialog was ever shown, or the latest one is closed.
        assertTrue("no update dialog", shown == null || !shown.isShowing());

        ShadowToast.reset();
        main.findViewById(R.id.btn_login).performClick();
        // The rel_qq_login row of the login dialog opens LoginActivity, which toasts while offline
        // and stores no uid, so the Me tab still shows the login button after switching tabs.
        ShadowDialog.getLatestDialog().findViewById(R.id.rel_qq_login).performClick();
        next(main, LoginActivity.class);
        settle();
        assertEquals(notAvailable(), toast());
        assertEquals("", SharePreService.getuID(context));
        main.findViewById(R.id.tab_home).performClick();
        main.findViewById(R.id.tab_me).performClick();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
    }

    /** Offline, history and the video screen toast; the server's history stays as it was. */
    @Test
    public void offlineHistoryAndVideoAskNothing() throws Exception {
        String uid = login("t-" + System.nanoTime(), "off");
        // Reading article 1 while online records exactly one history entry on the server.
        call("service=Article.GetArticle&aid=1&userId=" + uid);
        MainActivity main = meTab();
        // Going offline only after the Me tab has loaded means only the history and video screens
        // see the lost network.
        offline();
        MeHistoryActivity history = row(main, R.id.rel_me_history, MeHistoryActivity.class);
        assertEquals(notAvailable(), toast());
        PullToRefreshListView list = history.findViewById(R.id.mehistory_listview);
        assertEquals(0, rows(list.getRefreshableView()));

        open(VideoActivity.class, new Intent().putExtra("aid", "2"));
        assertEquals(notAvailable(), toast());
        // Opening video 2 offline must not add a history entry, so the server still lists one.
        assertEquals(1, call("service=Article.GetArticleListHis&page=1&userId=" + uid).getJSONArray("data").length());
    }
}
