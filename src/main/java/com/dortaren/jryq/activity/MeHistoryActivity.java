/*
 * Lists the user's viewing history a page at a time from a POST service, and lets the user clear
 * all of it or open an entry's video. articleListHis fills listItem, the list backing the adapter,
 * and posts a code to mBaseHandler. The handler picks a toast or a view state, then always
 * dismisses the dialog, refreshes the adapter and ends the pull animation. A pull-down clears the
 * list and reloads page 1, and reaching the last item raises page and appends the next page. The
 * text action in the action bar calls delHistory, which empties listItem only after the server
 * confirms the delete.
 */
package com.dortaren.jryq.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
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
import com.dortaren.jryq.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the list's refresh and last-item callbacks. Its onClick override handles the action bar
 * buttons that findview registers with this.
 */
public class MeHistoryActivity extends SecondBaseActivity implements
		PullToRefreshBase.OnRefreshListener, PullToRefreshBase.OnLastItemVisibleListener {
	private ActionBar mActionBar;
	private TextView mActionTitle;
	private TextView mActionSend;
	private PullToRefreshListView listView;
	private TextView txtNoContent;
	private ImageView homeView;
	private NetDialog netDialog;
	/**
	 * Page last requested: set to 1 on refresh, raised before each next-page request and lowered
	 * when that request fails.
	 */
	private int page = 1;
	private LookItemAdapter itemAdapter;
	/**
	 * Backs the adapter and item clicks; it is cleared on refresh and after a confirmed delete.
	 */
	private ArrayList<LookListItem> listItem = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mehistory);

		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.black);

		netDialog = new NetDialog(this, R.style.dialog);
		findview();
		listView = (PullToRefreshListView) findViewById(R.id.mehistory_listview);
		txtNoContent = (TextView) findViewById(R.id.txt_nohistory);

		itemAdapter = new LookItemAdapter(mContext, listItem,
				R.layout.listview_item, 0);
		listView.setAdapter(itemAdapter);
		// The list starts hidden and only codes 0 and 1 show it, so an empty first page leaves it
		// hidden and 101 shows the no-history text instead.
		listView.setVisibility(View.GONE);

		listView.setOnLastItemVisibleListener(this);
		listView.setOnRefreshListener(this);
		articleListHis(page, 0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MeHistoryActivity.this,
						VideoActivity.class);
				// position is offset by one for the pull-to-refresh header
				intent.putExtra("aid", listItem.get(position - 1).aid);
				startActivity(intent);
			}
		});
	}

	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		// Toggles one bit of the window flags; onCreate only ever passes true, and only on API 19
		// and up.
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

	private void findview() {
		// Every lookup below goes through getCustomView, so the action bar must exist and carry a
		// custom view holding these ids.
		mActionBar = getActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ic_app_title_bg));
		mActionSend = (TextView) mActionBar.getCustomView().findViewById(
				R.id.action_send);
		// The text button is made visible and sent to onClick, where its id leads to delHistory.
		mActionSend.setVisibility(View.VISIBLE);
		mActionSend.setText("清空");
		mActionSend.setOnClickListener(this);
		mActionTitle = (TextView) mActionBar.getCustomView().findViewById(
				R.id.action_title);
		mActionTitle.setText(R.string.mehistory_title);
		homeView = (ImageView) mActionBar.getCustomView().findViewById(
				R.id.action_home);
		homeView.setVisibility(View.VISIBLE);
		homeView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_home:
			closeActivity();
			break;
		case R.id.action_send:
			// The delete request goes out as soon as the button is tapped and covers the whole
			// history.
			delHistory(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the server to delete this user's history, sending an empty aid. The local list is
	 * cleared and 103 is posted only when "data" is true. Any other reply leaves listItem
	 * unchanged and only dismisses the dialog.
	 */
	private void delHistory(final int position) {
		netDialog.show();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"http://api.example/genki/?", new Response.Listener<String>() {

					@Override
					public void onResponse(String s) {
						Log.e("wu", "delHistory_s==" + s);
						try {
							JSONObject jsonObject = new JSONObject(s);
							boolean data = jsonObject.optBoolean("data");
							// On success the list is emptied here, and 103 makes the handler show
							// the cleared toast and refresh the adapter, so no rows remain on
							// screen.
							if (data) {
								listItem.clear();
								mBaseHandler.sendEmptyMessage(103);
							} else {
								netDialog.dismiss();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							netDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Log.e("wu",
								"volleyError.getMessage()=="
										+ volleyError.getMessage());
						netDialog.dismiss();
						// Only a timeout produces a toast. Other errors just dismiss the dialog.
						if (volleyError instanceof TimeoutError) {
							Toast.makeText(
									mContext,
									mContext.getResources().getString(
											R.string.toast_network_outtime),
									Toast.LENGTH_SHORT).show();
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("service", "User.delHistory");
				map.put("userId", SharePreService.getuID(MeHistoryActivity.this));
				map.put("aid", "");
				return map;
			}
		};
		stringRequest.setShouldCache(false);
		FocusApplication.getInstance().addToRequestQueue(stringRequest);

	}

	/**
	 * Loads one history page. pager is the page number, and what is the handler code posted after
	 * the rows are appended: 0 for the first load or a refresh, 1 for a next page. A failed
	 * request or a reply without a data array posts it too, a next page stepping page back first so
	 * that it is asked again. Without a network connection it only shows a toast and sends no
	 * request.
	 */
	private void articleListHis(final int pager, final int what) {
		netDialog.show();
		if (!Utils.isNetworkAvailable(MeHistoryActivity.this)) {
			netDialog.dismiss();
			Toast.makeText(
					MeHistoryActivity.this,
					getResources().getString(
							R.string.toast_network_notavailable),
					Toast.LENGTH_SHORT).show();
		} else {
			StringRequest stringRequest = new StringRequest(
					Request.Method.POST, "http://api.example/genki/?",
					new Response.Listener<String>() {

						@Override
						public void onResponse(String s) {
							Log.e("wu", "mearticleListHis_s==" + s);
							try {
								JSONObject jsonObject = new JSONObject(s);
								JSONArray data = jsonObject.getJSONArray("data");
								// An empty first page posts 101, which swaps in the no-history
								// text only if listItem is still empty. An empty later page posts
								// 102, the all-loaded toast.
								if (data.length() == 0 && pager == 1) {
									mBaseHandler.sendEmptyMessage(101);
								} else if (data.length() == 0 && pager != 1) {
									mBaseHandler.sendEmptyMessage(102);
								} else {
									// Most fields use opt methods and fall back to defaults when
									// missing, but uperInfo uses getJSONObject. An entry without
									// it throws and ends the loop, yet entries parsed before it
									// stay in listItem and the catch still posts what.
									for (int i = 0; i < data.length(); i++) {
										JSONObject Item = data.getJSONObject(i);
										LookListItem lookListItem = new LookListItem();
										lookListItem.aid = Item.optString("aid");
										lookListItem.cover = Item
												.optString("cover");
										lookListItem.video = Item
												.optString("video");
										lookListItem.site = Item
												.optString("site");
										lookListItem.source = Item
												.optString("source");
										lookListItem.create_time = Item
												.optString("create_time");
										lookListItem.view = Item
												.optString("view");
										lookListItem.likeNumber = Item
												.optString("likeNumber");
										lookListItem.title = Item
												.optString("title");
										lookListItem.playTime = Item
												.optString("playTime");
										lookListItem.tag = Item.optString("tag");
										lookListItem.flag = Item.optInt("flag");
										lookListItem.isLike = Item
												.optBoolean("isLike");
										lookListItem.isShit = Item
												.optBoolean("isShit");
										lookListItem.star = Item.optInt("star");
										lookListItem.shitNumber = Item
												.optString("shitNumber");
										JSONObject uperInfo = Item
												.getJSONObject("uperInfo");
										lookListItem.uid = uperInfo
												.optString("uid");
										lookListItem.nick = uperInfo
												.optString("nick");
										lookListItem.type = uperInfo
												.optString("type");
										lookListItem.avatar = uperInfo
												.optString("avatar");
										listItem.add(lookListItem);
									}
									// Posting only after the loop refreshes the adapter once per
									// page rather than once per row.
									mBaseHandler.sendEmptyMessage(what);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Example: scrolling to the end from page 2 requests page 3; a bad
								// reply sets page back to 2, so the next scroll asks for page 3
								// again.
								if (what == 1) {
									page--;
								}
								mBaseHandler.sendEmptyMessage(what);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Log.e("wu",
									"volleyError.getMessage()=="
											+ volleyError.getMessage());
							// The handler dismisses the dialog again; its message is still needed
							// here to end the pull animation and refresh the adapter.
							netDialog.dismiss();
							if (what == 1) {
								page--;
							}
							mBaseHandler.sendEmptyMessage(what);
							if (volleyError instanceof TimeoutError) {
								Toast.makeText(
										MeHistoryActivity.this,
										mContext.getResources().getString(
												R.string.toast_network_outtime),
										Toast.LENGTH_SHORT).show();
							}
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					// Sends the pager value captured when articleListHis was called, along with
					// the stored user id and the app version name.
					Map<String, String> map = new HashMap<String, String>();
					map.put("service", "Article.GetArticleListHis");
					map.put("userId",
							SharePreService.getuID(MeHistoryActivity.this));
					map.put("page", "" + pager);
					map.put("version",
							SharePreService
									.getversionName(MeHistoryActivity.this));
					return map;
				}
			};
			stringRequest.setShouldCache(false);
			FocusApplication.getInstance().addToRequestQueue(stringRequest);
		}
	}

	@Override
	public void onLastItemVisible() {
		// The pre-increment stores the new page in the field before the request, so a failure can
		// step it back by exactly one.
		articleListHis(++page, 1);
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Clearing and notifying before the request empties the list on screen while page 1 loads;
		// the reply then appends into the empty list.
		listItem.clear();
		itemAdapter.notifyDataSetChanged();
		page = 1;
		articleListHis(page, 0);
	}

	/**
	 * Codes 0 and 1 come from articleListHis, 101 and 102 from its empty replies, and 103 from
	 * delHistory. Every code, including unknown ones, ends with the three calls after the switch.
	 */
	Handler mBaseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				listView.setVisibility(View.VISIBLE);
				break;
			case 1:
				listView.setVisibility(View.VISIBLE);
				break;
			case 101:
				// A refresh clears listItem first, so an empty page 1 after a refresh also brings
				// up the no-history text.
				if (listItem.size() == 0) {
					listView.setVisibility(View.GONE);
					txtNoContent.setVisibility(View.VISIBLE);
				}
				// falls through to the history toast
			case 103:
				Toast.makeText(
						MeHistoryActivity.this,
						getResources().getString(R.string.Toast_history_clear),
						Toast.LENGTH_SHORT).show();
				break;
			case 102:
				Toast.makeText(MeHistoryActivity.this,
						getResources().getString(R.string.load_full),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// These run for every message, so senders that go through the handler need not dismiss
			// the dialog or end the refresh themselves.
			netDialog.dismiss();
			itemAdapter.notifyDataSetChanged();
			listView.onRefreshComplete();
		}
	};

	private void closeActivity() {
		// The slide animations replace the default close transition, which is why this call
		// follows finish directly.
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

}
