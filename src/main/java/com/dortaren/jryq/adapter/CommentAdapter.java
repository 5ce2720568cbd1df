/*
 * Binds a list of CommentItem records to list rows and runs the per-comment actions: reply, like,
 * delete and report. getView picks a layout from each item's viewType, fills a full comment row
 * through a cached ViewHolder, and wires click listeners that pass the row position on to the
 * dialog and request methods. Every network action shows the shared netDialog, posts form fields
 * to one endpoint through the app-wide Volley queue, and on success changes listData and calls
 * notifyDataSetChanged so the rows bind again. Replying and liking first check the stored user id,
 * and an empty id leads to the login prompt instead. That prompt opens the QQ/WeChat choice
 * dialog, which starts LoginActivity.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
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
import com.dortaren.jryq.bean.CommentItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.SharePreService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ImagesBaseAdapter, which supplies mContext, mInflater, mItem, imageLoader and options
 * used below. The adapter keeps its own reference to the same list it passes to the superclass
 * constructor.
 */
public class CommentAdapter extends ImagesBaseAdapter {
    /**
     * The list being displayed. comment() inserts into it and del() removes from it, and like()
     * edits entries in place. Each of these is followed by notifyDataSetChanged so rows are
     * rebound from it.
     */
    private List<CommentItem> listData;
    /**
     * Article id copied from the first item. It stays null when the adapter is built with an empty
     * list.
     */
    private String aid;
    /**
     * A single progress dialog shared by all four requests. Each request shows it on start and
     * hides it in both the response and error paths, so overlapping requests hide it as soon as
     * the first one finishes.
     */
    private NetDialog netDialog;
    /**
     * Holds the latest "more" dialog so its button listeners can dismiss it. Each call to
     * showPopupCommentMenu(int) replaces it.
     */
    private Dialog moreDialog;

    public CommentAdapter(Context mContext, List<CommentItem> listData, int item, int listType) {
        super(mContext, listData, item, listType);
        this.listData = listData;
        // The guard avoids calling get(0) on an empty list, which would throw
        // IndexOutOfBoundsException.
        if (listData.size() != 0) {
            this.aid = listData.get(0).aid;
        }
        // Created once per adapter and reused for every request instead of building a new dialog
        // each time.
        netDialog = new NetDialog(mContext, R.style.dialog);
    }

