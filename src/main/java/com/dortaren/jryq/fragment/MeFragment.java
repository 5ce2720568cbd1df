/*
 * Builds the user's profile screen: it shows the stored login state, nickname, avatar and cache
 * size, and routes taps on its rows to other activities or to small dialogs. On every start,
 * setdata reads the user name, avatar URL and user id from SharePreService and uses them to switch
 * the login button, nickname, pen icon and exit row. Network replies from Volley, AsyncHttpClient
 * callbacks and the BlurThread all send integer-coded messages to one shared handler, which
 * updates the views. A social login runs umAuthListener, then umUserInfoListener, then message 0,
 * then login, and finally message 301. A new avatar goes from the camera or album to a crop step,
 * is saved as a PNG and uploaded by UploadAvatarThread, and a stored URL then triggers message
 * 401, which reloads it.
 */
package com.dortaren.jryq.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.activity.AboutusActivity;
import com.dortaren.jryq.activity.AddVideoActivity;
import com.dortaren.jryq.activity.AgreementActivity;
import com.dortaren.jryq.activity.FeedBackActivity;
import com.dortaren.jryq.activity.LoginActivity;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.activity.MeHistoryActivity;
import com.dortaren.jryq.activity.MeLikeActivity;
import com.dortaren.jryq.activity.NotificationUpdateActivity;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.DataCleanManager;
import com.dortaren.jryq.utils.FastBlur;
import com.dortaren.jryq.utils.SharePreService;
import com.dortaren.jryq.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own OnClickListener, so a single onClick switch serves the screen's rows and
 * buttons and also the three entries of the avatar dialog that dialogUserAvatar registers.
 */
public class MeFragment extends Fragment implements OnClickListener {
    /**
     * Keys for the arguments bundle that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View meView;
    private String mParam1;
    private String mParam2;
    private Context mContext;
    private TextView txtCache;
    /**
     * Kept in a field because onClick dismisses it in the cancel, photograph and album cases.
     * Those cases can only fire after dialogUserAvatar has created it.
     */
    private Dialog avatarDialog;
    /**
     * Written by BlurThread on its own thread and read by the handler in case 502. The thread
     * assigns the field before it sends 502.
     */
    private Bitmap bitmapBg;
    private ImageView avatar_bg;
    private TextView txtName;
    private Button btnLogin;
    /**
     * Filled by setdata, which runs from onStart. This is after onCreateView has already logged
     * the field.
     */
    private String cacheSize;
    private NetDialog netDialog;
    private TextView textVersionname;
    private TextView textView_title_me;
    private RelativeLayout relExit;
    private TextView nickName;
    private ImageView img_pen;

    /**
     * 运行的开发者的appid
     */
    public String mAppid = "YOUR_QQ_APP_ID";

    /**
     * 加载QQ提供的jar包的api
     */
    public QQAuth mQQAuth;
    private Tencent mTencent;
    /**
     * Loaded from preferences in onCreate and overwritten by umUserInfoListener with the platform
     * profile. login's getParams reads these fields when the request body is built.
     */
    private String userName, userAvatar, openId, gender, headurl;
    /**
     * Static, so every instance of the fragment shares it. It is set by the login dialog choices,
     * by umUserInfoListener and by handler case 0.
     */
    private static String openFrom;
    private ImageView mImgHeader;
    /**
     * setOnClickListenerButton looks up each id in fragment_me. An id missing from that layout
     * makes findViewById return null, and the loop then throws.
     */
    int[] ids = {R.id.rel_me_history, R.id.rel_me_like, R.id.rel_me_add_video, R.id.rel_me_feedback
            , R.id.rel_me_cleanup, R.id.rel_me_aboutus, R.id.rel_me_versionupdate, R.id.rel_me_agreement, R.id.rel_me_exit
            , R.id.btn_login, R.id.user_avatar, R.id.edt_nikename, R.id.img_pen};
    /**
     * Request codes for onActivityResult: 2 is the album pick, 10 is the crop of an album image,
     * CAMERA_WITH_DATA is the camera shot and UPLOAD_IMAGE is the crop of a camera image.
     * PHOTO_REQUEST_CUT also holds the value 2.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 2;
    public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/focus/Camera");
    /**
     * Recreated in onCreate. Its name comes from SystemClock.currentThreadTimeMillis, which counts
     * the current thread's running time in milliseconds, not wall-clock time.
     */
    private static File sdcardTempFile;
    private static final int CAMERA_WITH_DATA = 3023;
    private static final int PHOTO_REQUEST_CUT = 2;
    private Bitmap bitmap;
    private static final int UPLOAD_IMAGE = 3301;
    /**
     * Path of the saved PNG that UploadAvatarThread uploads. It is set in onActivityResult before
     * the thread starts.
     */
    private String path;
    private String picPath = "";
    /**
     * The camera writes its full-size image to <external storage>/focus/userheader.png. The
     * CAMERA_WITH_DATA branch rebuilds the same path from these two fields to read the image back.
     */
    private String localTempImgDir = "focus";
    private String localTempImgFileName = "userheader.png";

