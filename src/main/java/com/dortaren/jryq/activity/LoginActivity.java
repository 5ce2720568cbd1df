/*
 * Logs a user in through a third-party account and stores the resulting profile locally. onCreate
 * starts authorization on the platform named by the openFrom extra. Success triggers a profile
 * fetch, and umUserInfoListener copies the profile into the fields and messages the handler. The
 * handler calls localLogin, which posts those fields to the server's open-login service. The user
 * data the server returns is saved through SharePreService, and the activity then finishes. Errors
 * show a toast and finish, and the fields are the only state the listener and the request share.
 */
package com.dortaren.jryq.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.utils.SharePreService;
import com.dortaren.jryq.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Profile values written by umUserInfoListener and read later by the request's getParams.
     */
    private String openFrom, userName, userAvatar, openId, gender;
    /**
     * Set in onCreate and used to forward activity results; the verify and profile calls
     * themselves go through MainActivity's static instance.
     */
    public static UMShareAPI mShareAPI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShareAPI = UMShareAPI.get(this);
        // Without a network the screen shows a toast and closes before reading any extras.
        if (!Utils.isNetworkAvailable(LoginActivity.this)) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_network_notavailable), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            openFrom = getIntent().getStringExtra("openFrom");
            // openFrom must be non-null; only "qq" and "wx" start authorization, and any other
            // value leaves the screen open with nothing running.
            if (openFrom.equals("qq")) {
                MainActivity.mShareAPI.doOauthVerify(this, SHARE_MEDIA.QQ, umAuthListener);
            } else if (openFrom.equals("wx")) {
                MainActivity.mShareAPI.doOauthVerify(this, SHARE_MEDIA.WEIXIN, umAuthListener);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to the sharing API so it can complete the authorization
        // it launched.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Message 0 carries the platform string in obj and starts the server login; 301 comes after
     * the user data is saved and closes the screen.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    openFrom = msg.obj.toString();
                    localLogin(openFrom);
                    break;
                case 301:
                    finish();
                    break;
            }
        }
    };
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            // Once authorization succeeds, the profile of the same platform is requested, and the
            // result goes to umUserInfoListener.
            MainActivity.mShareAPI.getPlatformInfo(LoginActivity.this, share_media, umUserInfoListener);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            Toast.makeText(LoginActivity.this, "登陆发生错误", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            Toast.makeText(LoginActivity.this, "登陆取消了", Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    /**
     * 获取用户头像，用户名等信息的方法
     */
    private UMAuthListener umUserInfoListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Log.e("wu", "data==" + data);
            // If data is null no message is sent and the activity stays open.
            if (data != null) {
                // The two platforms use different key names, for example screen_name and gender on
                // QQ against nickname and sex on WeChat.
                if (platform == SHARE_MEDIA.QQ) {
                    openFrom = "qq";
                    userName = data.get("screen_name");
                    userAvatar = data.get("profile_image_url");
                    openId = data.get("openid");
                    gender = data.get("gender");
                } else if (platform == SHARE_MEDIA.WEIXIN) {
                    openFrom = "wx";
                    userName = data.get("nickname");
                    userAvatar = data.get("headimgurl");
                    openId = data.get("openid");
                    gender = data.get("sex");

                }
                // Posting through the handler starts localLogin from the handler's thread rather
                // than inside the SDK callback.
                Message message = new Message();
                message.what = 0;
                message.obj = openFrom;
                handler.sendMessage(message);
            }
        }

        // Errors and cancels in the profile step do nothing, so the screen is left open.
        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
        }
    };

    /**
     * 本地登陆的方法
     */
    private void localLogin(final String openfrom) {
        // POST to the open-login service; the form body is built in getParams.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/genki/?", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("wu", "s111==" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // getJSONObject throws if data is missing or not an object, which lands in the
                    // catch, shows the error toast and finishes.
                    JSONObject data = jsonObject.getJSONObject("data");
                    String uid = data.optString("uid");
                    String openId = data.optString("openId");
                    String openFrom = data.optString("openFrom");
                    String nick = data.optString("nick");
                    String avatar = data.optString("avatar");
                    String createTime = data.optString("createTime");
                    String gender = data.optString("gender");
                    // The values stored are the server's copies from the response, not the
                    // platform profile sent in the request.
                    SharePreService.setUserName(LoginActivity.this, nick);
                    SharePreService.setUserAvatar(LoginActivity.this, avatar);
                    SharePreService.setOpenID(LoginActivity.this, openId);
                    SharePreService.setopenFrom(LoginActivity.this, openFrom);
                    SharePreService.setuID(LoginActivity.this, uid);

                    handler.sendEmptyMessage(301);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "登陆发生错误", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(LoginActivity.this, "登陆发生错误", Toast.LENGTH_SHORT).show();
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("service", "User.OpenLogin");
                // Read when Volley builds the body, after umUserInfoListener has filled these
                // fields; openfrom comes from the handler message.
                params.put("openId", openId);
                params.put("openFrom", openfrom);
                params.put("avatar", userAvatar);
                params.put("gender", gender);
                params.put("nick", userName);

                Log.e("wu", "se==User.OpenLogin");
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);

    }


}
