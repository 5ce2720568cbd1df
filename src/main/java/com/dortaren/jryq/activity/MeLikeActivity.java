/*
 * Shows the user's liked articles in a pull-to-refresh list and lets a swipe menu remove a like.
 * articleListFav posts a paged Volley request, appends the parsed items to listItem, which also
 * backs the adapter, and then sends a code to mBaseHandler. The handler sets visibility or shows a
 * toast, then always dismisses the loading dialog, refreshes the adapter and stops both list
 * indicators. onRefresh and onLoadMore drive the paging through the page field. delLike removes an
 * item locally only after the server confirms the removal.
 */
package com.dortaren.jryq.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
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
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.adapter.LookItemAdapter;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.SharePreService;
import com.dortaren.jryq.utils.SystemBarTintManager;

import edu.swu.pulltorefreshswipemenulistview.library.PullToRefreshSwipeMenuListView;
import edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.interfaces.IXListViewListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenu;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenuItem;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnMenuItemClickListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.SwipeMenuCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IXListViewListener so the list calls back onRefresh on a pull down and onLoadMore on
 * a pull up.
 */
public class MeLikeActivity extends SecondBaseActivity implements IXListViewListener {
    private ActionBar mActionBar;

    private TextView mActionSend, mActionTitle;

    private ImageView homeView;

    private  PullToRefreshSwipeMenuListView listView;

    private LookItemAdapter itemAdapter;

    /**
     * Page number of the latest list request, starting at 1. onRefresh resets it to 1, onLoadMore
     * increments it, and a failed load-more decrements it.
     */
    private  int page =1 ;
    /**
     * Shared backing list for itemAdapter: responses append to it, delLike removes from it and
     * onRefresh clears it. Every change must be followed by notifyDataSetChanged for the list to
     * show it.
     */
    private ArrayList<LookListItem> listItem = new ArrayList<LookListItem>();
    /**
     * Loading dialog shown at the start of every request; the handler or the error and failure
     * branches dismiss it.
     */
    private  NetDialog netDialog;

    /**
     * Empty-state label, made visible when the list is empty after a first-page load or a delete.
     */
    private  TextView txtNoContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_melike);


        // FLAG_TRANSLUCENT_STATUS exists only from API 19 (KitKat), so the flag is set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.black);//通知栏所需颜色

        netDialog = new NetDialog(this, R.style.dialog);
        findview();
        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.melike_listview);
        txtNoContent= (TextView) findViewById(R.id.txt_nolike);
        // The adapter wraps the same listItem instance, so adding, removing or clearing items
        // changes what is displayed.
        itemAdapter = new LookItemAdapter(mContext,listItem , R.layout.listview_item, 0);
        listView.setAdapter( itemAdapter);
        // Hidden until the first response arrives; handler codes 0 and 1 make it visible.
        listView.setVisibility(View.GONE);

        //下拉刷新
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        // First load of page 1 with code 0, the same call that onRefresh makes.
        articleListFav(page, 0);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(MeLikeActivity.this, VideoActivity.class);
                // The row position is one ahead of the listItem index, so the first article,
                // reported as position 1, reads listItem index 0.
                intent.putExtra("aid", listItem.get(position - 1).aid);
                startActivity(intent);


            }
        });
        //添加侧滑按钮
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());

                // Red background for the delete button; the width below is 90 dp converted to
                // pixels for the screen density.
                ColorDrawable colorDrawable = new ColorDrawable(Color.rgb(249, 63, 37));
                colorDrawable.setBounds(0,10,0,0);
                deleteItem.setBackground(colorDrawable);
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);// add to menu
            }
        };