    /**
     * Puts both strings into the arguments bundle, which the fragment manager keeps across
     * recreation. onCreate then copies them into mParam1 and mParam2.
     */
    public static MeFragment newInstance(String param1, String param2) {
        MeFragment fragment = new MeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs meView to be inflated already, so it is called at the end of onCreateView.
     */
    public void setOnClickListenerButton(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            View btn = meView.findViewById(ids[i]);
            btn.setOnClickListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdcardTempFile = new File(Environment.getExternalStorageDirectory() + "/focus", "tmp_pic_" + SystemClock.currentThreadTimeMillis() + ".jpg");
        // The context is captured here because onCreateView builds the NetDialog from it, and the
        // fragment lifecycle runs onCreate first.
        mContext = getActivity();
        userName = SharePreService.getUserName(mContext);
        userAvatar = SharePreService.getUserAvatar(mContext);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onStart() {
        // Refreshing on every start means that coming back from LoginActivity or any other screen
        // re-reads the stored login state.
        super.onStart();
        setdata();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        meView = inflater.inflate(R.layout.fragment_me, container, false);
        // One NetDialog instance is shared by getVersion and changeName. Each path that shows it
        // must dismiss it on every outcome.
        netDialog = new NetDialog(mContext, R.style.dialog);
        textView_title_me = (TextView) meView.findViewById(R.id.textView_title_me);
        textView_title_me.getPaint().setFakeBoldText(true);
        relExit = (RelativeLayout) meView.findViewById(R.id.rel_me_exit);
        avatar_bg = (ImageView) meView.findViewById(R.id.layout_avatar_bg);
        // txtName and nickName point to the same view. setdata and the handler switch its
        // visibility through one reference and set its text through the other.
        txtName = (TextView) meView.findViewById(R.id.edt_nikename);
        nickName = (TextView) meView.findViewById(R.id.edt_nikename);
        img_pen = (ImageView) meView.findViewById(R.id.img_pen);
        btnLogin = (Button) meView.findViewById(R.id.btn_login);
        textVersionname = (TextView) meView.findViewById(R.id.text_versionname);
        textVersionname.setText(SharePreService.getversionName(mContext));
        txtCache = (TextView) meView.findViewById(R.id.txt_cache);
        mImgHeader = (ImageView) meView.findViewById(R.id.user_avatar);
        Log.e("dev", "getCacheDir==" + cacheSize);
        setOnClickListenerButton(ids);
        return meView;
    }

    /**
     * Makes three separate checks: an empty user name shows the login button, an empty avatar URL
     * selects the bundled drawable, and an empty uid hides the exit row. After dialogexit clears
     * all three to "", the screen shows login, the default avatar and no exit row. equals is
     * called on each getter's result, so "" rather than null stands for unset.
     */
    private void setdata() {
        if (SharePreService.getUserName(mContext).equals("")) {
            nickName.setVisibility(View.GONE);
            img_pen.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
        } else {
            nickName.setVisibility(View.VISIBLE);
            img_pen.setVisibility(View.VISIBLE);
            txtName.setText(SharePreService.getUserName(mContext));
            btnLogin.setVisibility(View.GONE);
        }
        // A non-empty URL makes setNetBg download the picture and blur it into the background.
        // Otherwise setLocBg blurs the bundled drawable.
        if (!SharePreService.getUserAvatar(mContext).equals("")) {
            setNetBg();
        } else {
            setLocBg();
        }
        Log.e("dev", "SharePreService.getuID(mContext)==" + SharePreService.getuID(mContext));
        if (SharePreService.getuID(mContext).equals("")) {
            relExit.setVisibility(View.GONE);
        } else {
            relExit.setVisibility(View.VISIBLE);
        }
        try {
            // The figure adds the app's internal cache directory to the external focus folder. Any
            // exception is only printed, and the label keeps its previous text.
            File file = new File(Environment.getExternalStorageDirectory() + "/focus");
            cacheSize = DataCleanManager.getAllCacheSize(mContext.getCacheDir(), file);
            txtCache.setText(cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // A fresh Intent is made on each click. Only the navigation cases give it a target class.
        Intent intent = new Intent();
        switch (v.getId()) {
            // The three avatar-dialog entries act first and then close avatarDialog.
            case R.id.cancel:
                avatarDialog.dismiss();
                break;
            case R.id.txt_phone_ghotograph:
                doTakePhoto();
                avatarDialog.dismiss();
                break;
            case R.id.txt_phone_album:
                getPicFromContent();
                avatarDialog.dismiss();
                break;
            case R.id.user_avatar:
                Log.e("dev", "SharePreService.getuID(mContext)==" + SharePreService.getuID(mContext));
                // With no uid the user is not logged in, so the login dialog opens instead of the
                // picture chooser. The upload needs that uid as its userId.
                if (SharePreService.getuID(mContext).equals("")) {
                    dialogLogin();
                } else {
                    dialogUserAvatar();
                }
                break;
            // The name text and the pen icon both open the nickname editor.
            case R.id.edt_nikename:
            case R.id.img_pen:
                nickDialog();
                break;
            case R.id.btn_login:
                dialogLogin();
                break;
            case R.id.rel_me_history:
                intent.setClass(mContext, MeHistoryActivity.class);
                startActivity(intent);
                break;

            case R.id.rel_me_like:
                intent.setClass(mContext, MeLikeActivity.class);
                startActivity(intent);
                break;

            case R.id.rel_me_add_video:
                intent.setClass(mContext, AddVideoActivity.class);
                startActivity(intent);
                break;

            case R.id.rel_me_feedback:
                intent.setClass(mContext, FeedBackActivity.class);
                startActivity(intent);
                break;

            case R.id.rel_me_cleanup:
                dialogCache();
                break;

            case R.id.rel_me_aboutus:
                intent.setClass(mContext, AboutusActivity.class);
                startActivity(intent);
                break;

            case R.id.rel_me_versionupdate:
                getVersion();
                break;

            case R.id.rel_me_agreement:
                intent.setClass(mContext, AgreementActivity.class);
                startActivity(intent);
                break;

            case R.id.rel_me_exit:
                dialogexit();
                break;
        }

    }

    /**
     * Message codes: 0 means a social profile arrived and starts login; 301 means login data is
     * stored and shows the logged-in views; 401 means a new avatar URL is stored and reloads it;
     * 502 means the blurred background is ready; 601 carries the version reply; 101 and 201 mean
     * the nickname update succeeded or failed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // obj holds the platform tag that umUserInfoListener put into the message.
                    openFrom = msg.obj.toString();
                    login(openFrom);

                    break;
                case 301:                                  //登录成功
                    relExit.setVisibility(View.VISIBLE);
                    nickName.setVisibility(View.VISIBLE);
                    img_pen.setVisibility(View.VISIBLE);
                    // Uses INVISIBLE, which keeps the button's space in the layout, where setdata
                    // uses GONE.
                    btnLogin.setVisibility(View.INVISIBLE);
                    txtName.setText(SharePreService.getUserName(mContext));
                    // Tags the avatar view with the URL that setNetBg is about to load.
                    mImgHeader.setTag(SharePreService.getUserAvatar(mContext));
                    setNetBg();
                    break;
                case 401:           //修改头像
                    setNetBg();
                    break;
                case 502:

                    avatar_bg.setImageBitmap(bitmapBg);
                    break;
                case 601:
                    netDialog.dismiss();
                    // arg1 is the server's version number and obj is the download URL. For
                    // example, server 12 against a stored 11 opens the update dialog with the
                    // trimmed URL; 11 or lower shows the already-newest toast.
                    if (msg.arg1 > SharePreService.getversionNumber(mContext)) {
                        versionupdate(msg.obj.toString().trim());
                    } else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.already_new_version), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 101:
                    netDialog.dismiss();
                    // Shows the name from preferences, which changeName's listener writes in the
                    // same callback that sends 101.
                    txtName.setText(SharePreService.getUserName(mContext));
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_nike_write_success), Toast.LENGTH_SHORT).show();
                    break;

                case 201:
                    netDialog.dismiss();
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_nike_write_error), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    /**
     * Posts the profile fields collected by umUserInfoListener to the User.OpenLogin service. On a
     * reply containing a data object, it saves uid, openId, openFrom, nick and avatar, then sends
     * 301. A JSON error is only printed and the error listener does nothing, so nothing is stored
     * and the screen stays logged out.
     */
    private void login(String openfrom) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://jryq.example/genki/?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.e("dev", "s111==" + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // getJSONObject throws when "data" is absent and lands in the catch.
                            // The optString calls below return "" for any missing field.
                            JSONObject data = jsonObject.getJSONObject("data");
                            String uid = data.optString("uid");
                            String openId = data.optString("openId");
                            String openFrom = data.optString("openFrom");
                            String nick = data.optString("nick");
                            String gender = data.optString("gender");
                            String createTime = data.optString("createTime");
                            String avatar = data.optString("avatar");

                            // These values are stored before 301 is sent, because case 301 reads
                            // the name and avatar back from preferences.
                            SharePreService.setUserName(mContext, nick);
                            SharePreService.setUserAvatar(mContext, avatar);
                            SharePreService.setOpenID(mContext, openId);
                            SharePreService.setopenFrom(mContext, openFrom);
                            SharePreService.setuID(mContext, uid);
                            handler.sendEmptyMessage(301);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("service", "User.OpenLogin");
                map.put("openId", openId);
                map.put("openFrom", "qq");
                map.put("avatar", userAvatar);
                map.put("gender", gender);
                map.put("nick", userName);
                return map;
            }
        };
        // Turns off Volley's response cache, so each call reaches the server.
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Shows the progress dialog first, then dismisses it on every exit path: no network, a JSON
     * error, the error listener, or handler case 601.
     */
    private void getVersion() {
        netDialog.show();
        if (!Utils.isNetworkAvailable(mContext)) {
            netDialog.dismiss();
            Toast.makeText(mContext, getResources().getString(R.string.toast_network_notavailable), Toast.LENGTH_SHORT).show();
        } else {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://jryq.example/genki/?",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            Log.e("dev", "getVersion——s==" + s);
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                JSONObject data = jsonObject.getJSONObject("data");
                                // A missing version reads as 0 through optInt. The URL travels to
                                // case 601 in obj.
                                int version = data.optInt("version");
                                String url = data.optString("url");
                                Message message = new Message();
                                message.arg1 = version;
                                message.obj = url;
                                message.what = 601;
                                handler.sendMessage(message);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                netDialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    netDialog.dismiss();
                    // Only a timeout produces a toast. Any other error just closes the progress
                    // dialog.
                    if (volleyError instanceof TimeoutError) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("service", "Tool.getVersion");

                    return map;
                }
            };
            stringRequest.setShouldCache(false);
            FocusApplication.getInstance().addToRequestQueue(stringRequest);
        }

    }

