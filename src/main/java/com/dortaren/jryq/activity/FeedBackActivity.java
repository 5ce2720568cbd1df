/*
 * Sends free-text feedback. onClick refuses empty text with a toast, feedback posts the text and
 * the stored user id through the application's Volley queue, and mHandler closes the progress
 * dialog and, when the server answers true, shows a success toast and finishes. Views are touched
 * only in callbacks that run on the main thread.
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
 * Feedback: the text typed here is sent to the server with the action bar's send button. The
 * screen closes once the server answers true.
 */
public class FeedBackActivity extends SecondBaseActivity {
	private ActionBar mActionBar;
	private TextView mActionTitle;
	private TextView mActionSend;
	private ImageView homeView;
	private EditText edtFeedback;
	private NetDialog netDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// The dialog must exist before the send button can trigger feedback, which shows it at
		// once.
		netDialog = new NetDialog(this, R.style.dialog);
		findview();
		edtFeedback = (EditText) findViewById(R.id.edt_feedback);
	}

	private void findview() {
		mActionBar = getActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ic_app_title_bg));
		mActionSend = (TextView) mActionBar.getCustomView().findViewById(
				R.id.action_send);
		mActionSend.setVisibility(View.VISIBLE);
		mActionSend.setText(R.string.me_send);
		mActionSend.setOnClickListener(this);
		mActionTitle = (TextView) mActionBar.getCustomView().findViewById(
				R.id.action_title);
		mActionTitle.setText(R.string.feedback_title);
		homeView = (ImageView) mActionBar.getCustomView().findViewById(
				R.id.action_home);
		homeView.setVisibility(View.VISIBLE);
		homeView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_send:
			// Whitespace-only input trims to an empty string and is treated as empty, so nothing
			// is sent.
			String content = edtFeedback.getText().toString().trim();
			if (content.equals("")) {
				Toast.makeText(mContext,
						getResources().getString(R.string.toast_content_empty),
						Toast.LENGTH_SHORT).show();
			} else {
				feedback(content);
			}
			break;
		default:
			// Clicks other than send, such as action_home, fall through to the base class, which
			// closes the screen.
			super.onClick(view);
			break;
		}
	}

	private void feedback(final String content) {
		netDialog.show();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"http://api.example/genki/?", new Response.Listener<String>() {

					@Override
					public void onResponse(String s) {
						Log.e("wu", "feedback_s==" + s);
						try {
							JSONObject jsonObject = new JSONObject(s);
							// A missing or non-boolean data field reads as false, and so does an
							// explicit false answer.
							boolean data = jsonObject.optBoolean("data");
							if (data) {
								mHandler.sendEmptyMessage(101);
							} else {
								// mHandler has no branch for 201; it only dismisses the dialog,
								// and the typed text stays for another try.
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
						// Every error closes the dialog; the timeout toast is shown only when the
						// message matches that class name exactly.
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
				map.put("service", "User.Feedback");
				map.put("userId", SharePreService.getuID(FeedBackActivity.this));
				map.put("content", content);
				return map;
			}
		};
		// Caching is switched off for this request, which is then queued on the shared queue held
		// by FocusApplication.
		stringRequest.setShouldCache(false);
		FocusApplication.getInstance().addToRequestQueue(stringRequest);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissal happens for every message code, so the dialog closes whatever the server
			// answered.
			netDialog.dismiss();
			switch (msg.what) {
			case 101:
				Toast.makeText(mContext,
						getResources().getString(R.string.toast_feedback_success),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		}
	};
}
