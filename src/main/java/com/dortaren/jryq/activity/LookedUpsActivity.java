/*
 * Shows a grid of the uploaders the signed-in user follows, fetched page by page from a POST
 * service, and opens an uploader's screen when one is tapped. Volley callbacks parse each page
 * into items, the list that also backs the adapter. They then post a code to handler, which
 * refreshes the adapter, ends the pull animation and dismisses the loading dialog. A pull-down
 * clears items and reloads page 1, and a pull-up advances page and appends the next page. The page
 * field moves in step with the requests: it is raised before a next-page call and lowered again
 * when that call fails.
 */
package com.dortaren.jryq.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.adapter.FindItemAdapter;
import com.dortaren.jryq.bean.FindGridviewItem;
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
 * Acts as its own pull-to-refresh listener, as the click listener for the back image and as the
 * item listener for the grid.
 */
public class LookedUpsActivity extends Activity implements PullToRefreshBase.OnRefreshListener2,
        View.OnClickListener, AdapterView.OnItemClickListener {
    private PullToRefreshGridView gridView;
    private FindItemAdapter itemAdapter;
    private ImageView imgBack;
    private NetDialog netDialog;
    /**
     * Used by both the adapter and onItemClick, so a tapped position indexes straight into this
     * list. It is cleared only on pull-down.
     */
    private ArrayList<FindGridviewItem> items = new ArrayList<>();
    /**
     * Last page number requested: 1 after a reload, raised by one per pull-up and lowered back
     * when that page's request fails.
     */
    private int page = 1;
    private TextView txtLookNotData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lookedups);
        // The translucent-status flag exists only from API 19, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.black);
        // Views and the adapter must exist before the first request, because its callbacks touch
        // gridView, itemAdapter and txtLookNotData. The dialog is created next, before
        // getFollowUper calls show on it.
        initialize();
        netDialog = new NetDialog(this, R.style.dialog);
        page = 1;
        // The first load uses code 0, the same path as a pull-down reload; items is still empty
        // here, so nothing needs clearing.
        getFollowUper(page, 0);
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        // Sets or clears only the translucent-status bit and leaves the other window flags as they
        // were, then writes the attributes back so the window applies them.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void initialize() {
        gridView = (PullToRefreshGridView) findViewById(R.id.gridView);
        // items is handed to the adapter, and this class only changes that list and then calls
        // notifyDataSetChanged; it never swaps in a new adapter.
        itemAdapter = new FindItemAdapter(LookedUpsActivity.this, items,
                R.layout.find_item, 0);
        gridView.setAdapter(itemAdapter);
        gridView.setOnRefreshListener(this);
        gridView.setOnItemClickListener(this);
        imgBack = (ImageView) findViewById(R.id.action_back);
        imgBack.setOnClickListener(this);
        txtLookNotData = (TextView) findViewById(R.id.look_notdata);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Requests one page of followed uploaders. pager is the page number sent to the server. what
     * is the handler code posted once the rows are appended: 0 for a reload, 1 for a next page.
     * Rows are always appended to items, so callers clear items first when reloading.
     */
    private void getFollowUper(final int pager, final int what) {
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://api.example/genki/?", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("wu", "FindFragment_nethot==" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // An empty data array on a later page means there is nothing more to load, so
                    // 444 shows a toast. On page 1 it means the follow list is empty, so 445 shows
                    // the no-data text.
                    if (jsonArray.length() == 0 && pager != 1) {
                        handler.sendEmptyMessage(444);
                    } else if (jsonArray.length() == 0 && pager == 1) {
                        handler.sendEmptyMessage(445);
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject uperObject = jsonArray.optJSONObject(i);
                            FindGridviewItem gridviewItem = new FindGridviewItem();
                            gridviewItem.uid = uperObject.optString("uid");
                            gridviewItem.nick = uperObject.optString("nick");
                            gridviewItem.avatar = uperObject.optString("avatar");
                            gridviewItem.intro = uperObject.optString("intro");
                            gridviewItem.type = uperObject.optString("type");
                            gridviewItem.fansNumber = uperObject
                                    .optString("fansNumber");
                            gridviewItem.videoNumber = uperObject.optString("videoNumber");
                            gridviewItem.isFollow = uperObject.optBoolean("isFollow");
                            items.add(gridviewItem);
                        }
                        // The adapter is refreshed from the handler only after every row of this
                        // page is in items.
                        handler.sendEmptyMessage(what);
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not JSON or has no data array. No handler message
                    // is sent, so this block itself dismisses the dialog and ends the pull
                    // animation, and a failed pull-up steps page back.
                    e.printStackTrace();
                    netDialog.dismiss();
                    gridView.onRefreshComplete();
                    if (what == 1) {
                        page--;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The page was not loaded, so a pull-up asks for the same page again.
                netDialog.dismiss();
                gridView.onRefreshComplete();
                if (what == 1) {
                    page--;
                }
            }
        }) {
            // The body carries pager, the value captured when getFollowUper was called, not the
            // page field, which may have moved since.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("service", "User.getFollowUper");
                map.put("userId",
                        SharePreService.getuID(LookedUpsActivity.this));
                map.put("page", pager + "");
                return map;
            }
        };

        stringRequest.setShouldCache(true);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        Log.e("wu", "刷新");
        // items is cleared before the request so that the page-1 response replaces the grid
        // instead of adding to it.
        items.clear();
        // Notifying right after the clear empties the grid at once, before the reply arrives.
        itemAdapter.notifyDataSetChanged();
        page = 1;
        getFollowUper(page, 0);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Example: after the first load page is 1, so a pull-up requests page 2. If that request
        // errors, page returns to 1 and the next pull-up asks for page 2 again.
        page++;
        getFollowUper(page, 1);

    }

    /**
     * Codes 0 and 1 both show the grid, hide the empty text and end the pull animation. 444 and
     * 445 also end the pull animation; 445 also changes the visibility of the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                case 1:
                    netDialog.dismiss();
                    gridView.setVisibility(View.VISIBLE);
                    txtLookNotData.setVisibility(View.GONE);
                    itemAdapter.notifyDataSetChanged();
                    gridView.onRefreshComplete();
                    break;
                case 444:
                    netDialog.dismiss();
                    gridView.onRefreshComplete();
                    Toast.makeText(LookedUpsActivity.this,
                            getResources().getString(R.string.toast_no_data),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 445:
                    netDialog.dismiss();
                    // For an empty first page the no-data text replaces the grid; a later code 0
                    // or 1 swaps them back.
                    gridView.setVisibility(View.GONE);
                    txtLookNotData.setVisibility(View.VISIBLE);
                    gridView.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent(LookedUpsActivity.this,
                LookUpActivity.class);
        // The uploader's uid string is the only extra passed to the opened screen.
        intent.putExtra("uid", items.get(position).uid);
        startActivity(intent);

    }

}