    /**
     * nick is final so that the listener and getParams can capture it. It is stored only after the
     * server confirms the change.
     */
    private void changeName(final String nick) {
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://jryq.example/genki/?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.e("dev", "s==" + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // optBoolean yields false when "data" is missing or is not a boolean,
                            // which leads to the failure message 201.
                            Boolean isOK = jsonObject.optBoolean("data");
                            if (isOK) {
                                handler.sendEmptyMessage(101);
                                SharePreService.setUserName(mContext, nick);

                            } else {
                                handler.sendEmptyMessage(201);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            netDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                netDialog.dismiss();
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("service", "User.UpdateNick");
                map.put("userId", SharePreService.getuID(mContext));
                map.put("nick", nick);

                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Confirming deletes the external focus folder only, while setdata's size also counts the
     * internal cache directory. The label is set to "0KB" only when deleteDir reports true.
     */
    private void dialogCache() {
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater factory = LayoutInflater.from(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View textEntryView = factory.inflate(R.layout.dialog_clenrcache, null);

        Button buttonEnsure = (Button) textEntryView.findViewById(R.id.btn_ensure);
        buttonEnsure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean is_clean = DataCleanManager.deleteDir(new File(Environment.getExternalStorageDirectory() + "/focus"));
                if (is_clean) {
                    Toast.makeText(mContext, (mContext.getResources().getString(R.string.toast_clearcache_succes)), Toast.LENGTH_SHORT).show();
                    txtCache.setText("0KB");
                }
                dialog.dismiss();
            }
        });
        Button buttonCancel = (Button) textEntryView.findViewById(R.id.btn_cancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("dev", "取消");
                dialog.dismiss();
            }
        });

        dialog.setContentView(textEntryView);
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The dialog is 85% of the display width, so a 1000-pixel-wide display gives 850.
        lp.width = (int) (display.getWidth() * 0.85);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    /**
     * Confirming clears uid, avatar and user name, the three keys that setdata checks. It then
     * calls setdata, so the screen switches back to its logged-out state at once.
     */
    private void dialogexit() {
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater factory = LayoutInflater.from(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View textEntryView = factory.inflate(R.layout.dialog_exit, null);

        Button buttonEnsure = (Button) textEntryView.findViewById(R.id.btn_ensure);
        buttonEnsure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePreService.setuID(mContext, "");
                SharePreService.setUserAvatar(mContext, "");
                SharePreService.setUserName(mContext, "");
                setdata();
                dialog.dismiss();
            }
        });
        Button buttonCancel = (Button) textEntryView.findViewById(R.id.btn_cancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("dev", "取消");
                dialog.dismiss();
            }
        });

        dialog.setContentView(textEntryView);
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 80% of the display width, so a 1000-pixel-wide display gives 800.
        lp.width = (int) (display.getWidth() * 0.8);
        dialogWindow.setAttributes(lp);

    }


    /**
     * Bottom-anchored login chooser. Each choice sets the static openFrom and opens LoginActivity
     * with the same tag in its "openFrom" extra.
     */
    private void dialogLogin() {
        final Dialog dialog = new AlertDialog.Builder(mContext, R.style.DialogStyle).create();
        LayoutInflater factory = LayoutInflater.from(mContext);
        View textEntryView = factory.inflate(R.layout.dialog_login, null);

        RelativeLayout relQQ = (RelativeLayout) textEntryView.findViewById(R.id.rel_qq_login);
        relQQ.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFrom = "qq";
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("openFrom", "qq");
                startActivity(intent);
                dialog.dismiss();
            }
        });

        RelativeLayout relWX = (RelativeLayout) textEntryView.findViewById(R.id.rel_weixin_login);
        relWX.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFrom = "wx";
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("openFrom", "wx");
                startActivity(intent);
                dialog.dismiss();
            }
        });

        // AlertDialog installs its own layout when it is first shown, so the custom view is set
        // after show() in order to replace that layout.
        dialog.show();
        dialog.setContentView(textEntryView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // The decor padding is removed so that the MATCH_PARENT width reaches both screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * The entries call back into this fragment's onClick, which dismisses the dialog through the
     * avatarDialog field.
     */
    private void dialogUserAvatar() {
        avatarDialog = new AlertDialog.Builder(mContext, R.style.DialogStyle).create();
        LayoutInflater factory = LayoutInflater.from(mContext);
        View textEntryView = factory.inflate(R.layout.dialog_head, null);
        // As in dialogLogin, the view is set after show() so that it replaces the AlertDialog's
        // own layout.
        avatarDialog.show();
        avatarDialog.setContentView(textEntryView);
        Window window = avatarDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        TextView txtPhotograph = (TextView) textEntryView
                .findViewById(R.id.txt_phone_ghotograph);
        txtPhotograph.setOnClickListener(this);
        TextView txtAlbum = (TextView) textEntryView
                .findViewById(R.id.txt_phone_album);
        txtAlbum.setOnClickListener(this);
        TextView txtCancel = (TextView) textEntryView.findViewById(R.id.cancel);
        txtCancel.setOnClickListener(this);

        WindowManager.LayoutParams lp = window.getAttributes();
        avatarDialog.getWindow().setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }


    /**
     * Confirming opens NotificationUpdateActivity with the download URL and sets the application's
     * download flag.
     */
    private void versionupdate(final String url) {
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater factory = LayoutInflater.from(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View textEntryView = factory.inflate(R.layout.dialog_versionupdate, null);

        Button buttonEnsure = (Button) textEntryView.findViewById(R.id.btn_ensure);
        buttonEnsure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, NotificationUpdateActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                FocusApplication.getInstance().setDownload(true);
                dialog.dismiss();
            }
        });
        Button buttonCancel = (Button) textEntryView.findViewById(R.id.btn_cancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("dev", "取消");
                dialog.dismiss();
            }
        });

        dialog.setContentView(textEntryView);
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (display.getWidth() * 0.8);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }


    /**
     * The confirm button trims the input, so "  Bob " is sent as "Bob". Blank input shows a toast
     * and keeps the dialog open. Otherwise changeName runs and the dialog closes.
     */
    public void nickDialog() {
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater factory = LayoutInflater.from(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View textEntryView = factory.inflate(R.layout.dialog_nikename, null);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.new_name);
        userName = editText.getText().toString().trim();
        Button buttonEnsure = (Button) textEntryView.findViewById(R.id.btn_ensure);
        buttonEnsure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String edtUserName = editText.getText().toString().trim();
                if (edtUserName.equals("") || edtUserName == null) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.input_name), Toast.LENGTH_SHORT).show();
                } else {
                    changeName(edtUserName);
                    dialog.dismiss();
                }
            }
        });
        Button buttonCancel = (Button) textEntryView.findViewById(R.id.btn_cancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("dev", "取消");
                dialog.dismiss();
            }
        });

        dialog.setContentView(textEntryView);
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (display.getWidth() * 0.8);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }


    /**
     * When authorization succeeds, it asks MainActivity's shared API for the profile on the same
     * platform and sends the answer to umUserInfoListener. Errors and cancellation are ignored.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            MainActivity.mShareAPI.getPlatformInfo(getActivity(), platform, umUserInfoListener);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };
    /**
     * Each platform uses different key names: QQ provides screen_name, profile_image_url and
     * gender, while WEIXIN provides nickname, headimgurl and sex. For any other platform the
     * fields and openFrom keep their previous values. The result reaches login through handler
     * message 0.
     */
    private UMAuthListener umUserInfoListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Log.e("dev", "getting data==" + data);
            if (data != null) {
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
                Message message = new Message();
                message.what = 0;
                message.obj = openFrom;
                handler.sendMessage(message);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
        }
    };


    /**
     * Blurs a bitmap with radius 20 away from the main thread, stores the result in bitmapBg and
     * sends 502 so the handler sets it on avatar_bg. If doBlur throws, the exception is swallowed
     * and no 502 is sent.
     */
    private class BlurThread extends Thread {
        private Bitmap bitmap;

        public BlurThread(Bitmap _bitmap) {
            bitmap = _bitmap;
        }

        @Override
        public void run() {
            super.run();
            try {
                Log.e("dev", "线程跑起来");

                bitmapBg = FastBlur.doBlur(bitmap, 20, false);
                handler.sendEmptyMessage(502);
            } catch (Exception e) {
            }

        }
    }

    private void initialize() {
    }

    /**
     * Draws bkg onto a bitmap of the view's measured size, offset by the view's position: a view
     * at left 30 and top 100 draws bkg at (-20, -100), so the overlay holds the part of bkg behind
     * the view. The result is blurred with radius 20 and set on the view, which must be an
     * ImageView.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void blur(Bitmap bkg, View view) {
        long startMs = System.currentTimeMillis();
        float radius = 20;
        Bitmap overlay = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.translate(-view.getLeft() + 10, -view.getTop());
        canvas.drawBitmap(bkg, 0, 0, null);
        overlay = FastBlur.doBlur(overlay, (int) radius, true);
        ((ImageView) view).setImageBitmap(overlay);

    }

    /**
     * Needs mounted external storage and creates the focus folder if it is missing. The camera app
     * writes the full image to userheader.png instead of returning a thumbnail. With no camera
     * app, ActivityNotFoundException leads to a toast.
     */
    private void doTakePhoto() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {

                File dir = new File(Environment.getExternalStorageDirectory()
                        + "/" + localTempImgDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

                File f = new File(dir, localTempImgFileName);
                Uri u = Uri.fromFile(f);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                startActivityForResult(intent, CAMERA_WITH_DATA);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(R.string.toast_no_sava_directory),
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_nofond_sd),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the crop activity for a square 1:1 crop scaled to 300x300. With return-data set, the
     * bitmap comes back under the "data" extra. The album branch of onActivityResult builds the
     * same intent inline.
     */
    private static Intent getCropImageIntent(Uri photoUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        return intent;
    }

    /**
     * Any exception while starting the picker, for example when no app handles it, ends in a
     * generic toast.
     */
    private void getPicFromContent() {
        try {
            Intent intent = getPhotoPickIntent();
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (Exception e) {
            Toast.makeText(mContext, "错误", Toast.LENGTH_LONG).show();
        }
    }

    public static Intent getPhotoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        return intent;
    }

    /**
     * Always writes to <external storage>/focus/sava.png and replaces any earlier file. The parent
     * folder comes from cutting the path at its last separator, so
     * "/storage/emulated/0/focus/sava.png" gives "/storage/emulated/0/focus". PNG is lossless, so
     * the quality value of 100 has no effect. An IOException reaches the caller after the finally
     * block has closed the stream.
     */
    public static String saveBitmapToFile(Bitmap bitmap) throws IOException {
        BufferedOutputStream os = null;

        String path_file = getFilePath().trim() + "/sava.png";
        try {
            File file = new File(path_file);
            int end = path_file.lastIndexOf(File.separator);
            String dirPath = path_file.substring(0, end);
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // createNewFile returns false for an existing file, but the FileOutputStream below
            // truncates it anyway.
            file.createNewFile();
            os = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.fillInStackTrace();
                }

            }

        }
        return path_file;
    }

    public static String getFilePath() {

        File path = new File(Environment.getExternalStorageDirectory()
                + "/focus");

        return path.toString();
    }


    /**
     * Any result other than RESULT_OK, such as a cancel, is only logged. The album path goes from
     * code 2 to crop 10 and then to save and upload. The camera path goes from CAMERA_WITH_DATA
     * into MediaStore, then to crop UPLOAD_IMAGE, and then to save and upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            Log.e("dev", "onActivityResult");
        } else {
            switch (requestCode) {
                case PHOTO_PICKED_WITH_DATA: {
                    // The picked image's content URI is passed straight to the crop activity.
                    Uri uri = data.getData();
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 300);
                    intent.putExtra("outputY", 300);
                    intent.putExtra("return-data", true);

                    // crop result of a picked album image
                    startActivityForResult(intent, 10);

                    break;
                }
                case 10: {
                    // Without extras, nothing is shown or uploaded.
                    Bundle extras = data.getExtras();
                    Log.e("dev", "23232323232");
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        mImgHeader.setImageBitmap(photo);

                        try {
                            // Uri.parse on a plain file path gives back the same string from
                            // toString, so picPath stays a filesystem path that uploadFile can
                            // open with new File.
                            Uri url = Uri.parse(saveBitmapToFile(photo));
                            picPath = url.toString();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        new UploadAvatarThread().start();
                    }

                    break;
                }
                case CAMERA_WITH_DATA:
                    File f = new File(Environment.getExternalStorageDirectory() + "/" + localTempImgDir + "/" + localTempImgFileName);
                    try {
                        // insertImage copies the camera file into the media store and returns a
                        // content URI string for the crop step. It throws FileNotFoundException
                        // when the file is missing.
                        Uri u = Uri.parse(MediaStore.Images.Media.insertImage(mContext.getContentResolver(), f.getAbsolutePath(), null, null));
                        Intent intent = getCropImageIntent(u);
                        startActivityForResult(intent, UPLOAD_IMAGE);
                    } catch (FileNotFoundException e) {
                        Toast.makeText(
                                mContext,
                                getResources().getString(R.string.toast_getphoto_error),
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    break;

                case UPLOAD_IMAGE:
                    if (data != null) {
                        // The cropped 300x300 bitmap comes back in the "data" extra because the
                        // crop intent asked for return-data.
                        bitmap = data.getParcelableExtra("data");
                        mImgHeader.setImageBitmap(bitmap);
                        try {
                            Uri url = Uri.parse(saveBitmapToFile(bitmap));
                            picPath = url.toString();
                            // In this branch the upload starts only after the save succeeds.
                            new UploadAvatarThread().start();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
            }
        }
    }

    //图片下载
    private void loadImage(ImageView imageView, String url) {
        // initImageLoader runs on every call, before the image is displayed.
        ImageLoader imageLoader = ImageLoader.getInstance();
        initImageLoader(mContext);
        imageLoader.displayImage(url, imageView);
    }

    public static void initImageLoader(Context context) {
        // Sets thread priority to NORM_PRIORITY - 2, which is 3. It keeps one cached size per
        // image in memory, names disk files by MD5 and serves the newest queued request first
        // (LIFO).
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

    }

    /**
     * Runs uploadFile away from the main thread, using the picPath current when the thread runs,
     * against the User.UpdateAvatar service named in the URL. Any exception is swallowed.
     */
    private class UploadAvatarThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {

                uploadFile(picPath, "http://jryq.example/genki/?service=User.UpdateAvatar");
            } catch (Exception e) {

            }
        }
    }

    public void uploadFile(String path, String url) throws Exception {
        File file = new File(path);
        // Only an existing, non-empty file is sent. It goes as multipart form data with the user
        // id.
        if (file.exists() && file.length() > 0) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("userId", SharePreService.getuID(mContext));
            params.put("avatarFile", file);
            client.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      String content) {
                    super.onSuccess(statusCode, headers, content);
                    Log.e("dev", "content==" + content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // "data" holds the new avatar URL. An empty or missing value sends 402;
                        // otherwise the URL is stored before 401 so that setNetBg reloads it.
                        String avatarUrl = jsonObject.optString("data");
                        if (avatarUrl.equals("")) {
                            handler.sendEmptyMessage(402);
                        } else {
                            SharePreService.setUserAvatar(mContext, avatarUrl);
                            handler.sendEmptyMessage(401);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getString(
                            R.string.toast_no_file), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Downloads the stored avatar URL. On status 200 it decodes the bytes, shows them as the
     * avatar and hands the bitmap to BlurThread, whose 502 message sets the blurred background. A
     * failure is only printed.
     */
    private void setNetBg() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(SharePreService.getUserAvatar(mContext), new AsyncHttpResponseHandler() {//联网获取图片
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
                    mImgHeader.setImageBitmap(bitmap);
                    new BlurThread(bitmap).start();

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
            }


        });


    }

    /**
     * The drawable is decoded a second time because BlurThread needs a Bitmap rather than a
     * resource id.
     */
    private void setLocBg() {
        mImgHeader.setImageResource(R.drawable.ic_me_avatar);
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_me_avatar);
        new BlurThread(bitmap).start();

    }
}
