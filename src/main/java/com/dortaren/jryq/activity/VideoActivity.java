/*
 * Plays one article's video and lists its comments, starting from the aid extra. onCreate calls
 * getArticle, whose answer fills lookListItem and sends message 0; handler then binds the views,
 * starts the video and calls getCommentList, whose answer fills listComment and sends message 1.
 * Posting a comment leads to message 2 and liking to message 3. The progress dialog opened by
 * getArticle stays up through the comment request. Every call posts form fields to the same
 * service address through the application's Volley queue with the stored user id, and an empty id
 * is treated as not logged in.
 */
package com.dortaren.jryq.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.adapter.CommentAdapter;
import com.dortaren.jryq.bean.CommentItem;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.SharePreService;
import com.dortaren.jryq.utils.SystemBarTintManager;
import com.dortaren.jryq.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video screen: plays the article's video, shows its details and comments, and lets the user
 * comment on it and like it. Opened with the extra "aid".
 */
public class VideoActivity extends Activity implements View.OnClickListener {
    /**
     * Article id from the intent extra; it is sent with every request and copied into the
     * placeholder comment.
     */
    private String aid;
    /**
     * Filled field by field by getArticle; setdata, setLike and the click handlers read it, and
     * comment and addLike change its counts.
     */
    private LookListItem lookListItem = new LookListItem();
    /**
     * Backs commentAdapter and is never reassigned, only cleared and added to, so the adapter
     * always sees the same list object.
     */
    private ArrayList<CommentItem> listComment = new ArrayList<>();
    private CommentAdapter commentAdapter;
    private NetDialog netDialog;

    private VideoView videoView;
    private TextView txtTitle, txtNick, txtView, txtLike, txtComment, txtSend, txtBack;
    private ImageView imgLike;
    private LinearLayout linLike;
    private ListView listView;
    private EditText edtComment;

