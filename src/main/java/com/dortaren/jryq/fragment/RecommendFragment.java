/*
 * Shows the recommended-video feed under a banner carousel. onCreateView builds the list with
 * headView (a ViewPager and three dot indicators) as a header, and articleListRecommend posts
 * Article.GetArticleListRecommend for a page. Each answer may replace the banners in imgurls,
 * appends video rows to listItem and can insert one recommended-uploader card, then posts a code
 * to handler. handler redraws the list, or builds banner ImageViews and schedules messages on
 * handler1, an ImageHandler that holds this fragment only through a WeakReference. Page selection
 * and drag state from the ViewPager are forwarded to handler1, and page is shared by the refresh,
 * last-item and failure paths.
 */
package com.dortaren.jryq.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.BitmapUtils;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.activity.VideoActivity;
import com.dortaren.jryq.adapter.ImageAdapter;
import com.dortaren.jryq.adapter.RecommendFeedAdapter;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.DensityUtil;
import com.dortaren.jryq.utils.ImageHandler;
import com.dortaren.jryq.utils.SharePreService;
import com.dortaren.jryq.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends Fragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshBase.OnLastItemVisibleListener,ViewPager.OnPageChangeListener{

    /**
     * Keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // handler message codes
    private static final int LOAD_FIRST = 0;
    /**
     * Handled exactly like LOAD_FIRST; both close the dialog, show the list, redraw it and end the
     * pull.
     */
    private static final int LOAD_NEXT = 1;
    /**
     * Sent only when a response carries banners; it rebuilds the ViewPager adapter and does not
     * touch the list or the dialog.
     */
    private static final int REFRESH_IMGS = 2;
    /**
     * Sent when a page after the first comes back empty; the handler closes the dialog and shows a
     * toast without redrawing the list.
     */
    private static final int LOAD_NO_MORE = 4001;
    private static final String URL = "http://api.example/genki/?";

    private String mParam1;
    private String mParam2;
    private NetDialog netDialog;
    /**
     * Always three dots, built by initIndicators; onPageSelected picks which one is focused.
     */
    private ImageView[] indicators;
    private View rootView,headView;
    private Context mContext;
    private PullToRefreshListView listView;
    public ViewPager viewpager;
    private BitmapUtils bitmapUtils;
    private RecommendFeedAdapter itemAdapter;
    private int[] mImageViews = new int[] {
            R.drawable.ic_viewpager_bg,
            R.drawable.ic_viewpager_bg,
            R.drawable.ic_viewpager_bg
    };
    /**
     * One ImageView per banner, rebuilt on each REFRESH_IMGS; its size is the modulus
     * onPageSelected uses for the dot index.
     */
    private ArrayList<ImageView>listimageViews=new ArrayList<ImageView>();
    private ArrayList<LookListItem>listItem=new ArrayList<LookListItem>();
    private List<Map<String,String>> maps=new ArrayList<Map<String, String>>();
    /**
     * Each map holds the keys "imgurl" and "redirectUrl"; filled by the response listener and read
     * when REFRESH_IMGS builds the banner views and ImageAdapter.
     */
    private ArrayList<Map<String, String>> imgurls = new ArrayList<Map<String, String>>();
    private int page=1;
    private ImageView imageView;
    private boolean isrunning=true;
    /**
     * The ImageHandler reaches this fragment only through a WeakReference, so queued delayed
     * messages do not by themselves keep the fragment alive.
     */
    public ImageHandler handler1 = new ImageHandler(new WeakReference<RecommendFragment>(this));
    public static RecommendFragment newInstance(String param1, String param2) {
        RecommendFragment fragment = new RecommendFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public RecommendFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=getActivity();
        // Loads each banner URL into its ImageView when REFRESH_IMGS runs.
        bitmapUtils=new BitmapUtils(mContext);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_recommend, container, false);
        netDialog=new NetDialog(mContext,R.style.dialog);
        // Emptied before the new adapter takes the list, so a recreated view does not show the
        // old rows with page 1 appended again.
        listItem.clear();
        // initHeadView assigns listView and itemAdapter, which the click listener below and the
        // handler use, so it must run before them.
        initHeadView();
        page=1;
        articleListRecommend(page,LOAD_FIRST);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(mContext,VideoActivity.class);
                // Two rows come before the data: the refresh header of the pull-to-refresh list
                // and the banner header headView. listItem index 0 is therefore position 2.
                intent.putExtra("aid",listItem.get(position-2).aid);
                startActivity(intent);
            }
        });
        return rootView;
    }

    /**
     * Wires the list: the adapter over listItem, the banner header with its indicators, and this
     * fragment as the pager, last-item and refresh listener.
     */
    private void initHeadView(){
        listView=(PullToRefreshListView)rootView.findViewById(R.id.recommend_listview);
        headView= LayoutInflater.from(mContext).inflate(R.layout.layout_addhead, null);
        initIndicators();
        itemAdapter=new RecommendFeedAdapter(mContext,listItem);
        listView.setAdapter(itemAdapter);
        viewpager=(ViewPager)headView.findViewById(R.id.recommend_viewpager);
        viewpager.setLayoutParams(DensityUtil.rateParams(mContext, MainActivity.screenWidth, 32, 18, 0,0,0));
        viewpager.setOnPageChangeListener(this);
        // headView becomes a header of the inner ListView, which is why item clicks subtract 2.
        listView.getRefreshableView().addHeaderView(headView);
        listView.setOnLastItemVisibleListener(this);
        listView.setOnRefreshListener(this);
    }

    /*
    布局指示器
     */
    public void initIndicators() {
        // The dots are added into the viewGroup container inside headView, each with a 10-pixel
        // right margin; the first starts focused to match ViewPager page 0.
        ViewGroup linearLayout = (ViewGroup) headView.findViewById(R.id.viewGroup);
        // The count is fixed at three, whatever number of banners arrives.
        indicators = new ImageView[3];
        for (int i = 0; i < indicators.length; i++) {
            ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setMargins(0, 0, 10, 0);
            imageView.setLayoutParams(layout);
            indicators[i] = imageView;
            if (i == 0) {
                indicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                indicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
            linearLayout.addView(imageView);
        }
    }

    /**
     * Gives selectedIndex the focused drawable and every other dot the unfocused one; an index
     * outside 0 to 2 leaves all three unfocused.
     */
    private void setImageBackground(int selectedIndex) {
        for (int i = 0; i < indicators.length; i++) {
            if (i == selectedIndex) {
                indicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                indicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
        }
    }
    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that constructs the
     * fragment; view updates from the request callbacks pass through it.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case LOAD_FIRST:{
                    netDialog.dismiss();
                    // Makes the list visible when a page has been handled, including the offline
                    // and failure paths that also send these codes.
                    listView.setVisibility(View.VISIBLE);
                    itemAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                }break;
                case LOAD_NEXT:{
                    netDialog.dismiss();
                    listView.setVisibility(View.VISIBLE);
                    itemAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                }break;
                case REFRESH_IMGS:{
                    // Old banner views are dropped so a new set of banners does not append to the
                    // previous one.
                    listimageViews.clear();
                    for (int c=0;c<imgurls.size();c++){
                        ImageView imageView=new ImageView(mContext);
                        // FIT_XY stretches each image to fill the ViewPager.
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        bitmapUtils.display(imageView,imgurls.get(c).get("imgurl"));
                        listimageViews.add(imageView);
                    }
                    // A fresh adapter is set on every banner update, so the pager shows only the
                    // latest imgurls.
                    viewpager.setAdapter(new ImageAdapter(mContext,listimageViews,imgurls));
                    // Schedules ImageHandler.MSG_UPDATE_IMAGE on handler1 after
                    // ImageHandler.MSG_DELAY once banners exist.
                    handler1.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,ImageHandler.MSG_DELAY);
                }break;
                case LOAD_NO_MORE:{
                    netDialog.dismiss();
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.toast_no_data),Toast.LENGTH_SHORT).show();
                }break;

            }
        }
    };

    /**
     * Checks connectivity first. When offline it shows a toast, sends no request and ends the pull
     * with what the list holds, and steps back a page already advanced by onLastItemVisible.
     */
    private void articleListRecommend(final int pager,final int what){
        netDialog.show();
        // Checked before anything is queued; offline, the same what code is still sent so the
        // handler closes the dialog and ends the pull.
        if (!Utils.isNetworkAvailable(mContext)){
            page--;
            handler.sendEmptyMessage(what);
            Toast.makeText(mContext,getResources().getString(R.string.toast_network_notavailable),Toast.LENGTH_SHORT).show();
        }else{
            StringRequest stringRequest=new StringRequest(Request.Method.POST,URL,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String s) {
                            Log.e("wu","RecommendFragment_s=="+s);
                            try {
                                JSONObject jsonObject=new JSONObject(s);
                                JSONObject data=jsonObject.getJSONObject("data");
                                // Any response that carries a non-empty bannerList replaces the
                                // banners, so a refresh shows each banner once.
                                JSONArray viewpagerArray=data.getJSONArray("bannerList");
                                // An empty bannerList keeps the banners already shown, while a
                                // missing bannerList makes getJSONArray throw and runs the catch.
                                if (viewpagerArray.length()!=0){
                                    imgurls.clear();
                                    for (int i=0;i<viewpagerArray.length();i++){
                                        JSONObject viewpagerObject=viewpagerArray.getJSONObject(i);
                                        Map<String,String>map=new HashMap<String, String>();
                                        map.put("imgurl",viewpagerObject.optString("imageUrl"));
                                        map.put("redirectUrl",viewpagerObject.optString("redirectUrl"));
                                        imgurls.add(map);
                                    }
                                    handler.sendEmptyMessage(REFRESH_IMGS);
                                }
                                JSONArray articleList=data.getJSONArray("articleList");
                                // An empty page 1 falls through to the else branch: the loop adds
                                // nothing and what is sent, so the list simply stays empty.
                                if (articleList.length()==0&&pager!=1){
                                    handler.sendEmptyMessage(LOAD_NO_MORE);
                                }else{
                                    for (int i=0;i<articleList.length();i++){
                                        JSONObject Item=articleList.getJSONObject(i);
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
                                        JSONObject uperInfo=Item.getJSONObject("uperInfo");
                                        lookListItem.uid=uperInfo.optString("uid");
                                        lookListItem.nick=uperInfo.optString("nick");
                                        lookListItem.type=uperInfo.optString("type");
                                        lookListItem.avatar=uperInfo.optString("avatar");
                                        // hd maps to TYPE_VIDEO_HD (true) or TYPE_VIDEO (false). TYPE_UPER
                                        // marks the recommended-uploader card built below.
                                        if (Item.optBoolean("hd")){
                                            lookListItem.videoType=RecommendFeedAdapter.TYPE_VIDEO_HD;
                                        }else {
                                            lookListItem.videoType=RecommendFeedAdapter.TYPE_VIDEO;
                                        }
                                        listItem.add(lookListItem);
                                    }
                                    Log.e("wu","listItem=="+listItem.size());
                                   // recUper is optional; when present its uploader fields go into
                                   // one extra TYPE_UPER row, and its own article list is kept
                                   // whole as the raw JSONArray.
                                   JSONObject recUper= data.optJSONObject("recUper");
                                   if (recUper!=null){
                                       LookListItem recommendListItem=new LookListItem();
                                       recommendListItem.videoType=RecommendFeedAdapter.TYPE_UPER;
                                       JSONArray recyclerArticleList=recUper.optJSONArray("articleList");
                                       // Unlike recUper itself, its uperInfo is required;
                                       // getJSONObject throws when it is missing and the catch
                                       // runs.
                                       JSONObject recyclerUperInfo=recUper.getJSONObject("uperInfo");
                                           recommendListItem.uid=recyclerUperInfo.optString("uid");
                                           recommendListItem.nick=recyclerUperInfo.optString("nick");
                                           recommendListItem.type=recyclerUperInfo.optString("type");
                                           recommendListItem.avatar=recyclerUperInfo.optString("avatar");
                                           recommendListItem.fansNumber=recyclerUperInfo.optString("fansNumber");
                                       recommendListItem.isFollow=false;
                                       recommendListItem.jsonArray=recyclerArticleList;
                                       // The card goes in only when its article list is non-empty
                                       // and this page filled far enough, and size includes cards
                                       // from earlier pages. For example, pager 1 needs at least 8
                                       // rows and inserts at index 5 (the sixth row), while pager
                                       // 2 needs 18 and inserts at index 15.
                                       if (recyclerArticleList!=null&&recyclerArticleList.length()!=0&&listItem.size()>=10*(pager-1)+8){
                                           listItem.add(10*(pager-1)+5,recommendListItem);
                                       }
                                   }
                                    handler.sendEmptyMessage(what);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Banners already parsed from this response stay in imgurls; page
                                // steps back so the next scroll to the end asks for this page
                                // again.
                                page--;
                                handler.sendEmptyMessage(what);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    netDialog.dismiss();
                    page--;
                    // what is sent so the pull ends and the dialog closes, and page is stepped
                    // back as in the parse-failure case.
                    handler.sendEmptyMessage(what);
                    // Only a timeout produces a toast. Other errors just end the wait.
                    if (volleyError instanceof TimeoutError){
                        Toast.makeText(mContext,mContext.getResources().getString(R.string.toast_network_outtime),Toast.LENGTH_SHORT).show();
                    }
                }
            })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String,String> map=new HashMap<String, String>();
                    map.put("service","Article.GetArticleListRecommend");
                    map.put("userId", SharePreService.getuID(mContext));
                    // The page number goes as its decimal string beside the userId and version
                    // read from SharePreService at send time.
                    map.put("page",""+pager);
                    map.put("version", SharePreService.getversionName(mContext));
                    Log.e("wu","pager=="+pager);
                    Log.e("wu","SharePreService.getuID(mContext)=="+SharePreService.getuID(mContext));
                    return map;
                }
            };
            stringRequest.setShouldCache(false);
            FocusApplication.getInstance().addToRequestQueue(stringRequest);
        }
    }

    @Override
    public void onLastItemVisible() {
        // The pre-increment stores the requested page in the field before the request, so the
        // offline and failure paths can step it back.
        articleListRecommend(++page,LOAD_NEXT);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Only the article rows are cleared here. The banners are replaced when page 1 answers.
        listItem.clear();
        // Redrawn at once so the old rows vanish while the page 1 request is still in flight.
        itemAdapter.notifyDataSetChanged();
        page=1;
        articleListRecommend(page,LOAD_FIRST);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isrunning = false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // position is reduced modulo the number of banner views, e.g. position 5 with 3 banners
        // focuses dot 2.
        setImageBackground(position % listimageViews.size());
        // The raw position goes to handler1 as arg1 of MSG_PAGE_CHANGED.
        handler1.sendMessage(Message.obtain(handler1, ImageHandler.MSG_PAGE_CHANGED, position, 0));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Idle schedules the next MSG_UPDATE_IMAGE after MSG_DELAY, a drag sends MSG_KEEP_SILENT
        // at once, and settling sends nothing.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                handler1.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE, ImageHandler.MSG_DELAY);
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                handler1.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
                break;
            default:
                break;
        }
    }
}
