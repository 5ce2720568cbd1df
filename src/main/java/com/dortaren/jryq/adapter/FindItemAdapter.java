/*
 * Lists uploaders as rows with an avatar, name, intro, a follow button and a type marker, using
 * the inflater, item list and image loader from ImagesBaseAdapter. When the button is tapped, it
 * first checks the stored user id. An empty id opens a not-logged-in prompt that can lead on to a
 * login-method dialog. Otherwise addFollow or delFollow posts a Volley request. When the JSON
 * reply has "data" true, the item's isFollow flag is flipped and notifyDataSetChanged makes
 * getView redraw the button, so the item list is the state shared by binding and the network
 * callbacks.
 */
package com.dortaren.jryq.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.activity.LoginActivity;
import com.dortaren.jryq.bean.FindGridviewItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.SharePreService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindItemAdapter extends ImagesBaseAdapter {

    /**
     * One progress dialog per adapter: addFollow and delFollow show it before queuing a request,
     * and both the success and error listeners dismiss it.
     */
    private NetDialog netDialog;

    /**
     * Hands the list, row layout and hottype to ImagesBaseAdapter, then builds the shared progress
     * dialog once with the dialog style.
     */
    public FindItemAdapter(Context mContext, List<FindGridviewItem> listData, int mItem, int hottype) {
        super(mContext, listData, mItem, hottype);
        netDialog = new NetDialog(mContext, R.style.dialog);
    }

    /**
     * Inflates the row layout only when no recycled view is offered and caches its child views in
     * a ViewHolder stored as the view's tag. Each call then rebinds every cached view, because a
     * recycled row still shows the previous item's state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FindItemAdapter.ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new FindItemAdapter.ViewHolder();
            convertView = mInflater.inflate(mItem, null);

            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.image_find_up_avatar);
            viewHolder.txtTitle = (TextView) convertView
                    .findViewById(R.id.txt_title);
            // Draws the title bold through its Paint. This is set once per inflated row because it
            // stays in place when the row is recycled.
            viewHolder.txtTitle.getPaint().setFakeBoldText(true);
            viewHolder.txtContent = (TextView) convertView
                    .findViewById(R.id.txt_content);
            viewHolder.btnSubscription = (Button) convertView
                    .findViewById(R.id.btn_subscription);
            viewHolder.type_img = (ImageView) convertView
                    .findViewById(R.id.type_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FindItemAdapter.ViewHolder) convertView.getTag();
        }
        // The cast is needed because mListData comes from the base class. The item is final so the
        // click listener below can read its isFollow flag.
        final FindGridviewItem item = (FindGridviewItem) mListData.get(position);

        viewHolder.txtTitle.setText(item.nick);

        viewHolder.txtContent.setText(item.intro);

        // A not-followed item gets the yellow background and subscribe text, and a followed one
        // gets the gray background and cancel text. Both branches set background and text so a
        // recycled row never keeps the other state.
        if (!item.isFollow) {
            viewHolder.btnSubscription.setBackgroundResource(R.drawable.ic_button_yellow);
            viewHolder.btnSubscription.setText(mContext.getResources().getString(R.string.find_do_subscription));
        } else {
            viewHolder.btnSubscription.setBackgroundResource(R.drawable.ic_button_gray);
            viewHolder.btnSubscription.setText(mContext.getResources().getString(R.string.find_cancel_subscription));
        }


        String url = item.avatar;
        // An empty avatar URL falls back to the placeholder drawable. Setting it explicitly also
        // replaces any picture left in a recycled row.
        if (!url.equals("")) {
            viewHolder.imageView.setTag(url);
            imageLoader.displayImage(url, viewHolder.imageView,
                    options);
        } else {
            viewHolder.imageView.setImageResource(R.drawable.ic_item_img_bg);
        }

        // A new listener is attached on every bind and replaces the previous item's listener, so
        // the captured item and position match the row as currently shown.
        viewHolder.btnSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored user id is treated as not logged in and shows the prompt instead
                // of sending a request. Otherwise the current isFollow flag chooses between
                // following and unfollowing.
                if (SharePreService.getuID(mContext).equals("")) {
                    dialogNoLogin();
                } else {
                    if (!item.isFollow) {
                        addFollow(mListData, position);
                    } else {
                        delFollow(mListData, position);
                    }
                }
            }
        });

        // Only type "1" shows the marker. Any other value hides it with GONE, so it takes no space
        // in the row.
        if (item.type.equals("1")) {
            viewHolder.type_img.setVisibility(View.VISIBLE);
        } else {
            viewHolder.type_img.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds one inflated row's child views so findViewById runs once per row instead of on every
     * bind.
     */
    private static class ViewHolder {
        public TextView txtTitle;
        public TextView txtContent;
        public ImageView imageView;
        public Button btnSubscription;
        public ImageView type_img;
    }

    /**
     * 未登录提示，确认后弹出登录方式
     */
    public void dialogNoLogin() {
        // A plain Dialog with its title feature removed. requestWindowFeature has to run before
        // setContentView, or Android throws.
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater factory = LayoutInflater.from(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View textEntryView = factory.inflate(
                R.layout.dialog_nologin, null);
        Button buttonEnsure = (Button) textEntryView
                .findViewById(R.id.btn_ensure);
        // Confirming opens the login-method dialog and then closes this prompt. Cancelling only
        // closes the prompt.
        buttonEnsure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogLogin();
                dialog.dismiss();
            }
        });
        Button buttonCancel = (Button) textEntryView
                .findViewById(R.id.btn_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(textEntryView);
        Window dialogWindow = dialog.getWindow();
        WindowManager m = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Width is 80 percent of the display width in pixels; for example, a 1080-pixel-wide
        // screen gives 864. The attributes are written back before show, so the first layout
        // already uses this width.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        dialogWindow.setAttributes(p);
        dialog.show();

    }


    /**
     * 弹出登录方式的Dialog
     */
    private void dialogLogin() {

        // An AlertDialog styled with DialogStyle that holds a custom layout. Its two rows each
        // start LoginActivity with the openFrom extra set to "qq" or "wx", then close the dialog.
        final Dialog dialog = new AlertDialog.Builder(mContext, R.style.DialogStyle).create();
        final View textEntryView = LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_login, null);

        RelativeLayout relQQ = (RelativeLayout) textEntryView.findViewById(R.id.rel_qq_login);
        relQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("openFrom", "qq");
                mContext.startActivity(intent);
                dialog.dismiss();
            }
        });

        RelativeLayout relWX = (RelativeLayout) textEntryView.findViewById(R.id.rel_weixin_login);
        relWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("openFrom", "wx");
                mContext.startActivity(intent);
                dialog.dismiss();
            }
        });

        // show() runs before setContentView because AlertDialog installs its own content when
        // first shown, and a layout set earlier would be replaced. The window is then pinned to
        // the bottom with its decor padding cleared, full width and wrapped height.
        dialog.show();
        dialog.setContentView(textEntryView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Posts service "Uper.addFollow" with the stored user id and the item's uid. The dialog is
     * dismissed before parsing, so it closes even if the body is not JSON. Errors also dismiss it,
     * but only a timeout produces a toast.
     */
    private void addFollow(final List<FindGridviewItem> findGridviewItems, final int position) {

        netDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://service.example/genki/?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        Log.e("wu", "addFollow_s==" + s);
                        netDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // optBoolean returns false when "data" is missing or not a boolean. So
                            // only an explicit true marks the item followed, refreshes the list
                            // and shows the toast, while any other reply leaves the list
                            // unchanged.
                            Boolean data = jsonObject.optBoolean("data");
                            if (data) {
                                findGridviewItems.get(position).isFollow = true;
                                notifyDataSetChanged();
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.subscription_success), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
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
                Map<String, String> map = new HashMap<String, String>();
                map.put("service", "Uper.addFollow");
                map.put("userId", SharePreService.getuID(mContext));
                map.put("uperId", findGridviewItems.get(position).uid);
                return map;
            }
        };
        // Turns off Volley's cache for this request so each tap goes to the network.
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Mirrors addFollow with "Uper.delFollow". A reply with "data" true clears isFollow, and the
     * refresh makes getView show the subscribe state again.
     */
    private void delFollow(final List<FindGridviewItem> findGridviewItems, final int position) {
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://service.example/genki/?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        Log.e("wu", "addFollow_s==" + s);
                        netDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            Boolean data = jsonObject.optBoolean("data");
                            if (data) {
                                findGridviewItems.get(position).isFollow = false;
                                notifyDataSetChanged();

                                Toast.makeText(mContext, mContext.getResources().getString(R.string.subscription_cancel), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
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
                Map<String, String> map = new HashMap<String, String>();
                map.put("service", "Uper.delFollow");
                map.put("userId", SharePreService.getuID(mContext));
                map.put("uperId", findGridviewItems.get(position).uid);
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }
}
