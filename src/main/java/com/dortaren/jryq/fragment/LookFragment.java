/*
 * Shows a paged list of articles from followed uploaders, fetched by POST with the service name
 * Article.GetArticleListFollow. onCreateView and onRefresh start again at page 1, and
 * onLastItemVisible asks for the next page. articleListFollow turns each answer into LookListItem
 * rows appended to listItem, then posts a message code to mBaseHandler, which updates the header,
 * the no-data text and the adapter and ends the pull. listItem, page and followUperNumber are
 * shared by the request callbacks, the handler and the list listeners, and a row click opens
 * VideoActivity with that row's aid.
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
import android.widget.RelativeLayout;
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
import com.dortaren.jryq.activity.LookedUpsActivity;
import com.dortaren.jryq.activity.VideoActivity;
import com.dortaren.jryq.adapter.LookItemAdapter;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.SharePreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookFragment extends Fragment implements PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener,AdapterView.OnItemClickListener{


    /**
     * Keys under which newInstance stores its two strings and onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // handler message codes
    private static final int LOAD_FIRST = 0;
    /**
     * Also the code both failure paths send, so a failed request only redraws the adapter and ends
     * the pull, whatever page it was for.
     */
    private static final int LOAD_NEXT = 1;
    /**
     * Redraws the adapter without ending a pull or changing any header view.
     */
    private static final int LIST_CHANGED = 101;
    /**
     * Sent when page 1 comes back with no articles; the handler then hides the followed-uploaders
     * row and shows the no-data text.
     */
    private static final int LOAD_NONE = 1001;
    /**
     * Sent when a later page comes back empty; the handler only shows a toast, because no row was
     * added.
     */
    private static final int LOAD_NO_MORE = 4001;
    /**
     * The same address serves every page; the service name and page number travel in the POST body
     * built by getParams.
     */
    private static final String URL = "http://api.example/genki/?";

    private String mParam1;
    private String mParam2;
    private PullToRefreshListView listView;
    private NetDialog netDialog;
    private TextView txtHavedLookUP,txtLookNotData;
    private LookItemAdapter itemAdapter;
    private ArrayList<LookListItem> listItem=new ArrayList<LookListItem>();
    /**
     * Number of the last page requested; a failed request steps it back. Page 1 is the first page,
     * and the empty-result check in articleListFollow relies on that.
     */
    private int page=1;
    private RelativeLayout relLookedUp;
    private Context mContext;
    /**
     * Taken from every response, not only page 1; optInt yields 0 when the key is missing, and
     * LOAD_FIRST writes it into the header text.
     */
    private int followUperNumber;

    public static LookFragment newInstance(String param1, String param2) {
        LookFragment fragment = new LookFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public LookFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity, kept for the dialog, toasts, intents and the SharePreService
        // lookups made later in callbacks.
        mContext=getActivity();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_look,container,false);
        listView=(PullToRefreshListView)view.findViewById(R.id.look_listview);
        // Shown at the start of each request; each handler message dismisses it, and
        // onErrorResponse dismisses it as well.
        netDialog=new NetDialog(mContext,R.style.dialog);
        txtHavedLookUP=(TextView)view.findViewById(R.id.haved_look_up);
        txtLookNotData=(TextView)view.findViewById(R.id.look_notdata);
        relLookedUp=(RelativeLayout)view.findViewById(R.id.rel_looked_up);
        // The followed-uploaders row opens LookedUpsActivity.
        relLookedUp.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,LookedUpsActivity.class);
                startActivity(intent);
            }
        });
        // The adapter holds this same listItem instance. Rows added or cleared through the field
        // reach it only after notifyDataSetChanged, and assigning a new list to the
        // field would leave the adapter on the old one. A recreated view starts again from page 1.
        listItem.clear();
        page=1;
        itemAdapter=new LookItemAdapter(mContext,listItem,R.layout.listview_item,0);
        listView.setAdapter(itemAdapter);
        listView.setOnLastItemVisibleListener(this);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        // The first request uses LOAD_FIRST so a non-empty answer also shows the header row with
        // the follow count.
        articleListFollow(page,LOAD_FIRST);
        return view;
    }


    /**
     * Posts the request for page pager; what is the code sent when that page has articles,
     * LOAD_FIRST or LOAD_NEXT. For example, with page 2 a scroll to the end calls this with 3 and
     * LOAD_NEXT: rows append on success, an empty list sends LOAD_NO_MORE, and a failure steps
     * page back to 2.
     */
    private void articleListFollow(final int pager,final int what){
        netDialog.show();
        StringRequest stringRequest=new StringRequest(
                Request.Method.POST,
                URL,
                new Response.Listener<String>(){

                    @Override
                    public void onResponse(String s) {
                        Log.e("wu","look_s=="+s);
                        try {
                            JSONObject jsonObject=new JSONObject(s);
                            JSONObject data=jsonObject.getJSONObject("data");
                            // data must exist or getJSONObject throws and the catch below runs.
                            followUperNumber=data.optInt("followUperNumber");
                            JSONArray jsonArray=data.getJSONArray("articleList");
                            // An empty page 1 means nothing is followed or posted, so the no-data
                            // view is shown; an empty later page only means the end was reached.
                            if (jsonArray.length()==0&&pager==1){
                                mBaseHandler.sendEmptyMessage(LOAD_NONE);
                            }else if (jsonArray.length()==0&&pager!=1){
                                mBaseHandler.sendEmptyMessage(LOAD_NO_MORE);
                            }else{
                                // Rows append after those already held, in response order; a page
                                // 1 answer replaces the list only because onCreateView and
                                // onRefresh cleared it first.
                                for (int i=0;i<jsonArray.length();i++){
                                    JSONObject Item=jsonArray.getJSONObject(i);
                                    LookListItem lookListItem=new LookListItem();
                                    lookListItem.aid=Item.optString("aid");
                                    lookListItem.cover=Item.optString("cover");
                                    lookListItem.video=Item.optString("video");
                                    lookListItem.site=Item.optString("site");
                                    lookListItem.source=Item.optString("source");
                                    lookListItem.create_time=Item.optString("create_time");
                                    lookListItem.view=Item.optString("view");
                                    lookListItem.likeNumber=Item.optString("likeNumber");
                                    lookListItem.title=Item.optString("title");
                                    lookListItem.playTime=Item.optString("playTime");
                                    lookListItem.tag=Item.optString("tag");
                                    lookListItem.flag=Item.optInt("flag");
                                    lookListItem.isLike=Item.optBoolean("isLike");
                                    lookListItem.isShit=Item.optBoolean("isShit");
                                    lookListItem.star=Item.optInt("star");
                                    lookListItem.shitNumber=Item.optString("shitNumber");
                                    // uperInfo is required: getJSONObject throws when it is
                                    // missing and control jumps to the catch, while the other
                                    // fields fall back to "", 0 or false through opt.
                                    JSONObject uperInfo=Item.getJSONObject("uperInfo");
                                    lookListItem.uid=uperInfo.optString("uid");
                                    lookListItem.nick=uperInfo.optString("nick");
                                    lookListItem.type=uperInfo.optString("type");
                                    lookListItem.avatar=uperInfo.optString("avatar");
                                    listItem.add(lookListItem);
                                }
                                // Sent only after all rows of this page are added, so the adapter
                                // redraws once per page.
                                mBaseHandler.sendEmptyMessage(what);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Stepping back means the next scroll to the end asks for the same
                            // page again, e.g. page 3 fails, page becomes 2, the next call
                            // requests 3.
                            page--;
                            mBaseHandler.sendEmptyMessage(LOAD_NEXT);
                        }

                    }
                },
                new Response.ErrorListener(){

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Dismissed here as well as in the handler, so the dialog closes on
                        // failure even before the message is handled.
                        netDialog.dismiss();
                        page--;
                        mBaseHandler.sendEmptyMessage(LOAD_NEXT);
                        // Only a timeout produces a toast. Any other failure just ends the wait.
                        if (volleyError instanceof TimeoutError){
                            Toast.makeText(mContext,mContext.getResources().getString(R.string.toast_network_outtime),Toast.LENGTH_SHORT).show();
                        }
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map=new HashMap<String, String>();
                map.put("service","Article.GetArticleListFollow");
                // userId and version are read from SharePreService at send time; page goes as its
                // decimal string.
                map.put("userId", SharePreService.getuID(mContext));
                map.put("page", ""+pager);
                map.put("version", SharePreService.getversionName(mContext));
                return map;
            }
        };
        // Always fetched from the network: Volley keys its cache by URL alone, not by page.
        stringRequest.setShouldCache(false);
        // Volley delivers both listeners on the main thread, so they may touch listItem and post
        // to the handler without locking.
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public void onLastItemVisible() {
        Log.e("wu","加载");
        // The pre-increment stores the requested page in the field at once, which lets the failure
        // paths step it back.
        articleListFollow(++page,LOAD_NEXT);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Cleared before the page 1 request, so its rows replace the list instead of being
        // appended; the adapter is told at once, as the list may redraw before the answer.
        listItem.clear();
        itemAdapter.notifyDataSetChanged();
        page=1;
        articleListFollow(page,LOAD_FIRST);
    }

    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that constructs the
     * fragment; all view and adapter updates go through it.
     */
    Handler mBaseHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case LOAD_FIRST:{
                    relLookedUp.setVisibility(View.VISIBLE);
                    txtLookNotData.setVisibility(View.GONE);
                    // Rebuilt from followUperNumber on each page 1 answer, so a refresh shows the
                    // current count.
                    txtHavedLookUP.setText("已关注"+followUperNumber+"位UP主");
                    itemAdapter.notifyDataSetChanged();
                    // Ends the pull-to-refresh indicator that onRefresh started.
                    listView.onRefreshComplete();
                }break;
                case LOAD_NEXT:{
                    itemAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                }break;
                case LIST_CHANGED:{
                    itemAdapter.notifyDataSetChanged();
                }break;
                case LOAD_NONE:{
                    relLookedUp.setVisibility(View.GONE);
                    txtLookNotData.setVisibility(View.VISIBLE);
                    itemAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                }break;
                case LOAD_NO_MORE:{
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.toast_no_data),Toast.LENGTH_SHORT).show();
                }break;
            }
            // Runs after every code, so any outcome that reaches the handler closes the dialog.
            netDialog.dismiss();
        }
    };

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        Intent intent=new Intent(mContext,VideoActivity.class);
        // Position 0 is the pull-to-refresh list's own header row, so listItem index 0 sits at
        // position 1.
        intent.putExtra("aid",listItem.get(position-1).aid);
        startActivity(intent);
    }
}