// set creator
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {

                // The creator adds exactly one menu item, so index 0 is the delete button. Its
                // position is passed to delLike as a listItem index without the offset used by the
                // row click.
                switch (index) {
                    case 0://取消点赞
                        delLike(position);
                        Log.e("wu", "删除");
                        break;
                }
            }
        });




    }

    /**
     * 状态栏沉浸自定义
     *
     * @param on
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        // Sets or clears only the translucent-status bit in the window flags. The changed params
        // take effect only after setAttributes writes them back.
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

    /**
     * Requires the action bar to have a custom view that holds action_send, action_title and
     * action_home, otherwise these lookups fail.
     */
    private void findview() {

        mActionBar = getActionBar();
        mActionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_app_title_bg));
        mActionSend = (TextView) mActionBar.getCustomView().findViewById(
                R.id.action_send);
        mActionSend.setVisibility(View.INVISIBLE);
        mActionTitle = (TextView) mActionBar.getCustomView().findViewById(
                R.id.action_title);
        mActionTitle.setText(R.string.melike_title);
        homeView = (ImageView) mActionBar.getCustomView().findViewById(
                R.id.action_home);
        homeView.setVisibility(View.VISIBLE);
        // Passing this needs the activity to be a View.OnClickListener, which comes from its class
        // hierarchy.
        homeView.setOnClickListener(this);

    }


    /**
     * 我喜欢的文章列表         Article.GetArticleListFav
     */
    private void articleListFav(final int pager, final int what) {
        // pager is the page sent to the server. what is the handler code on success: 0 for a first
        // load or refresh, 1 for load-more. Items are appended, never replaced, so callers clear
        // listItem beforehand when a fresh list is wanted.
        netDialog.show();
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, "http://app.example/genki/?",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {

                        Log.e("wu", "melike_s==" + s);
                        try {
                            JSONObject object = new JSONObject(s);
                            JSONArray array = object.getJSONArray("data");
                            Log.e("wu", "array.length()==" + array.length());
                            //如果是第一次刷新
                            if (array.length() == 0 && pager==1 ) {
                                mBaseHandler.sendEmptyMessage(101);
                            }else if (array.length() == 0 && pager !=1 ) {
                                mBaseHandler.sendEmptyMessage(103);
                            }

                            else {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject Item = array.getJSONObject(i);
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
                                    lookListItem.star = Item.optInt("star");

                                    lookListItem.isLike = Item.optBoolean("isLike");
                                    lookListItem.isShit = Item.optBoolean("isShit");
                                    lookListItem.shitNumber = Item.optString("shitNumber");

                                    // getJSONObject throws if uperInfo is missing and jumps to the
                                    // catch. Items already added from this response stay in
                                    // listItem.
                                    JSONObject uperInfo = Item.getJSONObject("uperInfo");
                                    lookListItem.uid = uperInfo.optString("uid");
                                    lookListItem.nick = uperInfo.optString("nick");
                                    lookListItem.type = uperInfo.optString("type");
                                    lookListItem.avatar = uperInfo.optString("avatar");
                                    listItem.add(lookListItem);

                                }
                                mBaseHandler.sendEmptyMessage(what);
                            }


                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            // Rolls the page back on failure so the next load-more asks for the
                            // same page again. For example, if page 3 fails, page returns to 2 and
                            // the next pull requests 3 again.
                            if (what == 1) page--;
                            mBaseHandler.sendEmptyMessage(what);
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("wu", "volleyError==" + volleyError.getMessage());
                        netDialog.dismiss();
                        // Same rollback as the parse failure. The what code is still sent so the
                        // handler stops the refresh and load-more indicators.
                        if (what == 1) page--;
                        mBaseHandler.sendEmptyMessage(what);
                        if (volleyError instanceof TimeoutError) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("service", "Article.GetArticleListFav");
                map.put("userId", SharePreService.getuID(MeLikeActivity.this));
                map.put("page", pager + "");
                map.put("version", "2.0.0");
                return map;
            }
        };
        // Caching is off so every refresh or page load goes to the server.
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * 删除点赞
     */
    private void delLike(final int position) {
        // position indexes listItem. getParams reads listItem.get(position).aid when the request
        // is built, before the success branch removes that entry.
        netDialog.show();
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, "http://app.example/genki/?",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {

                        Log.e("wu", "delLike_s==" + s);
                        try {
                            JSONObject object = new JSONObject(s);
                            boolean data = object.optBoolean("data");
                            // Only a true data value removes the item. false, a missing field or a
                            // non-boolean value gives false from optBoolean and just closes the
                            // dialog.
                            if (data){
                                listItem.remove(position);
                                // Code 102 shares the 101 branch, so deleting the last remaining
                                // like switches to the empty-state label.
                                mBaseHandler.sendEmptyMessage(102);
                            } else {
                                netDialog.dismiss();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            netDialog.dismiss();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        netDialog.dismiss();
                        if (volleyError instanceof TimeoutError) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<String, String>();
                map.put("service", "User.delLike");
                map.put("userId", SharePreService.getuID(MeLikeActivity.this));
                map.put("aid", listItem.get(position).aid);
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }


    /**
     * Converts density-independent pixels to whole pixels, truncating the fraction; for example,
     * 90 dp at density 2.0 gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }
    /**
     * Created with no looper argument, so it runs on the thread that builds the activity. List and
     * view updates from the Volley callbacks all pass through here.
     */
    Handler mBaseHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0://加载首页数据

                    listView.setVisibility(View.VISIBLE);
                    break;
                case 1://加载更多
                    listView.setVisibility(View.VISIBLE);
                    break;
                case 101://空内容
                case 102://删除点赞
                    // The empty state is shown only when nothing is left in listItem. A delete
                    // that leaves other items just refreshes the list.
                    if (listItem.size() == 0){
                        listView.setVisibility(View.GONE);
                        txtNoContent.setVisibility(View.VISIBLE);
                    }
                    break;
                case 103://已全部加载
                    Toast.makeText(MeLikeActivity.this,getResources().getString(R.string.load_full),Toast.LENGTH_SHORT).show();
                    break;

            }

            // Runs for every code, including the failure codes, so the dialog and both pull
            // indicators always end after a response.
            netDialog.dismiss();
            itemAdapter.notifyDataSetChanged();
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    };

    @Override
    public void onRefresh() {
        // Cleared first because articleListFav appends. The immediate notify keeps the adapter in
        // step with the now-empty list.
        listItem.clear();
        itemAdapter.notifyDataSetChanged();
        page = 1;
        articleListFav(page, 0);

    }

    @Override
    public void onLoadMore() {
        Log.e("wu", "下拉刷新");
        // Incremented before the request; the error and parse-failure paths undo it when what is
        // 1.
        page++;
        articleListFav(page, 1);
    }
}