    /**
     * Builds or recycles a row for the item at position. Type 0 inflates the no_comment
     * placeholder with no holder. Type 1 inflates mItem and caches its child views in a ViewHolder
     * stored as the view tag. Only type 1 rows are then bound and given listeners.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is read first because both the view type and, for type 1, every bound field
        // come from it.
        final CommentItem item = listData.get(position);
        ViewHolder viewHolder = null;
        // Comes from the item's own viewType field via getItemViewType below.
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case 0:
                    // The placeholder row needs no holder or binding, so no tag is set for it.
                    convertView = mInflater.inflate(R.layout.no_comment, null);
                    break;
                case 1:
                    // The findViewById lookups run only when a row is first inflated. setTag keeps
                    // them, so recycled rows can skip the search.
                    viewHolder = new ViewHolder();
                    convertView = mInflater.inflate(mItem, null);
                    viewHolder.newImageView = (ImageView) convertView
                            .findViewById(R.id.new_comm_avtar);
                    viewHolder.oldImageView = (ImageView) convertView
                            .findViewById(R.id.old_comm_avtar);
                    viewHolder.newContent = (TextView) convertView
                            .findViewById(R.id.new_comm_content);
                    viewHolder.oldContent = (TextView) convertView
                            .findViewById(R.id.old_comm_content);
                    viewHolder.newNick = (TextView) convertView.findViewById(R.id.new_comm_nike);
                    viewHolder.oldNick = (TextView) convertView.findViewById(R.id.old_comm_nike);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.comm_time);
                    viewHolder.oldLayout = (LinearLayout) convertView.findViewById(R.id.old_layout);
                    viewHolder.commentback = (TextView) convertView
                            .findViewById(R.id.txt_comment_back);
                    viewHolder.commentLayout = (LinearLayout) convertView
                            .findViewById(R.id.comment_layout);
                    viewHolder.commentMore = (LinearLayout) convertView
                            .findViewById(R.id.comment_more);
                    viewHolder.commentLayoutItem = (LinearLayout)convertView
                            .findViewById(R.id.comment_layout_item);
                    viewHolder.img_comment_islike = (ImageView)convertView
                            .findViewById(R.id.img_comment_islike);
                    viewHolder.textView_comment_number = (TextView)convertView
                            .findViewById(R.id.textView_comment_number);
                    viewHolder.comment_top_layout = (LinearLayout)convertView
                            .findViewById(R.id.comment_top_layout);
                    viewHolder.vertical_line = convertView
                            .findViewById(R.id.vertical_line);
                    viewHolder.old_layout_all = (LinearLayout) convertView
                            .findViewById(R.id.old_layout_all);
                    convertView.setTag(viewHolder);
                    break;
                case 2:
                    break;
            }
        } else {

            // A recycled view is reused only for its own view type, so for type 1 the tag is the
            // ViewHolder created when that view was inflated.
            switch (type) {
                case 1:
                    viewHolder = (ViewHolder) convertView.getTag();
                    break;

                case 2:
                    break;
            }
        }

        switch (type) {
            case 1:
                // Made visible again on every bind, so the row always shows whatever layout state
                // it was recycled with.
                viewHolder.commentLayoutItem.setVisibility(View.VISIBLE);
                viewHolder.time.setText(item.datetime);
                viewHolder.newContent.setText(item.content);
                viewHolder.newNick.setText(item.nick);
                // An empty avatar URL skips the image load.
                if (!item.avatar.equals("")) {
                    viewHolder.newImageView.setTag(item.avatar);
                    imageLoader.displayImage(item.avatar,
                            viewHolder.newImageView, options);
                }
                // isReply 1 shows the "reply" label and the quoted block holding the replied-to
                // comment's nick, avatar and text. Any other value hides both with GONE.
                if (item.isReply == 1) {
                    viewHolder.commentback.setVisibility(View.VISIBLE);
                    viewHolder.old_layout_all.setVisibility(View.VISIBLE);
                    viewHolder.oldContent.setText(item.replyContent);
                    viewHolder.oldNick.setText(item.replyNick);
                    if (!item.replyAvatar.equals("")) {
                        viewHolder.oldImageView.setTag(item.replyAvatar);
                        imageLoader.displayImage(item.replyAvatar,
                                viewHolder.oldImageView, options);
                    }
                }else{
                    viewHolder.commentback.setVisibility(View.GONE);
                    viewHolder.old_layout_all.setVisibility(View.GONE);
                }

                // The quoted block's height is only known after a layout pass, so the line height
                // is set from a global layout callback. Each bind registers one new listener.
                ViewTreeObserver vto = viewHolder.oldLayout.getViewTreeObserver();
                final ViewHolder finalViewHolder = viewHolder;
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call. Otherwise it would run on
                        // every later layout pass, including the one its own setLayoutParams
                        // causes.
                        finalViewHolder.oldLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // 竖线高度与被回复内容区域的高度保持一致
                        LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) finalViewHolder.vertical_line.getLayoutParams();
                        // Example: if the quoted block lays out at 120 px tall, the vertical line
                        // is set to 120 px so the two stay level.
                        linearParams.height = finalViewHolder.oldLayout.getHeight();
                        finalViewHolder.vertical_line.setLayoutParams(linearParams);
                    }
                });

                // A liked comment disables its like area so it cannot be tapped again, and its
                // icon switches to the praised drawable. The count text is shown in both cases.
                if (item.isLike == true) {
                    viewHolder.comment_top_layout.setEnabled(false);
                    viewHolder.img_comment_islike.setImageResource( R.drawable.ic_video_comm_praised);
                    viewHolder.textView_comment_number.setText(item.likeNumber);
                } else {
                    viewHolder.comment_top_layout.setEnabled(true);
                    viewHolder.img_comment_islike.setImageResource( R.drawable.ic_video_comm_praise);
                    viewHolder.textView_comment_number.setText(item.likeNumber);
                }


                //评论
                viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty stored user id means no one is logged in, so the login prompt
                        // is shown instead of the reply box.
                        if (SharePreService.getuID(mContext).equals("")) {
                            dialogNoLogin();
                        } else {
                            // The listeners are set again on every bind, so the captured position
                            // always belongs to the item this row currently shows.
                            dialogComment(position);
                        }
                    }
                });

                viewHolder.commentMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the bottom sheet with report, and delete for the user's own
                        // comments.
                        showPopupCommentMenu(position);
                    }
                });

                viewHolder.comment_top_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Liking uses the same login check as replying.
                        if (SharePreService.getuID(mContext).equals("")) {
                            dialogNoLogin();
                        } else {
                            // Sends the like request. The row only changes after the server
                            // confirms it.
                            like(position);
                        }
                    }
                });
                break;
            case 2:
                break;
        }

        return convertView;
    }

    /**
     * Caches the child views of a type 1 row. The new_* views show the comment itself. The old_*
     * views and old_layout_all show the comment it replies to, and vertical_line runs beside that
     * quoted block.
     */
    private static class ViewHolder {
        public TextView newContent;
        public TextView oldContent;
        private ImageView newImageView;
        private ImageView oldImageView;
        public TextView newNick;
        public TextView oldNick;
        public TextView time;
        private LinearLayout oldLayout;
        private LinearLayout commentLayout;
        private TextView commentback;
        private LinearLayout commentMore;
        private LinearLayout commentLayoutItem;
        private ImageView img_comment_islike;
        private TextView textView_comment_number;
        private LinearLayout comment_top_layout;
        private View vertical_line;
        private LinearLayout old_layout_all;
    }

