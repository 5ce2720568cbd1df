/*
 * Shows one uploader's profile page: a header with avatar, blurred background, counts and a follow
 * button, above a paged video list that opens a video when tapped. onCreate loads page 1 through
 * getUperHome, which fills findGridviewItem, the counts and listItem from the JSON reply and then
 * posts message codes to handler, where every view update is made. Scrolling to the last item
 * requests the next page, and pulling to refresh clears the list and starts again at page 1. The
 * follow button calls addFollow or delFollow depending on findGridviewItem.isFollow, and handler
 * updates the button from the reply.
 */
package com.dortaren.jryq.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.adapter.LookItemAdapter;
import com.dortaren.jryq.bean.FindGridviewItem;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.FastBlur;
import com.dortaren.jryq.utils.SharePreService;
import com.dortaren.jryq.utils.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookUpActivity extends Activity implements View.OnClickListener, PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener,AdapterView.OnItemClickListener{
	private ImageView imageViewType;
	private ImageView netHotAvatar;
	private TextView netHotName,netHotTitle;
	private TextView netHotVideoNum,netHotFansNum;

	private ImageView imgBg;
	private Bitmap bitmapBg;

	private LinearLayout linBack;
	private Button btnLooked;

	/**
	 * Message code whose case updates the counts and list but neither dismisses netDialog nor ends
	 * the pull-to-refresh.
	 */
	private final int GETDATA=2001;
	/**
	 * Header data from the latest getUperHome reply; the follow requests read its uid and
	 * isFollow, and paging reads its uid.
	 */
	private FindGridviewItem findGridviewItem=new FindGridviewItem();
	/**
	 * Set by each getUperHome reply and shown in the header by handler cases 0 and GETDATA.
	 */
	private int articleCount,fansCount;
	private NetDialog netDialog;

	private PullToRefreshListView pullToRefreshListView;
	private LookItemAdapter itemAdapter;
	/**
	 * The same list object the adapter displays, so appending or clearing it only shows after
	 * notifyDataSetChanged.
	 */
	private ArrayList<LookListItem> listItem=new ArrayList<LookListItem>();

	/**
	 * Number of the last page requested; onLastItemVisible raises it before the request and the
	 * failure paths lower it again.
	 */
	private int pager=1;

	/**
	 * Message codes: 0 is a first page or refresh, 1 is a later page, 4001 is an empty later page,
	 * 301/302 are unfollow/follow results, 501 is a finished blur and 555 is new header data.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what){
				case 0:
					netDialog.dismiss();
					// Only case 0 and GETDATA rewrite the counts, so a later page (code 1) leaves
					// them as set by page 1.
					netHotVideoNum.setText(articleCount+" \u89c6\u9891");
					netHotFansNum.setText(fansCount+" \u5173\u6ce8");
					itemAdapter.notifyDataSetChanged();
					// Stops the pull-to-refresh indicator; without it the list stays in its
					// refreshing state.
					pullToRefreshListView.onRefreshComplete();
					break;
				case 1:
					netDialog.dismiss();
					itemAdapter.notifyDataSetChanged();
					pullToRefreshListView.onRefreshComplete();
					break;
				case GETDATA:
					netHotVideoNum.setText(articleCount+" \u89c6\u9891");
					netHotFansNum.setText(fansCount+" \u5173\u6ce8");
					itemAdapter.notifyDataSetChanged();
					break;
				// Sent together with the request's own code, so the list is also notified again
				// and the refresh ended again by that later message.
				case 4001:
					netDialog.dismiss();
					Toast.makeText(LookUpActivity.this,getResources().
							getString(R.string.toast_no_data),Toast.LENGTH_SHORT).show();
					itemAdapter.notifyDataSetChanged();
					pullToRefreshListView.onRefreshComplete();
					break;
				case 301:
					netDialog.dismiss();
					btnLooked.setText(getResources().getString(R.string.find_do_subscription));
					btnLooked.setBackgroundColor(getResources().getColor(R.color.yellow_base));
					Toast.makeText(LookUpActivity.this,getResources().getString(R.string.subscription_cancel),Toast.LENGTH_SHORT).show();
					break;
				case 302:
					netDialog.dismiss();
					btnLooked.setText(getResources().getString(R.string.find_cancel_subscription));
					btnLooked.setBackgroundColor(getResources().getColor(R.color.gray_233));
					Toast.makeText(LookUpActivity.this,getResources().getString(R.string.subscription_success),Toast.LENGTH_SHORT).show();
					break;
				case 501:
					imgBg.setImageBitmap(bitmapBg);
					break;
				// Builds the header from findGridviewItem on the handler's thread.
				case 555:
					setdata();
					break;

			}
		}
	};

	/**
	 * Blurs a bitmap on its own thread and hands the result back through handler code 501 via the
	 * bitmapBg field.
	 */
	private class BlurThread extends Thread{
		private Bitmap bitmap;
		public BlurThread(Bitmap bitmap) {
			this.bitmap=bitmap;
		}
		@Override
		public void run() {
			super.run();
			try{
				// Any exception is swallowed, leaving the background image unchanged.
				bitmapBg= FastBlur.doBlur(bitmap,20, false);

				handler.sendEmptyMessage(501);
			}catch (Exception e){}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FocusApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_lookup);
		// Translucent status needs API 19; older devices only get the tint set below.
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT){
			setTranslucentStatus(true);
		}
		SystemBarTintManager tintManager=new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.black);

		// Profile id passed by the starting Intent; later requests reuse findGridviewItem.uid from
		// the reply instead.
		String uid=getIntent().getStringExtra("uid");
		netDialog=new NetDialog(this,R.style.dialog);
		initialize();
		pager=1;
		getUperHome(uid,0,pager);

	}

	/**
	 * Sets or clears only the translucent-status bit and keeps the other window flags as they are.
	 */
	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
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
	 * Views inside the list header are found on headView, not on the activity, because they live
	 * in the inflated header layout.
	 */
	private void initialize(){
		pullToRefreshListView=(PullToRefreshListView) findViewById(R.id.list);
		View headView=View.inflate(this, R.layout.lookup_add_head, null);
		// The header is added before setAdapter, which older ListView versions require.
		pullToRefreshListView.getRefreshableView().addHeaderView(headView);
		itemAdapter=new LookItemAdapter(LookUpActivity.this, listItem,R.layout.listview_item,0);
		pullToRefreshListView.setAdapter(itemAdapter);
		pullToRefreshListView.setOnLastItemVisibleListener(this);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnItemClickListener(this);

		imageViewType=(ImageView) headView.findViewById(R.id.img_type);
		btnLooked=(Button) headView.findViewById(R.id.btn_looked);
		btnLooked.setOnClickListener(this);
		linBack=(LinearLayout) headView.findViewById(R.id.home_back);
		linBack.setOnClickListener(this);

		netHotAvatar=(ImageView) headView.findViewById(R.id.user_avatar);
		netHotName=(TextView) headView.findViewById(R.id.edt_nikename);
		netHotTitle=(TextView) headView.findViewById(R.id.tet_content);
		netHotVideoNum=(TextView) headView.findViewById(R.id.txt_up_videonum);
		netHotFansNum=(TextView) headView.findViewById(R.id.txt_up_likednum);
		imgBg=(ImageView) headView.findViewById(R.id.img_bg);
	}
	/**
	 * Type "0" and "1" pick a badge icon; any other value leaves the layout's default.
	 */
	private void setdata(){
		if(findGridviewItem.type.equals("0")){
			imageViewType.setImageResource(R.drawable.ic_find_authortab_sel);
		}else if(findGridviewItem.type.equals("1")){
			imageViewType.setImageResource(R.drawable.ic_find_authortab2_sel);
		}
		// Only the followed state is set here; when isFollow is false the button keeps its layout
		// text and colour.
		if(findGridviewItem.isFollow){
			btnLooked.setText(getResources().getString(R.string.already_looked));
			btnLooked.setBackgroundColor(getResources().getColor(R.color.gray_233));
		}
		netHotName.setText(findGridviewItem.nick);
		netHotTitle.setText(findGridviewItem.intro);
		// An empty avatar URL uses the built-in avatar image; otherwise the image is downloaded,
		// and both paths blur it for the background.
		if(!findGridviewItem.avatar.equals("")){
			setNetBg();
		}else {
			setLocBg();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.home_back:
				// Clearing the shared list before finishing leaves the adapter with no items.
				listItem.clear();
				finish();
				break;
			case R.id.btn_looked:
				// The current isFollow value decides the request, and each request flips it only
				// when the server answers data true.
				if(findGridviewItem.isFollow){
					delFollow();
				}else{
					addFollow();
				}
				break;
		}
	}
	/**
	 * Posts Uper.addFollow for the current user and this profile; always returns true.
	 */
	private boolean addFollow() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?", new Response
				.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.e("wu", "addFollow_s==" + s);
				try {
					JSONObject jsonObject = new JSONObject(s);
					// optBoolean gives false for a missing or non-boolean value, so the button and
					// isFollow stay unchanged.
					Boolean data=jsonObject.optBoolean("data");
					if(data){
						findGridviewItem.isFollow=true;
						handler.sendEmptyMessage(302);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				netDialog.dismiss();
				if(volleyError instanceof TimeoutError){
					Toast.makeText(LookUpActivity.this,getResources().
							getString(R.string.toast_network_outtime),Toast.LENGTH_SHORT).show();
				}
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<>();
				map.put("service", "Uper.addFollow");
				map.put("userId",SharePreService.getuID(LookUpActivity.this));
				map.put("uperId", findGridviewItem.uid);
				return map;
			}
		};
		// Not cached, so every tap reaches the server.
		stringRequest.setShouldCache(false);
		FocusApplication.getInstance().addToRequestQueue(stringRequest);
		return true;
	}

	/**
	 * Same request as addFollow with service Uper.delFollow, but it shows netDialog first and
	 * dismisses it on any reply.
	 */
	private boolean delFollow() {
		netDialog.show();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?", new Response
				.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.e("wu", "addFollow_s==" + s);
				netDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(s);
					Boolean data=jsonObject.optBoolean("data");
					if(data){
						findGridviewItem.isFollow=false;
						handler.sendEmptyMessage(301);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				netDialog.dismiss();
				if(volleyError instanceof TimeoutError){
					Toast.makeText(LookUpActivity.this,getResources().
							getString(R.string.toast_network_outtime),Toast.LENGTH_SHORT).show();
				}
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<>();
				map.put("service", "Uper.delFollow");
				map.put("userId",SharePreService.getuID(LookUpActivity.this));
				map.put("uperId", findGridviewItem.uid);
				return map;
			}
		};
		stringRequest.setShouldCache(false);
		FocusApplication.getInstance().addToRequestQueue(stringRequest);
		return true;
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			listItem.clear();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Loads one page of the profile; what is the handler code to send when done (0 for the first
	 * page or a refresh, 1 for a later page) and pager is the page number sent.
	 */
	private void getUperHome(String uId,int what,int pager){
		netDialog.show();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/genki/?", new Response
				.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.e("wu","lookup_s=="+s);

				try {
					JSONObject jsonObject = new JSONObject(s);
					// getJSONObject and getJSONArray throw when a key is missing, which goes to
					// the catch path and ends the request like an error.
					JSONObject data=jsonObject.getJSONObject("data");
					JSONObject headUperInfo=data.getJSONObject("uperInfo");
					findGridviewItem.uid=headUperInfo.optString("uid");
					findGridviewItem.nick=headUperInfo.optString("nick");
					findGridviewItem.avatar=headUperInfo.optString("avatar");
					findGridviewItem.intro=headUperInfo.optString("intro");
					findGridviewItem.type=headUperInfo.optString("type");
					findGridviewItem.fansNumber=headUperInfo.optString("fansNumber");
					findGridviewItem.videoNumber=headUperInfo.optString("videoNumber");
					findGridviewItem.isFollow=headUperInfo.optBoolean("isFollow");

					// Posted before the list is parsed; every page reply, not just the first,
					// rewrites the header fields and redraws the header.
					handler.sendEmptyMessage(555);
					articleCount=data.optInt("articleCount");
					fansCount=data.optInt("fansCount");
					JSONArray array=data.getJSONArray("articleList");
					// Uses the pager parameter: an empty page 1 sends only what, but an empty page
					// 5 also sends 4001 for the no-data toast.
					if(array.length()==0&&pager!=1){
						handler.sendEmptyMessage(4001);
					}

					// Items are appended, so pages add up in listItem until onRefresh clears it.
					for(int i=0;i<array.length();i++){
						JSONObject Item=array.optJSONObject(i);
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

						JSONObject uperInfo=Item.optJSONObject("uperInfo");
						lookListItem.uid=uperInfo.optString("uid");
						lookListItem.nick=uperInfo.optString("nick");
						lookListItem.type=uperInfo.optString("type");
						lookListItem.avatar=uperInfo.optString("avatar");

						listItem.add(lookListItem);
					}
					// Sent after all items are added, so the notify in handler sees the whole
					// page.
					handler.sendEmptyMessage(what);
				} catch (JSONException e) {
					e.printStackTrace();
					// For a later page, lowering the field undoes the increment from
					// onLastItemVisible, so a parse failure retries the same page next time.
					if(what==1){
						LookUpActivity.this.pager--;
					}
					handler.sendEmptyMessage(what);
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				netDialog.dismiss();

				if(volleyError instanceof TimeoutError){
					Toast.makeText(LookUpActivity.this,getResources().
							getString(R.string.toast_network_outtime),Toast.LENGTH_SHORT).show();
				}
				// the page was not loaded: the pull ends and the next one asks for it again
				if(what==1){
					LookUpActivity.this.pager--;
				}
				handler.sendEmptyMessage(what);
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<>();
				map.put("service", "Uper.getUperHome");
				map.put("userId",SharePreService.getuID(LookUpActivity.this));
				map.put("uperId", uId);
				// Reads the pager parameter, not the field, so each request keeps the page number
				// it was built with.
				map.put("page",""+pager);
				return map;
			}
		};
		// Profile pages may be cached, unlike the follow requests.
		stringRequest.setShouldCache(true);
		FocusApplication.getInstance().addToRequestQueue(stringRequest);
	}
	/**
	 * Shows the built-in avatar and blurs a decoded copy of it for the background.
	 */
	private void setLocBg(){
		netHotAvatar.setImageResource(R.drawable.ic_me_avatar);
		Bitmap bitmap= BitmapFactory.decodeResource(getResources(),R.drawable.ic_me_avatar);
		new BlurThread(bitmap).start();
	}
	/**
	 * Downloads the avatar bytes; only a 200 status decodes them, sets the avatar and starts the
	 * blur, while a failure just prints the stack trace.
	 */
	private void setNetBg(){
		AsyncHttpClient asyncHttpClient=new AsyncHttpClient();
		asyncHttpClient.get(findGridviewItem.avatar, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				if (statusCode==200){
					Bitmap bitmap=BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
					netHotAvatar.setImageBitmap(bitmap);
					new BlurThread(bitmap).start();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable throwable) {
				throwable.printStackTrace();
			}
		});

	}
	/**
	 * The pre-increment requests the page after the current one, e.g. pager 3 becomes 4 and page 4
	 * is fetched with code 1.
	 */
	@Override
	public void onLastItemVisible() {
		getUperHome(findGridviewItem.uid,1,++pager);
	}

	/**
	 * Clears and redraws the list first so old pages vanish, then reloads page 1 with code 0 so
	 * the counts are refreshed too.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		listItem.clear();
		itemAdapter.notifyDataSetChanged();
		pager=1;
		getUperHome(findGridviewItem.uid,0,pager);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent=new Intent(LookUpActivity.this,VideoActivity.class);
		// the list has the refresh header and the profile header before the items
		if(position<2){
			return;
		}
		// Subtracting the two header rows maps list position to item index, e.g. position 2 opens
		// listItem[0].
		intent.putExtra("aid",listItem.get(position-2).aid);
		startActivity(intent);
	}
}
