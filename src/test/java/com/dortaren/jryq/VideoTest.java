/*
 * Tests the video screen: its details and player, writing and replying to comments, liking the
 * video and comments, and the comment more menu. Tests create users with user() and comments with
 * post(), open VideoActivity for an aid through video(), and wait in loaded() until the comment
 * list has a row. They then drive the views and check the screen against the server's records read
 * by comments() and article(). row() and rowText() select a position before reading it, because a
 * ListView only has child views for the rows on screen.
 */
package com.dortaren.jryq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dortaren.jryq.activity.LookUpActivity;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.activity.VideoActivity;
import com.dortaren.jryq.bean.CommentItem;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.utils.SharePreService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import stubserver.StubServer;

public class VideoTest extends AppTestBase {

    /** A feed row opens the video screen with its details and video; the nick opens the uploader. */
    @Test
    public void feedRowOpensVideoScreen() throws Exception {
        MainActivity main = launch();
        ListView feed = ((PullToRefreshListView) main.findViewById(R.id.recommend_listview)).getRefreshableView();
        // Needs more than three rows so that position 3 exists.
        await("feed", () -> feed.getAdapter().getCount() > 3);
        String aid = ((LookListItem) feed.getAdapter().getItem(3)).aid;
        feed.performItemClick(null, 3, 3);
        VideoActivity video = loaded(next(main, VideoActivity.class));
        JSONObject now = article(aid);
        JSONObject uper = now.getJSONObject("uperInfo");
        // The title, nick, view count, likes and comments are joined with "|" and compared in one
        // assertion. The view count is read from the server after the screen opened, and the test
        // expects it to be one higher than the count shown.
        assertEquals(String.join("|", now.getString("title"), uper.getString("nick"), (now.getInt("view") - 1) + "次播放",
                now.getString("likeNumber"), now.getString("totalComment")), text(video, R.id.video_title) + "|"
                + text(video, R.id.video_nick) + "|" + text(video, R.id.video_view_number) + "|"
                + text(video, R.id.video_like_number) + "|" + text(video, R.id.video_comment_number));
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
        assertEquals(now.getString("video"), player.getVideoURIString());
        // The player must hold the article's video URI and be in the started state.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        video.findViewById(R.id.video_nick).performClick();
        // peekNextStartedActivity() leaves the intent in place, so next() can still take it and
        // check it is LookUpActivity.
        assertEquals(uper.getString("uid"), shadowOf(video).peekNextStartedActivity().getStringExtra("uid"));
        next(video, LookUpActivity.class);
    }

    /** No comment shows the no-comment row; a comment: empty toasts, logged out asks to log in, else sent. */
    @Test
    public void writeComment() throws Exception {
        String aid = aidWithoutComments();
        VideoActivity video = video(aid);
        // The single row is the no-comment placeholder.
        assertEquals(1, list(video).getAdapter().getCount());
        assertEquals(context.getString(R.string.video_no_comment), ((TextView) row(video, 0)).getText().toString());
        EditText edit = video.findViewById(R.id.video_edt_comment);
        // Text of only spaces counts as empty and must toast without sending.
        edit.setText("  ");
        video.findViewById(R.id.video_send).performClick();
        assertEquals(context.getString(R.string.toast_content_empty), toast());

        edit.setText("nice one");
        video.findViewById(R.id.video_send).performClick();
        // No user() has run yet in this test, so sending asks to log in, and the server must still
        // hold no comments for the aid.
        loginDialogOffersQqAndWeChat();
        assertEquals(0, comments(aid, "").length());

        // After logging in, the same text is still in the edit box, so tapping send again posts
        // it.
        String uid = user("writer");
        video.findViewById(R.id.video_send).performClick();
        // viewType 1 marks a real comment row; the count stays 1 because the comment replaces the
        // placeholder.
        await("comment shown", () -> item(video, 0).viewType == 1);
        assertEquals(1, list(video).getAdapter().getCount());
        assertEquals("nice one", rowText(video, 0, R.id.new_comm_content));
        assertEquals("writer", rowText(video, 0, R.id.new_comm_nike));
        assertEquals("1", text(video, R.id.video_comment_number));
        assertEquals("", edit.getText().toString());
        JSONObject held = comments(aid, uid).getJSONObject(0);
        assertEquals(uid + " nice one", held.getString("userId") + " " + held.getString("content"));
    }