     /* 未登录提示的dialog*/

    public void dialogNoLogin() {
        // Title-less prompt shown when an action needs a login. "Ensure" moves on to the login
        // choice dialog, and "cancel" just closes the prompt.
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater factory = LayoutInflater.from(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View textEntryView = factory.inflate(R.layout.dialog_nologin, null);
        Button buttonEnsure = (Button) textEntryView
                .findViewById(R.id.btn_ensure);
        buttonEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login choice dialog is a separate window, so opening it before dismissing
                // this prompt does not affect it.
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
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes();// 获取对话框当前的参数
        // The window is sized before show(). Example: a 1080 px wide display gives an 864 px wide
        // dialog.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        dialogWindow.setAttributes(p);
        dialog.show();
    }

    /*  登录dialog   QQ 微信*/
    private void dialogLogin() {
        // Bottom sheet that offers QQ or WeChat login. Both entries start LoginActivity and then
        // close the sheet.
        final Dialog dialog = new AlertDialog.Builder(mContext, R.style.DialogStyle).create();
        View textEntryView = LayoutInflater.from(mContext).inflate(R.layout.dialog_login, null);
        RelativeLayout relQQ = (RelativeLayout) textEntryView.findViewById(R.id.rel_qq_login);
        relQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                // The "openFrom" extra is the only difference between the two entries: "qq" here
                // and "wx" below.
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
        // An AlertDialog installs its own layout when it is first shown. The custom view is
        // therefore set after show() so it replaces that layout.
        dialog.show();
        dialog.setContentView(textEntryView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Bottom gravity, zero decor padding and a MATCH_PARENT width together make the dialog
        // span the full screen width at the bottom.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /*评论 dialog*/
    private void dialogComment(final int position) {
        // Reply box for the comment at position. Sending non-empty text calls comment() and closes
        // the box, and the new comment appears only once the server answers.
        final Dialog dialog = new Dialog(mContext, R.style.DialogStyle);
        LayoutInflater factory = LayoutInflater.from(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View textEntryView = factory.inflate(R.layout.dialog_comment, null);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.edt_writecomment);
        // The hint is the "reply to" string plus a nick. For a plain comment (isReply 0) it uses
        // the commenter's nick. For a reply (isReply 1) it uses the replyNick that comment quotes,
        // matching the reply target that comment() sends.
        if(listData.get(position).isReply == 0){
            editText.setHint(mContext.getResources().getString(R.string.comment_back_)+listData.get(position).nick);
        }else if(listData.get(position).isReply == 1){
            editText.setHint(mContext.getResources().getString(R.string.comment_back_)+listData.get(position).replyNick);
        }
        LinearLayout linSend = (LinearLayout) textEntryView.findViewById(R.id.lin_send_comment);


        linSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Trimming means input made only of spaces counts as empty.
                    String content = editText.getText().toString().trim();
                    if (content.equals("") || content.length() == 0) {
                        // Empty input shows a toast and leaves the dialog open so the user can
                        // keep typing.
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_content_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        comment(content, position);
                        // The dialog closes as soon as the request is queued. A failed post only
                        // hides netDialog, and a timeout also shows a toast.
                        dialog.dismiss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // The field takes focus now, but the keyboard request waits 500 ms. That gives
        // dialog.show() below time to put the window on screen, because showSoftInput needs a
        // focused window to work.
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
        editText.requestFocus();
        editText.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) editText
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        }, 500);
        dialog.setContentView(textEntryView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager m = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes();// 获取对话框当前的参数
        // The reply box uses the full display width, unlike the 80 % login prompt.
        p.width = d.getWidth();
        dialogWindow.setAttributes(p);
        dialog.show();
    }

    /*展开评论item*/
    private void showPopupCommentMenu(final  int position) {

        // Bottom sheet of actions for one comment. As in dialogLogin, the custom view is set after
        // show() so it replaces the AlertDialog's default layout.
        moreDialog = new AlertDialog.Builder(mContext, R.style.DialogStyle).create();
        View textEntryView = LayoutInflater.from(mContext).inflate(R.layout.dialog_commentmore, null);
        moreDialog.show();
        moreDialog.setContentView(textEntryView);
        TextView action_delete = (TextView)textEntryView.findViewById(R.id.action_delete);
        View view_line = (View)textEntryView.findViewById(R.id.view_line);

        // Delete and its divider appear only when the comment's userId matches the stored user id.
        // When no one is logged in the stored id is empty, which hides delete for comments with a
        // non-empty userId.
        if (!listData.get(position).userId.equals(SharePreService.getuID(mContext))) {
            action_delete.setVisibility(View.GONE);
            view_line.setVisibility(View.GONE);
        } else {
            action_delete.setVisibility(View.VISIBLE);
            view_line.setVisibility(View.VISIBLE);
        }

        action_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is queued and the sheet closes straight away. The row disappears
                // only when the server confirms the delete.
                del(position);
                moreDialog.dismiss();
            }
        });
        TextView action_report = (TextView) textEntryView.findViewById(R.id.action_report);
        action_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reporting does not change the list. Success only shows a toast.
                commentreport(position);
                moreDialog.dismiss();
            }
        });

        TextView cancel = (TextView)textEntryView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreDialog.dismiss();
            }
        });

        // Sets the same full-width bottom layout as dialogLogin once the window exists after
        // show().
        Window window = moreDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        moreDialog.getWindow().setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }


    /*展开评论item*/
    private void showPopupCommentMenu(View view, final int position) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.comment_item_more, popupMenu.getMenu());
        Log.e("CommentAdapter", "listData.get(position).viewType=="+ listData.get(position).viewType);
        // Same ownership test as the dialog variant: delete is visible only for the logged-in
        // user's own comments.
        if (!listData.get(position).userId.equals(SharePreService.getuID(mContext))) {
            popupMenu.getMenu().findItem(R.id.action_delete).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.action_delete).setVisible(true);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_delete:
                        // After deleting, this path dismisses the moreDialog field, which is set
                        // by the dialog variant above.
                        del(position);
                        moreDialog.dismiss();
                        break;
                    case R.id.action_report:
                        commentreport(position);
                        break;
                }
                return false;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popupMenu.show();

    }
    /*评论*/
    private void comment(final String content, final int position) {
        // Posts a reply to the comment at position. On success the server's copy of the new
        // comment is parsed from the "data" object and put at the top of the list.
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://api.example/genki/?", new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                Log.e("CommentAdapter", "inintlistview_s==" + s);

                try {
                    // getJSONObject throws JSONException when "data" is missing or not an object.
                    // The catch below then hides netDialog and the list is left unchanged.
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject Item = jsonObject.getJSONObject("data");
                    CommentItem commentItem = new CommentItem();
                    // optString, optInt and optBoolean return "", 0 or false for missing keys, so
                    // a partial reply still builds an item.
                    commentItem.id = Item.optString("id");
                    commentItem.aid = Item.optString("aid");
                    commentItem.content = Item.optString("content");
                    commentItem.isReply = Item.optInt("isReply");
                    commentItem.userId = Item.optString("userId");
                    commentItem.avatar = Item.optString("avatar");
                    commentItem.nick = Item.optString("nick");
                    commentItem.replyUserId = Item.optString("replyUserId");
                    commentItem.replyNick = Item.optString("replyNick");
                    commentItem.replyAvatar = Item.optString("replyAvatar");
                    commentItem.replyContent = Item.optString("replyContent");
                    commentItem.likeNumber = Item.optString("likeNumber");
                    commentItem.datetime = Item.optString("datetime");
                    commentItem.isLike = Item.optBoolean("isLike");
                    // Forced to 1 so the new entry renders as a full comment row and not as the
                    // placeholder.
                    commentItem.viewType = 1;

                    netDialog.dismiss();
                    // Inserting at index 0 shifts every existing row down by one.
                    // notifyDataSetChanged rebinds the rows, so their listeners capture the new
                    // positions.
                    listData.add(0, commentItem);
                    notifyDataSetChanged();

                } catch (JSONException e) {
                    netDialog.dismiss();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                netDialog.dismiss();

                // Only timeouts give the user a message. Any other failure just hides netDialog.
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams while building the request body, so the target item is
                // read from listData at that point and not when the user tapped.
                CommentItem items = listData.get(position);
                Map<String, String> map = new HashMap<String, String>();
                map.put("service", "Comment.Comment");
                map.put("userId", SharePreService.getuID(mContext));
                map.put("aid", items.aid);
                map.put("avatar", SharePreService.getUserAvatar(mContext));
                map.put("nick", SharePreService.getUserName(mContext));
                map.put("content", content);

                // isReply is always sent as "1". If the target is itself a reply, its reply*
                // fields are forwarded so the new comment quotes the same original. If the target
                // is a plain comment, its own userId, avatar, nick and content become the quoted
                // part. Other isReply values send no reply fields.
                map.put("isReply", "1");
                if(items.isReply == 1){
                    map.put("replyUserId", items.replyUserId);
                    map.put("replyAvatar", items.replyAvatar);
                    map.put("replyNick", items.replyNick);
                    map.put("replyContent", items.replyContent);
                    Log.e("CommentAdapter", "replyNick=="+items.replyNick);
                }else if(items.isReply == 0){
                    map.put("replyUserId", items.userId);
                    map.put("replyAvatar", items.avatar);
                    map.put("replyNick", items.nick);
                    map.put("replyContent", items.content);
                    Log.e("CommentAdapter", "nick=="+items.nick);
                }
                return map;
            }
        };
        // Caching is turned off so a repeated post is never answered from Volley's cache.
        stringRequest.setShouldCache(false);
        // Uses the request queue held by the FocusApplication singleton, so the request is not
        // tied to this adapter's lifetime.
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }
    /*点赞*/
    private void like(final int position) {
        // Likes the comment at position. Only a ret of 200 with data true changes the row.
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://api.example/genki/?", new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                Log.e("CommentAdapter", "like_s==" + s);
                try {
                    // netDialog is hidden before parsing, so malformed JSON cannot leave it on
                    // screen.
                    netDialog.dismiss();
                    JSONObject jsonObject = new JSONObject(s);
                    int ret = jsonObject.optInt("ret");
                    if (ret == 200) {
                        boolean data = jsonObject.optBoolean("data");
                        if (data) {
                            // Setting isLike makes the next bind show the praised icon and disable
                            // the like area.
                            listData.get(position).isLike = true;
                            Log.e("CommentAdapter", "listData.get(position).likeNumber =="+listData.get(position).likeNumber );
                            String likes = listData.get(position).likeNumber;
                            // The count is incremented only if it is all digits. Example: "12"
                            // becomes "13", while "" or any non-numeric text counts as 0 and
                            // becomes "1".
                            int number = likes.matches("\\d+") ? Integer.valueOf(likes) : 0;
                            listData.get(position).likeNumber = String.valueOf(number + 1);
                            notifyDataSetChanged();
                        }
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
                map.put("service", "Comment.Like");
                map.put("userId", SharePreService.getuID(mContext));
                // The comment id is read from the item at position when Volley builds the body.
                map.put("commentId", listData.get(position).id);
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /*删除评论*/
    private void del(final int position) {
        // Keeps the item object itself. remove(Object) below then finds it by equals, not by
        // index, so an item inserted at the top while the request is pending does not cause a
        // different row to be removed.
        final CommentItem deleted = listData.get(position);
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://api.example/genki/?", new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                Log.e("CommentAdapter", "like_s==" + s);
                // Hidden before parsing, so a JSONException still leaves the dialog closed.
                netDialog.dismiss();
                try {
                    netDialog.dismiss();
                    JSONObject jsonObject = new JSONObject(s);
                    int ret = jsonObject.optInt("ret");
                    // Success needs ret 200 and data true. Any other answer leaves the list
                    // unchanged and shows no message.
                    if (ret == 200) {
                        boolean data = jsonObject.optBoolean("data");
                        if (data) {
                            listData.remove(deleted);
                            notifyDataSetChanged();
                            // The success toast appears only after the row has been removed
                            // locally.
                            Toast.makeText(mContext,  mContext.getResources().getString(R.string.toast_comment_del_success), Toast.LENGTH_SHORT).show();
                        }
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
                map.put("service", "Comment.Del");
                map.put("userId", SharePreService.getuID(mContext));
                // Uses the captured item's id, so the id sent matches the item removed on success.
                map.put("commentId", deleted.id);
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);

    }

    /*举报评论*/
    private void commentreport(final int position) {
        // Reports the comment at position. A successful report only shows a toast and leaves the
        // list unchanged.
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://api.example/genki/?", new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                Log.e("CommentAdapter", "like_s==" + s);
                netDialog.dismiss();
                try {
                    netDialog.dismiss();
                    JSONObject jsonObject = new JSONObject(s);
                    int ret = jsonObject.optInt("ret");
                    // The same ret 200 and data true rule as like() and del() decides success.
                    if (ret == 200) {
                        boolean data = jsonObject.optBoolean("data");
                        if (data) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_report_success), Toast.LENGTH_SHORT).show();
                        }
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
                map.put("service", "Comment.Report");
                map.put("userId", SharePreService.getuID(mContext));
                map.put("commentId", listData.get(position).id);
                // The report is sent with an empty content field, so the user gives no reason.
                map.put("content", "");
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);

    }


    /**
     * Returns the item's stored viewType: 0 for the placeholder row and 1 for a full comment row,
     * as handled in getView.
     */
    @Override
    public int getItemViewType(int position) {
        CommentItem item = listData.get(position);
        return item.viewType;
    }

    /**
     * Tells the list how many row layouts to keep in separate recycling pools, so a recycled view
     * is only reused for its own type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