    /**
     * Created on the main thread, so each case updates views there: 0 means the article is loaded,
     * 1 the comments are loaded, 2 a comment was posted, and 3 the like call has answered.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    setdata();
                    // The comment list is fetched only after the article is loaded, so the dialog
                    // opened by getArticle stays up until message 1 or an error.
                    getCommentList();
                    break;
                case 1:
                    netDialog.dismiss();
                    commentAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    netDialog.dismiss();
                    edtComment.setText("");
                    // The count is made into a string because setText with an int would look it up
                    // as a resource id.
                    txtComment.setText(lookListItem.totalComment + "");
                    commentAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    netDialog.dismiss();
                    setLike();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_video);
        // The translucent status flag exists only from KITKAT (API 19), which matches the
        // TargetApi on setTranslucentStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        // The tint manager then colours the status bar area black.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.black);

        aid = getIntent().getStringExtra("aid");
        netDialog = new NetDialog(this, R.style.dialog);
        initialize();
        // initialize must run first, because getArticle's answer leads to setdata, which writes to
        // the views found there.
        getArticle();
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // on ORs the flag into the window flags; off clears just that bit and leaves the other
            // flags as they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void initialize() {
        txtBack = (TextView) findViewById(R.id.video_back);
        txtBack.setOnClickListener(this);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // handled: no system dialog when the video cannot be played
                return true;
            }
        });
        txtTitle = (TextView) findViewById(R.id.video_title);
        txtNick = (TextView) findViewById(R.id.video_nick);
        txtView = (TextView) findViewById(R.id.video_view_number);
        linLike = (LinearLayout) findViewById(R.id.video_like_layout);
        imgLike = (ImageView) findViewById(R.id.video_like_img);
        txtLike = (TextView) findViewById(R.id.video_like_number);
        txtComment = (TextView) findViewById(R.id.video_comment_number);
        listView = (ListView) findViewById(R.id.video_comment_list);
        commentAdapter = new CommentAdapter(this, listComment, R.layout.comment_item, 0);
        listView.setAdapter(commentAdapter);
        edtComment = (EditText) findViewById(R.id.video_edt_comment);
        txtSend = (TextView) findViewById(R.id.video_send);
        txtSend.setOnClickListener(this);
    }

    private void setdata() {
        txtTitle.setText(lookListItem.title);
        txtNick.setText(lookListItem.nick);
        // The view count is the server's string with the video_views label appended, e.g. 120
        // followed by the label text.
        txtView.setText(lookListItem.view + getResources().getString(R.string.video_views));
        txtComment.setText(lookListItem.totalComment + "");
        setLike();
        // the uploader and the like act on the loaded article, so they answer only from here on
        txtNick.setOnClickListener(this);
        linLike.setOnClickListener(this);
        // Playback starts as soon as the URI is set; playback errors are swallowed by the listener
        // set in initialize.
        videoView.setVideoURI(Uri.parse(lookListItem.video));
        videoView.start();
    }

    private void setLike() {
        // likeNumber is a String, so setText shows it as plain text.
        txtLike.setText(lookListItem.likeNumber);
        if (lookListItem.isLike) {
            imgLike.setImageResource(R.drawable.ic_video_comm_praised);
        } else {
            imgLike.setImageResource(R.drawable.ic_video_comm_praise);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_back:
                finish();
                break;
            case R.id.video_nick:
                Intent intent = new Intent(VideoActivity.this, LookUpActivity.class);
                intent.putExtra("uid", lookListItem.uid);
                startActivity(intent);
                break;
            case R.id.video_send:
                String content = edtComment.getText().toString().trim();
                if (content.equals("")) {
                    Toast.makeText(VideoActivity.this, getResources().getString(R.string.toast_content_empty), Toast.LENGTH_SHORT).show();
                } else if (SharePreService.getuID(VideoActivity.this).equals("")) {
                    commentAdapter.dialogNoLogin();
                } else {
                    comment(content);
                }
                break;
            case R.id.video_like_layout:
                if (SharePreService.getuID(VideoActivity.this).equals("")) {
                    commentAdapter.dialogNoLogin();
                } else if (!lookListItem.isLike) {
                    addLike();
                }
                break;
        }
    }

    /*文章详情*/
    private void getArticle() {
        // Without a network the method returns before the dialog is shown, and the screen is left
        // unfilled.
        if (!Utils.isNetworkAvailable(VideoActivity.this)) {
            Toast.makeText(VideoActivity.this, getResources().getString(R.string.toast_network_notavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?", new Response
                .Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("wu", "getArticle_s==" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject articleObject = jsonObject.optJSONObject("data");
                    // Every field is copied with opt getters, so a missing key gives an empty
                    // string, 0 or false instead of an exception.
                    lookListItem.aid = articleObject.optString("aid");
                    lookListItem.cover = articleObject.optString("cover");
                    lookListItem.video = articleObject.optString("video");
                    lookListItem.site = articleObject.optString("site");
                    lookListItem.source = articleObject.optString("source");
                    lookListItem.create_time = articleObject.optString("create_time");
                    lookListItem.view = articleObject.optString("view");
                    lookListItem.likeNumber = articleObject.optString("likeNumber");
                    lookListItem.title = articleObject.optString("title");
                    lookListItem.playTime = articleObject.optString("playTime");
                    lookListItem.tag = articleObject.optString("tag");
                    lookListItem.flag = articleObject.optInt("flag");
                    lookListItem.isLike = articleObject.optBoolean("isLike");
                    lookListItem.isShit = articleObject.optBoolean("isShit");
                    lookListItem.shitNumber = articleObject.optString("shitNumber");
                    lookListItem.totalComment = articleObject.optInt("totalComment");

                    JSONObject uperInfo = articleObject.optJSONObject("uperInfo");
                    // The uploader's details sit in the nested uperInfo object; uid is what a
                    // click on the nick later passes to LookUpActivity.
                    lookListItem.uid = uperInfo.optString("uid");
                    lookListItem.nick = uperInfo.optString("nick");
                    lookListItem.type = uperInfo.optString("type");
                    lookListItem.avatar = uperInfo.optString("avatar");

                    // Views are updated through handler case 0, which also starts the comment
                    // request.
                    handler.sendEmptyMessage(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                netDialog.dismiss();
                if ("com.android.volley.TimeoutError".equals(volleyError.getMessage())) {
                    Toast.makeText(VideoActivity.this, getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("service", "Article.GetArticle");
                map.put("aid", aid);
                map.put("userId", SharePreService.getuID(VideoActivity.this));
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /*评论列表*/
    private void getCommentList() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?", new Response
                .Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("wu", "getCommentList_s==" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONArray array = jsonObject.optJSONArray("data");
                    // The list is cleared before it is filled, so a reload replaces the comments
                    // instead of appending to them.
                    listComment.clear();
                    for (int i = 0; i < array.length(); i++) {
                        listComment.add(parseComment(array.optJSONObject(i)));
                    }
                    // With no comments, a single viewType 0 item carrying only aid is added, so
                    // the list holds one such row instead of nothing; parsed comments have
                    // viewType 1.
                    if (listComment.size() == 0) {
                        CommentItem commentItem = new CommentItem();
                        commentItem.aid = aid;
                        commentItem.viewType = 0;
                        listComment.add(commentItem);
                    }
                    handler.sendEmptyMessage(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // This error branch also closes the dialog that getArticle left open.
                netDialog.dismiss();
                if ("com.android.volley.TimeoutError".equals(volleyError.getMessage())) {
                    Toast.makeText(VideoActivity.this, getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("service", "Comment.GetCommentList");
                map.put("aid", aid);
                map.put("userId", SharePreService.getuID(VideoActivity.this));
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Maps one comment object to a CommentItem, with opt getters defaulting any missing key, and
     * marks it viewType 1 to set it apart from the placeholder.
     */
    private CommentItem parseComment(JSONObject commentObject) {
        CommentItem commentItem = new CommentItem();
        commentItem.id = commentObject.optString("id");
        commentItem.aid = commentObject.optString("aid");
        commentItem.content = commentObject.optString("content");
        commentItem.isReply = commentObject.optInt("isReply");
        commentItem.userId = commentObject.optString("userId");
        commentItem.avatar = commentObject.optString("avatar");
        commentItem.nick = commentObject.optString("nick");
        commentItem.replyUserId = commentObject.optString("replyUserId");
        commentItem.replyNick = commentObject.optString("replyNick");
        commentItem.replyAvatar = commentObject.optString("replyAvatar");
        commentItem.replyContent = commentObject.optString("replyContent");
        commentItem.likeNumber = commentObject.optString("likeNumber");
        commentItem.datetime = commentObject.optString("datetime");
        commentItem.isLike = commentObject.optBoolean("isLike");
        commentItem.viewType = 1;
        return commentItem;
    }

    /*评论视频*/
    private void comment(final String content) {
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?", new Response
                .Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("wu", "comment_s==" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject commentObject = jsonObject.optJSONObject("data");
                    // The placeholder is removed before the first real comment goes in; it is
                    // recognised as exactly one item of viewType 0.
                    if (listComment.size() == 1 && listComment.get(0).viewType == 0) {
                        listComment.clear();
                    }
                    // The new comment goes in at index 0 and the local total rises by one without
                    // reloading the list, e.g. 4 becomes 5.
                    listComment.add(0, parseComment(commentObject));
                    lookListItem.totalComment++;
                    handler.sendEmptyMessage(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                netDialog.dismiss();
                if ("com.android.volley.TimeoutError".equals(volleyError.getMessage())) {
                    Toast.makeText(VideoActivity.this, getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("service", "Comment.Comment");
                map.put("userId", SharePreService.getuID(VideoActivity.this));
                map.put("aid", aid);
                // Avatar and nick come from the stored preferences and are sent along with isReply
                // 0.
                map.put("avatar", SharePreService.getUserAvatar(VideoActivity.this));
                map.put("nick", SharePreService.getUserName(VideoActivity.this));
                map.put("content", content);
                map.put("isReply", "0");
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /*点赞视频*/
    private void addLike() {
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?", new Response
                .Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("wu", "addLike_s==" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean data = jsonObject.optBoolean("data");
                    if (data) {
                        lookListItem.isLike = true;
                        // likeNumber is held as a String, so it is parsed, raised and turned back
                        // into text, e.g. "12" becomes "13".
                        lookListItem.likeNumber = String.valueOf(Integer.valueOf(lookListItem.likeNumber) + 1);
                    }
                    // Message 3 is sent whether or not the server agreed, so the dialog always
                    // closes; on false the like view is redrawn unchanged.
                    handler.sendEmptyMessage(3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                netDialog.dismiss();
                if ("com.android.volley.TimeoutError".equals(volleyError.getMessage())) {
                    Toast.makeText(VideoActivity.this, getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("service", "User.addLike");
                map.put("userId", SharePreService.getuID(VideoActivity.this));
                map.put("aid", aid);
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }
}
