/*
 * Lets the user send a video address with an optional title. onClick checks that the address is
 * not empty, addVideo posts both with the stored user id through the shared Volley queue, and
 * mHandler closes the progress dialog and, on a true answer, shows a success toast and finishes.
 * The response listener and mHandler both run on the main thread, so the views and the dialog are
 * only touched there.
 */
package com.dortaren.jryq.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.SharePreService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Suggests a video: its address and a title are sent to the server with the action bar's submit
 * button. The screen closes once the server answers true.
 */
public class AddVideoActivity extends SecondBaseActivity {
	private ActionBar mActionBar;
	private TextView mActionTitle;
	private TextView mActionSend;
	private ImageView homeView;
	private EditText edtUrl;
	private EditText edtTitle;
	private NetDialog netDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addvideo);
		// The dialog is built before any click can reach addVideo, which shows it for the whole
		// request.
		netDialog = new NetDialog(this, R.style.dialog);
		findview();
		edtUrl = (EditText) findViewById(R.id.edt_addvideo_url);
		edtTitle = (EditText) findViewById(R.id.edt_addvideo_title);
	}

	private void findview() {
		mActionBar = getActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ic_app_title_bg));
		mActionSend = (TextView) mActionBar.getCustomView().findViewById(
				R.id.action_send);
		mActionSend.setVisibility(View.VISIBLE);
		mActionSend.setText(R.string.me_submit);
		mActionSend.setOnClickListener(this);
		mActionTitle = (TextView) mActionBar.getCustomView().findViewById(
				R.id.action_title);
		mActionTitle.setText(R.string.addvideo_title);
		homeView = (ImageView) mActionBar.getCustomView().findViewById(
				R.id.action_home);
		homeView.setVisibility(View.VISIBLE);
		homeView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_send:
			// Only the address is required; an empty title after trimming is still sent, as an
			// empty string.
			String url = edtUrl.getText().toString().trim();
			if (url.equals("")) {
				Toast.makeText(mContext,
						getResources().getString(R.string.toast_addvideo_url_empty),
						Toast.LENGTH_SHORT).show();
			} else {
				addVideo(url, edtTitle.getText().toString().trim());
			}
			break;
		default:
			// Other views, here the back button, fall through to the base class, which finishes on
			// action_home.
			super.onClick(view);
			break;
		}
	}

	private void addVideo(final String url, final String title) {
		netDialog.show();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"http://api.example/genki/?", new Response.Listener<String>() {

					@Override
					public void onResponse(String s) {
						Log.e("wu", "addVideo_s==" + s);
						try {
							JSONObject jsonObject = new JSONObject(s);
							// optBoolean gives false when data is missing or is not a boolean, so
							// such answers take the 201 path.
							boolean data = jsonObject.optBoolean("data");
							if (data) {
								mHandler.sendEmptyMessage(101);
							} else {
								// mHandler has no case for 201: it only dismisses the dialog, and
								// the screen stays open with the input kept.
								mHandler.sendEmptyMessage(201);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						netDialog.dismiss();
						// Every error closes the dialog, but a toast appears only when the error's
						// message equals that class name.
						if ("com.android.volley.TimeoutError".equals(
								volleyError.getMessage())) {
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
				map.put("service", "Article.AddVideo");
				map.put("userId", SharePreService.getuID(AddVideoActivity.this));
				map.put("url", url);
				map.put("title", title);
				return map;
			}
		};
		// The answer is not stored in Volley's cache. The request joins the application-wide
		// queue, which is created on first use.
		stringRequest.setShouldCache(false);
		FocusApplication.getInstance().addToRequestQueue(stringRequest);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is closed before the switch, so it is closed for success and for refusal
			// alike.
			netDialog.dismiss();
			switch (msg.what) {
			case 101:
				Toast.makeText(mContext,
						getResources().getString(R.string.toast_addvideo_success),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		}
	};
}