    /** Liking the video needs a login, then counts once and lists it in likes and history. */
    @Test
    public void likeVideo() throws Exception {
        // Before user() runs, liking must ask to log in.
        video("23").findViewById(R.id.video_like_layout).performClick();
        loginDialogOffersQqAndWeChat();

        String uid = user("liker");
        // Reopens the screen after logging in so it reads the new user.
        VideoActivity video = video("23");
        // The expected count is the shown count plus one.
        String liked = String.valueOf(Integer.parseInt(text(video, R.id.video_like_number)) + 1);
        video.findViewById(R.id.video_like_layout).performClick();
        await("liked", () -> text(video, R.id.video_like_number).equals(liked));
        assertEquals(R.drawable.ic_video_comm_praised, drawable(video.findViewById(R.id.video_like_img)));
        // A second tap must not count again, neither on screen nor on the server.
        video.findViewById(R.id.video_like_layout).performClick();
        settle();
        assertEquals(liked, text(video, R.id.video_like_number));
        assertEquals(liked, article("23").getString("likeNumber"));
        // Both the likes and the history lists for this user must start with aid 23.
        for (String list : new String[] {"Fav", "His"}) {
            assertEquals("23", call("service=Article.GetArticleList" + list + "&page=1&userId=" + uid)
                    .getJSONArray("data").getJSONObject(0).getString("aid"));
        }
    }

    /** A reply to a comment: empty text toasts, sent it shows at the top quoting the comment. */
    @Test
    public void replyToComment() throws Exception {
        // The author's comment is posted straight to the server, then a second user logs in to
        // reply to it.
        String author = user("author");
        post(author, "author", "9", "original");
        String uid = user("replier");
        VideoActivity video = video("9");
        int count = list(video).getAdapter().getCount();
        // Tapping the comment opens the reply dialog, whose hint names the author after the
        // comment_back_ text.
        row(video, 0).findViewById(R.id.comment_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edt_writecomment);
        assertEquals(context.getString(R.string.comment_back_) + "author", edit.getHint().toString());
        dialog.findViewById(R.id.lin_send_comment).performClick();
        assertEquals(context.getString(R.string.toast_content_empty), toast());
        assertTrue(dialog.isShowing());

        edit.setText("my reply");
        dialog.findViewById(R.id.lin_send_comment).performClick();
        // The reply is added as one more row at the top, quoting the original's nick and content.
        await("reply shown", () -> list(video).getAdapter().getCount() == count + 1);
        assertEquals("my reply", rowText(video, 0, R.id.new_comm_content));
        assertEquals("author", rowText(video, 0, R.id.old_comm_nike));
        assertEquals("original", rowText(video, 0, R.id.old_comm_content));
        assertEquals(View.VISIBLE, row(video, 0).findViewById(R.id.old_layout_all).getVisibility());
        JSONObject held = comments("9", uid).getJSONObject(0);
        // The server record must carry isReply 1, the author's uid and the quoted content.
        assertEquals("1 " + author + " original", held.getInt("isReply") + " " + held.getString("replyUserId") + " "
                + held.getString("replyContent"));
    }

    /** Logged out, reply and like ask to log in and the more menu opens; logged in, a like counts once. */
    @Test
    public void likeCommentOnceAfterLogin() throws Exception {
        post(user("author"), "author", "17", "likeme");
        // Clears the stored uid so the screen opens as a guest.
        SharePreService.setuID(context, "");
        VideoActivity guest = video("17");
        // Both replying (comment_layout) and liking (comment_top_layout) must ask a guest to log
        // in.
        for (int id : new int[] {R.id.comment_layout, R.id.comment_top_layout}) {
            row(guest, 0).findViewById(id).performClick();
            loginDialogOffersQqAndWeChat();
        }
        // The more menu opens for a guest with report present and delete hidden.
        row(guest, 0).findViewById(R.id.comment_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing() && menu.findViewById(R.id.action_report) != null);
        assertEquals(View.GONE, menu.findViewById(R.id.action_delete).getVisibility());

        String uid = user("fan");
        VideoActivity video = video("17");
        assertEquals("0", rowText(video, 0, R.id.textView_comment_number));
        row(video, 0).findViewById(R.id.comment_top_layout).performClick();
        await("liked", () -> "1".equals(rowText(video, 0, R.id.textView_comment_number)));
        assertEquals(R.drawable.ic_video_comm_praised, drawable(row(video, 0).findViewById(R.id.img_comment_islike)));
        // A second tap must leave the count at 1 on screen and on the server.
        row(video, 0).findViewById(R.id.comment_top_layout).performClick();
        settle();
        assertEquals("1", rowText(video, 0, R.id.textView_comment_number));
        assertEquals("1", comments("17", uid).getJSONObject(0).getString("likeNumber"));
    }

