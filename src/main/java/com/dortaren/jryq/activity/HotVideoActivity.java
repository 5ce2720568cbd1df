/*
 * Shows a paged, pull-to-refresh list of videos for the service named by the launching intent, and
 * opens a video screen when a row is tapped. onCreate reads the title and url extras, builds the
 * list and asks for page 1. getListRank posts the request; its callbacks append parsed rows to
 * listItem and signal the handler, which refreshes the adapter, ends the pull indicator and closes
 * the progress dialog. Reaching the last row asks for the next page, and a pull-down clears
 * everything and starts again from page 1.
 */
package com.dortaren.jryq.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.adapter.LookItemAdapter;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.SharePreService;
import com.dortaren.jryq.utils.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the back button, the pull-down gesture and the last row becoming visible; those two
 * list events drive all paging.
 */
public class HotVideoActivity extends Activity implements View.OnClickListener, PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener {
    private PullToRefreshListView listView;
    private TextView actionTitle;
    private String title, url;
    private LookItemAdapter itemAdapter;
    /**
     * Backing list shared with the adapter: loads append to it, a refresh clears it, and row
     * clicks index into it.
     */
    private ArrayList<LookListItem> listItem = new ArrayList<>();
    /**
     * Page number sent to the server, starting at 1; it is pre-incremented before each load-more
     * request and stepped back if that load fails.
     */
    private int page = 1;
    private ImageView imgBack;
    private NetDialog netDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen in the application-wide activity list.
        FocusApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_hotvideo);
        // FLAG_TRANSLUCENT_STATUS only exists from API 19, so older devices skip it and keep just
        // the tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.black);

        // The dialog must exist before getListRank runs, because that method shows it straight
        // away.
        netDialog = new NetDialog(HotVideoActivity.this, R.style.dialog);
        // title picks the adapter mode and the header text; url becomes the request's service
        // parameter.
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        // Views and the adapter are set up before the first request, since the handler touches
        // both when the response arrives.
        initialize();
        getListRank(page, 0);
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // ORs the flag in to turn translucency on, or masks it out with its complement to turn
            // it off.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void initialize() {
        actionTitle = (TextView) findViewById(R.id.action_title);
        TextPaint textPaint = actionTitle.getPaint();
        textPaint.setFakeBoldText(true);
        actionTitle.setText(title);
        listView = (PullToRefreshListView) findViewById(R.id.hotvideo_listview);
        imgBack = (ImageView) this.findViewById(R.id.action_back);
        imgBack.setOnClickListener(this);
        // title must be non-null and equal one of these two strings; they select the adapter's
        // last argument, 1 or 0.
        if (title.equals("热门视频")) {
            itemAdapter = new LookItemAdapter(this, listItem, R.layout.listview_item, 1);
        } else if (title.equals("小编喜欢")) {
            itemAdapter = new LookItemAdapter(this, listItem, R.layout.listview_item, 0);
        }
        listView.setAdapter(itemAdapter);
        listView.setOnLastItemVisibleListener(this);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HotVideoActivity.this,
                        VideoActivity.class);
                // Click positions run one ahead of listItem, so position 1 maps to listItem index
                // 0.
                intent.putExtra("aid", listItem.get(position - 1).aid);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
        }
    }

    /**
     * 获取热门视频的方法
     *
     * @param pager
     * @param what
     */
    private void getListRank(final int pager, final int what) {
        // The dialog stays up until the handler or the error listener dismisses it.
        netDialog.show();
        // POST whose form body comes from getParams below; Volley delivers both callbacks on the
        // main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("wu", "HotVideoActivity_s==" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // An empty array past page 1 means the list has ended, so 4001 shows a toast;
                    // on page 1 an empty array falls through and just ends the refresh with an
                    // empty list.
                    if (jsonArray.length() == 0 && pager != 1) {
                        handler.sendEmptyMessage(4001);
                        return;
                    }
                    // Each array element becomes one LookListItem appended to listItem; the opt
                    // getters give "", 0 or false for missing keys.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObject = jsonArray.optJSONObject(i);
                        LookListItem lookListItem = new LookListItem();
                        lookListItem.aid = itemObject.optString("aid");
                        lookListItem.cover = itemObject.optString("cover");
                        lookListItem.video = itemObject.optString("video");
                        lookListItem.site = itemObject.optString("site");
                        lookListItem.source = itemObject.optString("source");
                        lookListItem.create_time = itemObject.optString("create_time");
                        lookListItem.view = itemObject.optString("view");
                        lookListItem.likeNumber = itemObject.optString("likeNumber");
                        lookListItem.title = itemObject.optString("title");
                        lookListItem.playTime = itemObject.optString("playTime");
                        lookListItem.tag = itemObject.optString("tag");
                        lookListItem.flag = itemObject.optInt("flag");
                        lookListItem.isLike = itemObject.optBoolean("isLike");
                        lookListItem.isShit = itemObject.optBoolean("isShit");
                        lookListItem.shitNumber = itemObject.optString("shitNumber");

                        // Uploader details come from the nested uperInfo object of each element.
                        JSONObject uperinfoObject = itemObject.optJSONObject("uperInfo");
                        lookListItem.uid = uperinfoObject.optString("uid");
                        lookListItem.nick = uperinfoObject.optString("nick");
                        lookListItem.type = uperinfoObject.optString("type");
                        lookListItem.avatar = uperinfoObject.optString("avatar");

                        listItem.add(lookListItem);
                    }
                    // what tells the handler which request this was: 0 for a first load or
                    // refresh, 1 for load-more.
                    handler.sendEmptyMessage(what);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A load-more whose JSON fails to parse rolls page back; for example page 2
                    // fails, page returns to 1, and the next scroll to the bottom asks for 2
                    // again.
                    if (what == 1) {
                        page--;
                    }
                    handler.sendEmptyMessage(what);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                netDialog.dismiss();
                // Only a timeout gets a toast; other network errors just close the dialog and end
                // the pull.
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(HotVideoActivity.this, getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
                // The page was not loaded: the pull ends and the next one asks for it again.
                if (what == 1) {
                    page--;
                }
                handler.sendEmptyMessage(what);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("service", url);
                // The service name decides the extra parameter: the ranking service gets a day
                // range, the editor-likes service gets the stored user id.
                if (url.equals("Article.getListRank")) {
                    params.put("type", "day");
                } else if (url.equals("Article.getListEditorLike")) {
                    params.put("userId", SharePreService.getuID(HotVideoActivity.this));
                }
                params.put("page", pager + "");
                return params;
            }
        };
        // Caching is off so each page is fetched fresh from the server.
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Built during construction on the main thread, so messages are handled on the UI thread where
     * views may be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cases 0 and 1 both refresh the adapter and close the pull indicator; 101 only
            // refreshes; 4001 only shows the no-data toast.
            switch (msg.what) {
                case 0:
                    itemAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    break;
                case 1:
                    itemAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    break;
                case 101:
                    itemAdapter.notifyDataSetChanged();
                    break;
                case 4001:
                    Toast.makeText(HotVideoActivity.this, getResources().getString(R.string.toast_no_data), Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs for every message, so each response path closes the dialog.
            netDialog.dismiss();
        }
    };

    @Override
    public void onLastItemVisible() {
        // The pre-increment means that after page 1 is shown, this asks for page 2.
        getListRank(++page, 1);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Clearing and notifying first empties the screen before page is reset and page 1 is
        // fetched with what 0.
        listItem.clear();
        itemAdapter.notifyDataSetChanged();
        page = 1;
        getListRank(page, 0);
    }
}
