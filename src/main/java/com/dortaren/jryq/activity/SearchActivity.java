/*
 * Search screen that first loads hot keywords as tappable tags, then runs keyword searches against
 * a remote service and shows paged results in a pull-to-refresh list. Volley callbacks parse the
 * JSON into hotKeywords or listItem and post a message code to the handler, which switches the
 * visible views, ends the refresh and closes the progress dialog. The fields pager and
 * searchContent hold the current query. A search from the keyboard, a tag tap or a pull resets
 * pager to 1, while reaching the last row increments it and requests the next page. listItem backs
 * the adapter, so it is changed first and the adapter is notified afterwards.
 */
package com.dortaren.jryq.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.dortaren.jryq.bean.FlowItem;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.SystemBarTintManager;
import com.dortaren.jryq.wight.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索页面
 */
public class SearchActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener
        , PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener, AdapterView.OnItemClickListener {

    private Button btnBack;
    private FlowLayout mFlowLayout;
    private EditText edtSearch;
    private PullToRefreshListView listView;
    private LookItemAdapter itemAdapter;
    private TextView txtNoData;
    private TextView txtHot;

    /**
     * One dialog serves both requests: each request shows it, and the handler or an error callback
     * dismisses it.
     */
    private NetDialog netDialog;
    private String searchContent;
    private ArrayList<FlowItem> hotKeywords = new ArrayList<>();
    /**
     * 1-based page number of the current query, rolled back when a next-page request fails.
     */
    private int pager = 1;
    /**
     * Same list instance the adapter was built with, so adding or clearing rows here changes what
     * the list shows once notifyDataSetChanged runs.
     */
    private ArrayList<LookListItem> listItem = new ArrayList<>();
    private boolean keyboardShown = false;

    /**
     * Receives result codes from the network callbacks: 0 and 1 show rows, 101 builds the hot
     * keyword tags, 4001 means a first page with no rows, and 7777 means a later page with no
     * rows.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // toggleSoftInput would open the keyboard if it were closed, so the flag makes
                    // sure it only runs while the keyboard is known to be showing.
                    if (keyboardShown) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        keyboardShown = false;
                    }
                    // Once results are shown, the hot keyword area is hidden for the rest of the
                    // screen's life.
                    mFlowLayout.setVisibility(View.GONE);
                    txtHot.setVisibility(View.GONE);
                    txtNoData.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    itemAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    break;
                case 1:
                    if (keyboardShown) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        keyboardShown = false;
                    }
                    mFlowLayout.setVisibility(View.GONE);
                    txtHot.setVisibility(View.GONE);
                    txtNoData.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    itemAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    break;
                case 101:
                    init();
                    break;
                case 4001:
                    // With no rows on page 1 the list is swapped for the no-data text, and the
                    // pull indicator is stopped.
                    Toast.makeText(SearchActivity.this, getResources().getString(R.string.toast_no_search), Toast.LENGTH_SHORT).show();
                    listView.setVisibility(View.GONE);
                    txtNoData.setVisibility(View.VISIBLE);
                    listView.onRefreshComplete();
                    break;
                case 7777:
                    // An empty later page only shows a toast, and pager keeps its incremented
                    // value.
                    Toast.makeText(SearchActivity.this, getResources().getString(R.string.toast_no_data), Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs after every code, including 101, so the dialog opened by uperStarList also
            // closes here.
            netDialog.dismiss();
        }
    };

    /**
     * Shared click handler for every hot keyword tag. It reads the FlowItem that addTextView
     * stored as the tag.
     */
    View.OnClickListener txtOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FlowItem item = (FlowItem) v.getTag();
            Log.e("wu", "item.content==" + item.content);
            edtSearch.setText("");
            edtSearch.setText(item.content);
            // Puts the cursor after the keyword's last character.
            edtSearch.setSelection(item.content.length());
            pager = 1;
            // Storing the keyword lets later page loads and pull-to-refresh repeat the same query.
            searchContent = item.content;
            search(pager, item.content, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the application object, which keeps a list of open
        // activities.
        FocusApplication.getInstance().addActivity(this);
        netDialog = new NetDialog(this, R.style.dialog);
        setContentView(R.layout.activity_search);
        // The translucent status bar flag exists only from API 19, which is why the call is
        // guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.black);
        initialize();
        // The hot keyword request starts right after the views exist, because its result is drawn
        // into mFlowLayout.
        uperStarList();
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR-ing sets only the translucent bit, and AND with the inverse clears only that bit,
            // so other window flags are kept.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // Changed flags take effect only when the attributes are written back to the window.
        win.setAttributes(winParams);
    }


    private void initialize() {
        mFlowLayout = (FlowLayout) findViewById(R.id.flow_layout);

        listView = (PullToRefreshListView) findViewById(R.id.search_listview);
        listView.setOnLastItemVisibleListener(this);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        // The adapter keeps a reference to listItem rather than a copy of its rows.
        itemAdapter = new LookItemAdapter(SearchActivity.this, listItem, R.layout.listview_item, 0);
        listView.setAdapter(itemAdapter);
        txtNoData = (TextView) findViewById(R.id.search_nodata);

        txtHot = (TextView) findViewById(R.id.txt_hot_search);
        edtSearch = (EditText) findViewById(R.id.txt_search);
        edtSearch.setFocusable(true);
        edtSearch.setFocusableInTouchMode(true);
        edtSearch.requestFocus();
        edtSearch.findFocus();
        // The keyboard shows a search key, which onEditorAction handles as IME_ACTION_SEARCH.
        edtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard is shown 500 ms after setup on the timer's thread. Setting keyboardShown to true
        // here lets the first result hide it again.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) edtSearch.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edtSearch, 0);
                keyboardShown = true;
            }
        }, 500);
        edtSearch.setOnEditorActionListener(this);
        btnBack = (Button) findViewById(R.id.home_back);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_back:
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is closed with the field's window token before finishing, so it is
                // not left open over the previous screen.
                inputMethodManager.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * This runs from handler message 101, once the hot keywords are in hotKeywords.
     */
    public void init() {
        addTextView(hotKeywords);
    }

    /**
     * add tag TextViews
     */
    public void addTextView(List<FlowItem> flowItems) {
        for (int i = 0; i < flowItems.size(); i++) {
            // Inflating with attachToRoot false gives back the TextView itself, which is then
            // added with addView. An empty list adds no tags.
            TextView tagView = (TextView) LayoutInflater.from(this).inflate(R.layout.tv, mFlowLayout, false);
            tagView.setText(flowItems.get(i).content);
            // The whole FlowItem is stored as the tag so the click handler can get the keyword
            // without looking it up.
            tagView.setTag(flowItems.get(i));
            tagView.setOnClickListener(txtOnClick);
            mFlowLayout.addView(tagView);
        }
    }

    /**
     * 获取热门搜索列表
     */
    private void uperStarList() {
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.e("wu", "SearchActivity_s==" + s);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(s);
                            JSONArray data = jsonObject.getJSONArray("data");
                            Log.e("wu", "data==" + data);
                            // Each string in the data array becomes one FlowItem whose id is its
                            // index. A three-element array gives ids 0, 1 and 2.
                            for (int i = 0; i < data.length(); i++) {
                                FlowItem flowItem = new FlowItem();
                                flowItem.id = i;
                                flowItem.content = (String) data.get(i);
                                hotKeywords.add(flowItem);
                            }
                            handler.sendEmptyMessage(101);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Message 101 is sent on a parse error too, so the tags parsed so far
                            // are drawn and the handler closes the dialog.
                            handler.sendEmptyMessage(101);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                netDialog.dismiss();
                // Only a timeout shows a toast, and it is detected by the error's class. Other
                // errors just close the dialog.
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(SearchActivity.this, getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("service", "Tag.getHotKey");
                return map;
            }
        };
        // Caching is off for the hot keyword request, so the list is fetched anew each time the
        // screen opens.
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            Log.e("wu", "v===" + v.getText().toString().trim());
            // Earlier results are cleared because search appends rows.
            listItem.clear();
            itemAdapter.notifyDataSetChanged();
            pager = 1;
            searchContent = v.getText().toString().trim();
            search(pager, searchContent, 0);
            // Returning true consumes the search action. Any other editor action returns false and
            // gets the default handling.
            return true;
        }
        return false;
    }


    /**
     * Sends one page of results for keyword. pager is 1-based. Parsed rows are appended to
     * listItem, so callers clear it first when starting a new query. what is the handler message
     * sent when the page has rows: 0 for a fresh search, 1 for a further page.
     */
    private void search(final int pager, final String keyword, final int what) {
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.e("wu", "SearchActivity_s==" + s);
                        JSONObject jsonObject = null;
                        JSONObject Item;
                        JSONObject uperInfo;
                        try {
                            jsonObject = new JSONObject(s);
                            JSONArray data = jsonObject.getJSONArray("data");
                            // Only the page number tells an empty first page (no-data view, code
                            // 4001) apart from running out of pages (toast, code 7777).
                            if (data.length() == 0 && pager == 1) {
                                handler.sendEmptyMessage(4001);
                            } else if (data.length() == 0 && pager != 1) {
                                handler.sendEmptyMessage(7777);
                            } else {
                                for (int i = 0; i < data.length(); i++) {
                                    // Each row is read with opt getters, which give an empty
                                    // string, 0 or false for missing keys instead of throwing.
                                    Item = data.optJSONObject(i);
                                    LookListItem lookListItem = new LookListItem();
                                    lookListItem.aid = Item.optString("aid");
                                    lookListItem.cover = Item.optString("cover");
                                    lookListItem.video = Item.optString("video");
                                    lookListItem.site = Item.optString("site");
                                    lookListItem.source = Item.optString("source");
                                    lookListItem.create_time = Item.optString("create_time");
                                    lookListItem.view = Item.optString("view");
                                    lookListItem.likeNumber = Item.optString("likeNumber");
                                    lookListItem.title = Item.optString("title");
                                    lookListItem.playTime = Item.optString("playTime");
                                    lookListItem.tag = Item.optString("tag");
                                    lookListItem.flag = Item.optInt("flag");

                                    lookListItem.isLike = Item.optBoolean("isLike");
                                    lookListItem.isShit = Item.optBoolean("isShit");
                                    lookListItem.shitNumber = Item.optString("shitNumber");

                                    // Uploader details come from a nested object and are flattened
                                    // into the same list item.
                                    uperInfo = Item.optJSONObject("uperInfo");
                                    lookListItem.uid = uperInfo.optString("uid");
                                    lookListItem.nick = uperInfo.optString("nick");
                                    lookListItem.type = uperInfo.optString("type");
                                    lookListItem.avatar = uperInfo.optString("avatar");
                                    Log.e("wu", "ii=" + i);
                                    listItem.add(lookListItem);
                                }
                                // The handler message is sent only after the whole page is
                                // appended, so the adapter is notified once per page.
                                handler.sendEmptyMessage(what);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            netDialog.dismiss();
                            listView.onRefreshComplete();
                            // The parameter pager hides the field, hence the qualified name. For
                            // example, onLastItemVisible raised the field from 2 to 3. If page 3
                            // fails to parse, the field goes back to 2 and the next scroll asks
                            // for page 3 again.
                            if (what == 1) {
                                SearchActivity.this.pager--;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                netDialog.dismiss();
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(SearchActivity.this, getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
                // The page was not loaded: the pull ends and the next one asks for it again.
                listView.onRefreshComplete();
                if (what == 1) {
                    SearchActivity.this.pager--;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("service", "Article.search");
                map.put("text", keyword);
                // Page numbers are sent as decimal text, so page 3 becomes "3".
                map.put("page", "" + pager);
                return map;
            }
        };
        // This request may be cached, so repeating the same keyword and page can be answered by
        // Volley's cache.
        stringRequest.setShouldCache(true);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(SearchActivity.this, VideoActivity.class);
        // position is one greater than the listItem index: position 1 opens listItem index 0. The
        // selected row's aid is passed to VideoActivity.
        intent.putExtra("aid", listItem.get(position - 1).aid);
        startActivity(intent);
    }

    @Override
    public void onLastItemVisible() {
        Log.e("wu", "加载");
        // The page number goes up before the request, and code 1 makes the result append to the
        // rows already shown.
        pager++;
        search(pager, searchContent, 1);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // A pull reloads the current query from page 1, so the old rows are cleared first.
        listItem.clear();
        itemAdapter.notifyDataSetChanged();
        pager = 1;
        search(pager, searchContent, 0);
    }
}