    /** Comments newest first; the more menu: delete only for one's own, delete and report reach the server. */
    @Test
    public void moreMenuDeleteOwnReportOthers() throws Exception {
        // The other user's comment is posted first, so with newest first the owner's "mine" is row
        // 0 and "theirs" is row 1.
        String othersId = post(user("other"), "other", "28", "theirs").getString("id");
        String uid = user("owner");
        String ownId = post(uid, "owner", "28", "mine").getString("id");
        VideoActivity video = video("28");
        int count = list(video).getAdapter().getCount();
        assertEquals("mine", rowText(video, 0, R.id.new_comm_content));
        assertEquals("theirs", rowText(video, 1, R.id.new_comm_content));

        row(video, 1).findViewById(R.id.comment_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, menu.findViewById(R.id.action_delete).getVisibility());
        menu.findViewById(R.id.action_report).performClick();
        await("reported", () -> context.getString(R.string.toast_report_success).equals(toast()));
        // The last report recorded by the stub server holds the reporter's uid and the reported
        // comment's id.
        String[] report = StubServer.running.reports.get(StubServer.running.reports.size() - 1);
        assertEquals(uid + " " + othersId, report[0] + " " + report[1]);

        row(video, 0).findViewById(R.id.comment_more).performClick();
        Dialog own = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, own.findViewById(R.id.action_delete).getVisibility());
        own.findViewById(R.id.action_delete).performClick();
        await("deleted", () -> list(video).getAdapter().getCount() == count - 1);
        assertEquals(context.getString(R.string.toast_comment_del_success), toast());
        assertEquals(othersId, item(video, 0).id);
        // The deleted id is checked against the serialised list, so any remaining record with that
        // id fails the test.
        assertFalse(comments("28", uid).toString().contains("\"id\":\"" + ownId + "\""));
    }

    /**
     * Confirming the not-logged-in dialog must close it and open a login-choice dialog that has QQ
     * and WeChat rows.
     */
    private static void loginDialogOffersQqAndWeChat() {
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue("not-logged-in dialog", ask.isShowing() && ask.findViewById(R.id.btn_ensure) != null);
        ask.findViewById(R.id.btn_ensure).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing() && !ask.isShowing());
        assertNotNull(choose.findViewById(R.id.rel_qq_login));
        assertNotNull(choose.findViewById(R.id.rel_weixin_login));
    }

    private VideoActivity video(String aid) {
        return loaded(open(VideoActivity.class, new Intent().putExtra("aid", aid)));
    }

    /**
     * Any row counts, the placeholder included; the settle afterwards lets the details and player
     * finish updating.
     */
    private static VideoActivity loaded(VideoActivity video) {
        await("video screen", () -> list(video).getAdapter().getCount() > 0);
        settle();
        return video;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.video_comment_list);
    }

    private static CommentItem item(Activity a, int position) {
        return (CommentItem) list(a).getAdapter().getItem(position);
    }

    /**
     * setSelection brings the position on screen. The child index is position minus the first
     * visible position, with the position used directly as a child position.
     */
    private static View row(Activity a, int position) {
        ListView list = list(a);
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(Activity a, int position, int id) {
        return ((TextView) row(a, position).findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the image's drawable was created from, so tests can compare it with
     * R.drawable ids.
     */
    private static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * System.nanoTime() makes each login name distinct; nick becomes the name shown on comments.
     */
    private String user(String nick) throws Exception {
        return login("t-" + System.nanoTime(), nick);
    }

    /**
     * Posts a top-level comment (isReply=0) with an empty avatar and returns the server's data
     * object, whose id tests use later.
     */
    private static JSONObject post(String uid, String nick, String aid, String content) throws Exception {
        return call("service=Comment.Comment&isReply=0&avatar=&userId=" + uid + "&aid=" + aid + "&nick=" + nick
                + "&content=" + content).getJSONObject("data");
    }

    /**
     * An empty uid lists the comments without naming a user.
     */
    private static JSONArray comments(String aid, String uid) throws Exception {
        return call("service=Comment.GetCommentList&aid=" + aid + "&userId=" + uid).getJSONArray("data");
    }

    /**
     * Counts down from 32 and returns the first aid with no comments for an empty uid.
     */
    private static String aidWithoutComments() throws Exception {
        int aid = 32;
        while (comments(String.valueOf(aid), "").length() > 0) {
            aid--;
        }
        return String.valueOf(aid);
    }

    private static JSONObject article(String aid) throws Exception {
        return call("service=Article.GetArticle&aid=" + aid).getJSONObject("data");
    }
}
