/*
 * Shows a discovery screen with two tabbed grids of users, channel authors and new stars, loaded
 * page by page through Volley POST requests, plus entry points to search and to two video lists.
 * onCreateView builds the dialog and wires every view in initialize, and onResume then clears both
 * lists and requests page 1 of each. onScroll pins the tab bar once the page scrolls past 115 dp
 * and asks for the next page of the visible tab at the bottom. Response listeners append parsed
 * items to the shared lists and post a message to handler, which refreshes the adapter, re-enables
 * loading and dismisses the dialog; failures step the page counter back themselves.
 */
package com.dortaren.jryq.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.activity.HotVideoActivity;
import com.dortaren.jryq.activity.LookUpActivity;
import com.dortaren.jryq.activity.SearchActivity;
import com.dortaren.jryq.adapter.FindItemAdapter;
import com.dortaren.jryq.bean.FindGridviewItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.DensityUtil;
import com.dortaren.jryq.utils.SharePreService;
import com.dortaren.jryq.utils.Utils;
import com.dortaren.jryq.wight.FloatScrollView;
import com.dortaren.jryq.wight.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the search box, the two shortcuts and the two tab headers, and as
 * the FloatScrollView scroll callback that drives pinning and paging.
 */
public class FindFragment extends Fragment implements View.OnClickListener, FloatScrollView.OnFloatScrollListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled in onCreate from the arguments bundle, using the keys newInstance writes.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set in onCreate from getActivity(); the dialog, adapters, intents and toasts all use it, so
     * it must be set before onCreateView runs.
     */
    private Context mContext;

    private FloatScrollView myScrollView;
    /**
     * ll_tab_bar_con is the pinned host that the tab bar moves into once the page scrolls past
     * layoutTop.
     */
    private LinearLayout ll_tab_bar_con, top_view;
    private LinearLayout layoutChoice, layoutPa;// fragment切换栏
    private LinearLayout layoutLeft, layoutRight;// 频道代表作者、最新出现的明星栏
    private RelativeLayout layoutHot, layoutLike;// 爆发热点，小编喜欢
    private LinearLayout txtSearch; // 搜索框
    private View color_left, color_right;
    private ImageView imgTabUp, imgTabNetHot;
    private LinearLayout layoutScrollContent;
    private int layoutTop; // 滚动到达的距离
    private boolean upOrNetHot;
    private NetDialog netDialog;

    private View fView; // 总布局

    //频道代表作者
    private MyGridView gridViewUp;
    /**
     * The adapter is built on this very list, so responses append here and only need a notify;
     * item clicks index it by grid position, so the list order must match the grid.
     */
    private ArrayList<FindGridviewItem> upItems = new ArrayList<>();
    private FindItemAdapter upItemAdapter;
    /**
     * This flag is static, so every instance shares it and it outlives the fragment. It is false
     * while a next-page request is in flight, and the handler or a failure sets it back to true.
     */
    private static boolean upRenewal = true;
    /**
     * Holds the last page requested. It is pre-incremented before each load-more request, stepped
     * back when that request fails and reset to 1 in onResume.
     */
    private int upPage = 1;
    //新出现的明星
    private MyGridView gridViewNetHot;
    /**
     * Same role as upItems for the new star grid, appended to by uperStarList.
     */
    private ArrayList<FindGridviewItem> netHotItems = new ArrayList<>();
    private FindItemAdapter netHotItemAdapter;
    /**
     * Static like upRenewal, and guards the new star list in the same way.
     */
    private static boolean netHotRenewal = true;
    /**
     * Works like upPage: pre-incremented on load-more, decremented on a failed request, reset in
     * onResume.
     */
    private int netHotPage = 1;
    //默认是频道代表作者: each new fragment starts on this tab, so the flags start there too
    private boolean tabUp = true;
    private boolean tabNetHot = false;

    // Required empty public constructor
    public FindFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FindFragment.
     */
    public static FindFragment newInstance(String param1, String param2) {
        FindFragment fragment = new FindFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Keeping the values in the arguments Bundle lets the framework recreate the fragment
        // through the empty constructor and still hand onCreate the same values.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fView = inflater.inflate(R.layout.fragment_find, container, false);
        // Created before initialize and before onResume, because the first page request in
        // onResume shows it.
        netDialog = new NetDialog(mContext, R.style.dialog);
        // Must run before onResume, which calls notifyDataSetChanged on the adapters created here.
        initialize();
        return fView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts both lists over from page 1, so returning from an opened activity
        // reloads the first pages. Clearing first keeps new results from being appended to old
        // ones, and the grids are told at once, as they may redraw before the answers.
        upPage = 1;
        netHotPage = 1;
        upItems.clear();
        netHotItems.clear();
        upItemAdapter.notifyDataSetChanged();
        netHotItemAdapter.notifyDataSetChanged();
        // The two first-page requests run side by side, and each one appends only to its own list.
        uperList(upPage);
        uperStarList(netHotPage);
    }

    // 初始化控件
    private void initialize() {

        top_view = (LinearLayout) fView.findViewById(R.id.top_view);
        top_view.setVisibility(View.VISIBLE);
        imgTabUp = (ImageView) fView.findViewById(R.id.img_find_tab1);
        imgTabNetHot = (ImageView) fView.findViewById(R.id.img_find_tab2);
        layoutScrollContent = (LinearLayout) fView.findViewById(R.id.lastUpdate);

        // 查找
        txtSearch = (LinearLayout) fView.findViewById(R.id.txt_search);
        // The search box, both shortcuts and both tab headers all route to onClick, which branches
        // on the view id.
        txtSearch.setOnClickListener(this);
        // 引入xml滚动区域
        myScrollView = (FloatScrollView) fView.findViewById(R.id.myScrollView);
        // 底部色线
        color_left = fView.findViewById(R.id.line_left);
        color_right = fView.findViewById(R.id.line_right);
        // 爆发热点
        layoutHot = (RelativeLayout) fView.findViewById(R.id.rel_find_hot);
        layoutHot.setOnClickListener(this);
        layoutHot.setVisibility(View.VISIBLE);
        // 小编喜欢
        layoutLike = (RelativeLayout) fView.findViewById(R.id.rel_find_like);
        layoutLike.setOnClickListener(this);
        // fragment切换栏
        layoutChoice = (LinearLayout) fView.findViewById(R.id.layout_choice);
        layoutPa = (LinearLayout) fView.findViewById(R.id.choice_pa);
        // 频道代表作者
        layoutLeft = (LinearLayout) fView.findViewById(R.id.find_left);
        layoutLeft.setOnClickListener(this);
        // 正在出现的新明星
        layoutRight = (LinearLayout) fView.findViewById(R.id.find_right);
        layoutRight.setOnClickListener(this);
        //频道代表作者
        gridViewUp = (MyGridView) fView.findViewById(R.id.gridView_up);
        //新出现的明星
        gridViewNetHot = (MyGridView) fView.findViewById(R.id.gridView_nethot);

        // Items appended to upItems appear after notifyDataSetChanged, without building a new
        // adapter.
        upItemAdapter = new FindItemAdapter(mContext, upItems, R.layout.find_item, 0);
        gridViewUp.setAdapter(upItemAdapter);
        gridViewUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the profile screen for the tapped entry, passing its uid read from upItems
                // at the same position.
                Intent intent = new Intent(mContext, LookUpActivity.class);
                intent.putExtra("uid", upItems.get(position).uid);
                startActivity(intent);
            }
        });

        netHotItemAdapter = new FindItemAdapter(mContext, netHotItems, R.layout.find_item, 0);
        gridViewNetHot.setAdapter(netHotItemAdapter);
        gridViewNetHot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, LookUpActivity.class);
                intent.putExtra("uid", netHotItems.get(position).uid);
                startActivity(intent);
            }
        });

        ll_tab_bar_con = (LinearLayout) fView.findViewById(R.id.search01);
        // Registered last, because onScroll touches layoutChoice, layoutPa, ll_tab_bar_con and the
        // grids, which must all be looked up by then.
        myScrollView.setOnScrollListener(this);
    }

    // 滑动监听事件
    @Override
    public void onScroll(int scrollY) {
        // Recomputed on every scroll event; the bar pins once scrollY reaches 115 dp in pixels.
        layoutTop = DensityUtil.dip2px(getActivity(), 115);
        // 滑动到头后将顶部栏，移动到有布局
        if (scrollY >= layoutTop) {
            // The parent check moves the bar only once per crossing; adding a view that still has
            // a parent throws IllegalStateException, so it is removed from its old parent first.
            if (layoutChoice.getParent() != ll_tab_bar_con) {
                layoutPa.removeView(layoutChoice);
                ll_tab_bar_con.addView(layoutChoice);

            }
        } else {
            // Scrolling back above the threshold returns the bar to its slot in the page, with the
            // same parent check.
            if (layoutChoice.getParent() != layoutPa) {
                ll_tab_bar_con.removeView(layoutChoice);
                layoutPa.addView(layoutChoice);
            }
        }
        // 滑到底部时加载下一页
        if (scrollY == layoutScrollContent.getHeight() - myScrollView.getHeight()) {
            // The flag is cleared before the request so further scroll events at the bottom send
            // no duplicates; after page 1 has loaded, ++upPage asks for page 2.
            if (upRenewal && tabUp) {
                upRenewal = false;
                uperList(++upPage);
            }
            // onClick keeps tabUp and tabNetHot opposite, so only the visible tab loads more.
            if (tabNetHot && netHotRenewal) {
                netHotRenewal = false;
                uperStarList(++netHotPage);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent serves every case, and only the navigating cases give it a target class.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.txt_search:// 搜索
                intent.setClass(mContext, SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.find_left:// 频道代表作者
                // Switching tabs recolors the underlines, swaps icons, toggles which grid is
                // visible and moves the flags that onScroll checks; both lists keep their items,
                // so nothing is fetched again.
                color_left.setBackgroundColor(getResources().getColor(R.color.yellow_base));
                color_right.setBackgroundColor(getResources().getColor(R.color.white));
                imgTabUp.setImageResource(R.drawable.ic_find_authortab_sel);
                imgTabNetHot.setImageResource(R.drawable.ic_find_authortab2);
                top_view.setVisibility(View.VISIBLE);
                gridViewUp.setVisibility(View.VISIBLE);
                gridViewNetHot.setVisibility(View.GONE);
                tabUp = true;
                tabNetHot = false;
                break;
            case R.id.find_right:// 新出现的明星
                color_right.setBackgroundColor(getResources().getColor(R.color.yellow_base));
                color_left.setBackgroundColor(getResources().getColor(R.color.white));
                imgTabUp.setImageResource(R.drawable.ic_find_authortab);
                imgTabNetHot.setImageResource(R.drawable.ic_find_authortab2_sel);
                top_view.setVisibility(View.VISIBLE);
                gridViewNetHot.setVisibility(View.VISIBLE);
                gridViewUp.setVisibility(View.GONE);
                tabUp = false;
                tabNetHot = true;
                break;
            case R.id.rel_find_hot:// 爆发热点
                intent.setClass(mContext, HotVideoActivity.class);
                // HotVideoActivity gets a title and, under "url", a service name string for the
                // list to load.
                intent.putExtra("title", "热门视频");
                intent.putExtra("url", "Article.getListRank");
                startActivity(intent);
                break;
            case R.id.rel_find_like:// 小编喜欢
                intent.setClass(mContext, HotVideoActivity.class);
                intent.putExtra("title", "小编喜欢");
                intent.putExtra("url", "Article.getListEditorLike");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * This handler is created without a Looper argument, so it binds to the Looper of the thread
     * that constructs the fragment. A what of 0 or 1 marks a page appended to the author list or
     * the new star list. 444 means an empty, missing or unreadable "data" array from either request.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Loading is re-enabled only after the appended page is shown.
                    upRenewal = true;
                    upItemAdapter.notifyDataSetChanged();
                    gridViewUp.setFocusable(false);
                    break;
                case 1:
                    netHotRenewal = true;
                    netHotItemAdapter.notifyDataSetChanged();
                    break;
                // 444 can come from either request and does not say which, so both flags are
                // re-enabled.
                case 444:
                    upRenewal = true;
                    netHotRenewal = true;
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_no_data), Toast.LENGTH_SHORT).show();
                    break;

            }
            // Runs for every message, including those from uperStarList, which never showed the
            // dialog.
            netDialog.dismiss();
        }
    };

    //频道代表作者
    private void uperList(final int upPager) {
        // Shown before the network check, so the offline branch dismisses it again.
        netDialog.show();
        if (!Utils.isNetworkAvailable(mContext)) {//判断网络情况，没有网络则提示
            netDialog.dismiss();
            upRenewal = true;
            // Undoes the pre-increment; on the first call from onResume it takes upPage from 1 to
            // 0, so the next bottom scroll asks for page 1 again.
            upPage--;
            Toast.makeText(mContext, getResources().getString(R.string.toast_network_notavailable), Toast.LENGTH_SHORT).show();
        } else {
            // Items are added to upItems inside this callback, and the adapter is notified later,
            // when the handler processes the message.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                JSONArray data = jsonObject.optJSONArray("data");
                                // A missing or empty array adds nothing and leaves upPage as it
                                // was, so after an empty page 3 the next bottom scroll asks for
                                // page 4.
                                if (data != null && data.length() != 0) {//判断是否为空
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject Item = data.optJSONObject(i);
                                        FindGridviewItem gridItem = new FindGridviewItem();
                                        // optString gives "" and optBoolean gives false for a
                                        // missing key, so a partial entry still becomes an item.
                                        gridItem.uid = Item.optString("uid");
                                        gridItem.nick = Item.optString("nick");
                                        gridItem.avatar = Item.optString("avatar");
                                        gridItem.intro = Item.optString("intro");
                                        gridItem.type = Item.optString("type");
                                        gridItem.fansNumber = Item.optString("fansNumber");
                                        gridItem.videoNumber = Item.optString("videoNumber");
                                        gridItem.isFollow = Item.optBoolean("isFollow");
                                        upItems.add(gridItem);
                                    }
                                    handler.sendEmptyMessage(0);
                                } else {
                                    handler.sendEmptyMessage(444);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(444);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Errors skip the handler, so this path closes the dialog, re-enables loading
                    // and steps the page back itself.
                    netDialog.dismiss();
                    upRenewal = true;
                    upPage--;
                    // Only a timeout shows the timeout toast; other errors just close the dialog.
                    if (volleyError instanceof TimeoutError) {
                        Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                    }

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley calls this when it builds the POST body; page comes from the captured
                    // upPager argument, so later changes to upPage do not alter a queued request.
                    Map<String, String> map = new HashMap<>();
                    map.put("service", "Explore.GetUperList");
                    map.put("userId", SharePreService.getuID(mContext));
                    map.put("page", upPager + "");
                    return map;
                }
            };
            // Caching is off, so every page is fetched again from the network.
            stringRequest.setShouldCache(false);
            // Sent through the request queue that FocusApplication exposes.
            FocusApplication.getInstance().addToRequestQueue(stringRequest);
        }

    }

    //最新出现的明星
    private void uperStarList(final int pager) {
        // Unlike uperList, this request has no network check and does not show the dialog before
        // it is sent.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Logs the raw response body at error level under the tag "wu".
                        Log.e("wu", "FindFragment_nethot==" + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            JSONArray data = jsonObject.optJSONArray("data");
                            if (data != null && data.length() != 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject Item = data.optJSONObject(i);
                                    FindGridviewItem gridItem = new FindGridviewItem();
                                    gridItem.uid = Item.optString("uid");
                                    gridItem.nick = Item.optString("nick");
                                    gridItem.avatar = Item.optString("avatar");
                                    gridItem.intro = Item.optString("intro");
                                    gridItem.type = Item.optString("type");
                                    gridItem.fansNumber = Item.optString("fansNumber");
                                    gridItem.videoNumber = Item.optString("videoNumber");
                                    gridItem.isFollow = Item.optBoolean("isFollow");
                                    netHotItems.add(gridItem);
                                }
                                handler.sendEmptyMessage(1);
                            } else {
                                handler.sendEmptyMessage(444);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(444);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Mirrors uperList's error path: dismiss the dialog, re-enable loading and undo
                // the pre-increment.
                netDialog.dismiss();
                netHotRenewal = true;
                netHotPage--;
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Same endpoint and parameters as uperList, except for the service name.
                map.put("service", "Explore.GetUperStarList");
                map.put("userId", SharePreService.getuID(mContext));
                map.put("page", pager + "");
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Logs at error level each time the fragment pauses.
        Log.e("wu", "onPauseonPauseonPause");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
