/*
 * Binds a list of LookListItem rows into three row layouts chosen by each item's videoType: a
 * video row with a small cover, a video row with a large cover, and a row holding a horizontal
 * RecyclerView of child videos built from the item's JSON array. getView inflates a layout and
 * tags a view holder on it the first time, recovers that holder from the tag on reuse, then fills
 * the views from the item. Child taps reach onItemClick, which reads the shared recyclerItems
 * field, so each row's listener first points that field at its own list. The subscribe button
 * posts to a remote service through Volley, and a true "data" reply flips isFollow and calls
 * notifyDataSetChanged so the row redraws.
 */
package com.dortaren.jryq.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.activity.LookUpActivity;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.activity.VideoActivity;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.dialog.NetDialog;
import com.dortaren.jryq.utils.DensityUtil;
import com.dortaren.jryq.utils.SharePreService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the child adapter's listener interface so the anonymous listener set in getView can
 * forward taps and long presses to onItemClick and onItemLongClick here.
 */
public class RecommendFeedAdapter extends BaseAdapter implements RecommRecyclerViewAdapter.OnRecyclerViewListener {

    /**
     * Keeps the caller's list by reference, so later changes to it show on the next getView, and
     * addFollow and delFollow write isFollow straight into its items.
     */
    private List<LookListItem> listItems;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The process-wide ImageLoader singleton, which initImageLoader configures from the
     * constructor before any row loads a cover.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Passed to every displayImage call so covers are cached both in memory and on disc.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();
    /**
     * Holds the child items that onItemClick reads by position. Each TYPE_UPER bind fills a
     * new list for its own RecommRecyclerViewAdapter, and a tap on a child first points this field
     * at the list of that child's row.
     */
    List<LookListItem> recyclerItems = new ArrayList<LookListItem>();
    /**
     * One dialog shared by addFollow and delFollow; each shows it before queuing its request and
     * dismisses it in both callbacks.
     */
    private NetDialog netDialog;
    File mCache;


    //初时化数据
    public RecommendFeedAdapter(Context context, List<LookListItem> mlistItems) {
        listItems = mlistItems;
        mContext = context;
        netDialog = new NetDialog(mContext, R.style.dialog);
        // The path is the external storage root plus "/focus/adapter"; mkdirs also creates a
        // missing "/focus" parent, and its boolean result is not checked.
        mCache = new File(Environment.getExternalStorageDirectory() + "/focus" + "/adapter");
        if (!mCache.exists()) {
            mCache.mkdirs();
        }
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Static call on the shared singleton; it runs here so the loader is configured before
        // getView first calls displayImage.
        initImageLoader(mContext);
    }

    @Override
    public int getCount() {
        // Each index below this count is later passed to getItemViewType and getView.
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it does not follow an item if the list is reordered.
        return position;
    }

    /**
     * 显示不同的view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LookListItem item = listItems.get(position);
        // Reads videoType through getItemViewType, which also logs the value on every call.
        int type = getItemViewType(position);

        // Only the holder matching type gets assigned below, and the other two stay null, so the
        // fill switch must branch on the same type value.
        ViewHolderMore itemViewHolder = null;
        ViewHolderBig itemViewHolderHD = null;
        ViewHolderRecycler viewHoldersItemRecycler = null;

        // Because getViewTypeCount and getItemViewType are overridden, ListView only hands back a
        // recycled view that was built for the same type, which makes the casts in the else branch
        // match.
        if (convertView == null) {
            switch (type) {
                case TYPE_VIDEO:
                    // Inflated without a parent, so the ListView supplies the row's layout params
                    // when it adds it.
                    convertView = mInflater.inflate(R.layout.listview_item, null, false);
                    itemViewHolder = new ViewHolderMore();
                    itemViewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
                    itemViewHolder.txtTitle.getPaint().setFakeBoldText(true); //加粗View
                    itemViewHolder.txtLooked = (TextView) convertView.findViewById(R.id.txt_looked);
                    itemViewHolder.txtLookup = (TextView) convertView.findViewById(R.id.txt_look_up);
                    itemViewHolder.up = (TextView) convertView.findViewById(R.id.txt_up);
                    itemViewHolder.img_look_up = (ImageView) convertView.findViewById(R.id.img_look_up);
                    itemViewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_src);
                    // The cover size is set once at inflation from MainActivity.screenWidth
                    // through DensityUtil.rateParams; recycled rows keep that size.
                    itemViewHolder.imageView.setLayoutParams(DensityUtil.rateParams(
                            mContext, MainActivity.screenWidth, 32, 10, 7, 0, 5));
                    itemViewHolder.imgFlag = (ImageView) convertView.findViewById(R.id.img_flag);
                    itemViewHolder.imgUpType = (ImageView) convertView.findViewById(R.id.img_up_type);
                    itemViewHolder.timeLong = (TextView) convertView.findViewById(R.id.time_long);
                    itemViewHolder.img_hot_type = (ImageView) convertView.findViewById(R.id.img_hot_type);
                    // The holder is stored on the row so the else branch can recover it without
                    // calling findViewById again.
                    convertView.setTag(itemViewHolder);
                    break;
                case TYPE_VIDEO_HD:
                    convertView = mInflater.inflate(R.layout.listview_item_hd, null);
                    itemViewHolderHD = new ViewHolderBig();
                    itemViewHolderHD.imageViewHd = (ImageView) convertView.findViewById(R.id.imageView_hd);
                    itemViewHolderHD.imageViewHd.setLayoutParams(DensityUtil.rateParams(mContext, MainActivity.screenWidth, 32, 18, 0, 0, 8));
                    itemViewHolderHD.hd_content = (TextView) convertView.findViewById(R.id.textView_hd_content);
                    itemViewHolderHD.hd_up = (TextView) convertView.findViewById(R.id.hd_item_up);
                    itemViewHolderHD.txtLooked = (TextView) convertView.findViewById(R.id.txt_looked);
                    itemViewHolderHD.txtLookup = (TextView) convertView.findViewById(R.id.txt_look_up);
                    itemViewHolderHD.imgLookUp = (ImageView) convertView.findViewById(R.id.img_look_up);
                    itemViewHolderHD.img_flag = (ImageView) convertView.findViewById(R.id.img_flag);
                    itemViewHolderHD.img_up_type = (ImageView) convertView.findViewById(R.id.img_up_type);
                    itemViewHolderHD.timeLong = (TextView) convertView.findViewById(R.id.time_long);
                    convertView.setTag(itemViewHolderHD);
                    break;
                case TYPE_UPER:
                    convertView = mInflater.inflate(R.layout.listview_item_recycler, null);
                    viewHoldersItemRecycler = new ViewHolderRecycler();
                    viewHoldersItemRecycler.up_type = (ImageView) convertView.findViewById(R.id.recy_up_type);
                    viewHoldersItemRecycler.up_nick = (TextView) convertView.findViewById(R.id.recy_up_nike);
                    viewHoldersItemRecycler.textView_looked = (TextView) convertView.findViewById(R.id.textView_looked);
                    viewHoldersItemRecycler.button_subscription = (Button) convertView.findViewById(R.id.button_subscription);
                    viewHoldersItemRecycler.up_rel = (RelativeLayout) convertView.findViewById(R.id.up_rel);
                    viewHoldersItemRecycler.recyclerView = (RecyclerView) convertView.findViewById(R.id.recyclerView);
                    // The layout manager is set once per inflated row and makes the strip scroll
                    // sideways; only the adapter is replaced on each bind.
                    viewHoldersItemRecycler.recyclerView.setHasFixedSize(true);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    viewHoldersItemRecycler.recyclerView.setLayoutManager(linearLayoutManager);
                    convertView.setTag(viewHoldersItemRecycler);
                    break;
            }

        } else { //否则的话，就从当前item中的Tag值中，取存储好的ViewHolder

            switch (type) {

                case TYPE_VIDEO:
                    itemViewHolder = (ViewHolderMore) convertView.getTag(); //把拿到的ViewHolder赋给传出来的itemViewHolder
                    break;
                case TYPE_VIDEO_HD:
                    itemViewHolderHD = (ViewHolderBig) convertView.getTag(); //把拿到的ViewHolder赋给传出来的itemViewHolder
                    break;
                case TYPE_UPER:
                    viewHoldersItemRecycler = (ViewHolderRecycler) convertView.getTag();
                    break;
            }

        }
        //接着就是从以上拿到的ViewHolder数据，并且改变，好赋给不同的view（此处要切记不要因为这里不同导致数据不同！）
        switch (type) {
            case TYPE_VIDEO:
                itemViewHolder.txtTitle.setText(item.title);
                itemViewHolder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.black));
                // playTime must not be null, since equals is called on it; an empty value hides
                // the duration label entirely with GONE.
                if (item.playTime.equals("")) {
                    itemViewHolder.timeLong.setVisibility(View.GONE);
                } else {
                    itemViewHolder.timeLong.setVisibility(View.VISIBLE);
                    itemViewHolder.timeLong.setText(item.playTime);
                    // Drawable alpha runs 0 to 255, so 100 leaves the duration background about
                    // 39% opaque.
                    itemViewHolder.timeLong.getBackground().setAlpha(100);
                }
                itemViewHolder.txtLooked.setText(item.view);

                // A count of "0" blanks the text and hides the icon with INVISIBLE, which keeps
                // its space in the layout so the row does not shift.
                if (item.likeNumber.equals("0")) {
                    itemViewHolder.txtLookup.setText("");
                    itemViewHolder.img_look_up.setVisibility(View.INVISIBLE);
                } else {
                    itemViewHolder.img_look_up.setVisibility(View.VISIBLE);
                    itemViewHolder.txtLookup.setText(item.likeNumber);
                }
                itemViewHolder.up.setText(item.nick);
                // Visibility is reset first because a recycled row may have been hidden by flag 0;
                // values 1 to 5 each pick a drawable, and any other value matches no case and
                // leaves the current image visible.
                itemViewHolder.imgFlag.setVisibility(View.VISIBLE);
                switch (item.flag) {
                    case 0:
                        itemViewHolder.imgFlag.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        itemViewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_1);
                        break;
                    case 2:
                        itemViewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_2);
                        break;
                    case 3:
                        itemViewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_3);
                        break;
                    case 4:
                        itemViewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_4);
                        break;
                    case 5:
                        itemViewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_5);
                        break;
                }
                // Only a star value of exactly 1 shows the icon; anything else removes it with
                // GONE.
                if (item.star == 1) {
                    itemViewHolder.img_hot_type.setVisibility(View.VISIBLE);
                    itemViewHolder.img_hot_type.setImageResource(R.drawable.ic_star);
                } else {
                    itemViewHolder.img_hot_type.setVisibility(View.GONE);
                }

                // Only type "0" or "1" sets the icon; any other value leaves whatever image the
                // view already holds.
                if (item.type.equals("0")) {
                    itemViewHolder.imgUpType.setImageResource(R.drawable.ic_find_authortab_sel);

                } else if (item.type.equals("1")) {
                    itemViewHolder.imgUpType.setImageResource(R.drawable.ic_find_authortab2_sel);

                }
                // A non-empty cover is stored as the image view's tag and then loaded
                // asynchronously with the cached options; an empty cover shows the local
                // placeholder instead.
                String url = item.cover;
                if (!url.equals("")) {
                    itemViewHolder.imageView.setTag(url);
                    imageLoader.displayImage(url,itemViewHolder.imageView,options);
                } else {
                    itemViewHolder.imageView.setImageResource(R.drawable.ic_item_img_bg);
                }
                break;

            case TYPE_VIDEO_HD:
                // Fills the large-cover row with the same rules as the small one, but the nickname
                // is set only when type is "0" or "1".
                itemViewHolderHD.hd_content.setText(item.title);
                itemViewHolderHD.hd_content.setTextColor(mContext.getResources().getColor(R.color.black));
                if (item.playTime.equals("")) {
                    itemViewHolderHD.timeLong.setVisibility(View.GONE);
                } else {
                    itemViewHolderHD.timeLong.setVisibility(View.VISIBLE);
                    itemViewHolderHD.timeLong.setText(item.playTime);
                    itemViewHolderHD.timeLong.getBackground().setAlpha(100);
                }
                if (item.type.equals("0")) {
                    itemViewHolderHD.img_up_type.setImageResource(R.drawable.ic_find_authortab_sel);
                    itemViewHolderHD.hd_up.setText(item.nick);
                } else if (item.type.equals("1")) {
                    itemViewHolderHD.img_up_type.setImageResource(R.drawable.ic_find_authortab2_sel);
                    itemViewHolderHD.hd_up.setText(item.nick);
                }
                itemViewHolderHD.txtLooked.setText(item.view);

                if (item.likeNumber.equals("0")) {
                    itemViewHolderHD.txtLookup.setText("");
                    itemViewHolderHD.imgLookUp.setVisibility(View.INVISIBLE);
                } else {
                    itemViewHolderHD.imgLookUp.setVisibility(View.VISIBLE);
                    itemViewHolderHD.txtLookup.setText(item.likeNumber);
                }

                itemViewHolderHD.img_flag.setVisibility(View.VISIBLE);
                switch (item.flag) {
                    case 0:
                        itemViewHolderHD.img_flag.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        itemViewHolderHD.img_flag.setImageResource(R.drawable.ic_tyle_1);
                        break;
                    case 2:
                        itemViewHolderHD.img_flag.setImageResource(R.drawable.ic_tyle_2);
                        break;
                    case 3:
                        itemViewHolderHD.img_flag.setImageResource(R.drawable.ic_tyle_3);
                        break;
                    case 4:
                        itemViewHolderHD.img_flag.setImageResource(R.drawable.ic_tyle_4);
                        break;
                    case 5:
                        itemViewHolderHD.img_flag.setImageResource(R.drawable.ic_tyle_5);
                        break;
                }
                itemViewHolderHD.hd_up = (TextView) convertView.findViewById(R.id.hd_item_up);
                itemViewHolderHD.txtLooked = (TextView) convertView.findViewById(R.id.txt_looked);
                itemViewHolderHD.txtLookup = (TextView) convertView.findViewById(R.id.txt_look_up);


                // An empty cover falls back to a different placeholder drawable than the small row
                // uses.
                String urlhd = item.cover;
                if (!urlhd.equals("")) {
                    itemViewHolderHD.imageViewHd.setTag(urlhd);
                    imageLoader.displayImage(urlhd,itemViewHolderHD.imageViewHd,options);
                } else {
                    itemViewHolderHD.imageViewHd.setImageResource(R.drawable.ic_viewpager_bg);
                }
                break;
            case TYPE_UPER:
                // Fills the uploader row: the type icon, the nickname, the fan count, the
                // subscribe button, and then the strip of child videos.
                if (item.type.equals("0")) {
                    viewHoldersItemRecycler.up_type.setImageResource(R.drawable.ic_find_authortab_sel);
                } else if (item.type.equals("1")) {
                    viewHoldersItemRecycler.up_type.setImageResource(R.drawable.ic_find_authortab2_sel);
                }
                viewHoldersItemRecycler.up_nick.setText(item.nick);
                // A non-empty count is shown as the number, "人" and the R.string.look text; for
                // example, "12" becomes "12人" followed by that string.
                if (item.fansNumber.equals("") || item.fansNumber.equals(null)) {
                    viewHoldersItemRecycler.textView_looked.setVisibility(View.GONE);
                } else {
                    viewHoldersItemRecycler.textView_looked.setVisibility(View.VISIBLE);
                    viewHoldersItemRecycler.textView_looked.setText(item.fansNumber + "人" + mContext.getResources().getString(R.string.look));
                }

                // The button's background and label follow isFollow, and both are rewritten on
                // every bind so a recycled row never keeps the previous item's state.
                if (!item.isFollow) { //是否是粉丝
                    viewHoldersItemRecycler.button_subscription.setBackgroundResource(R.drawable.ic_button_yellow);
                    viewHoldersItemRecycler.button_subscription.setText(mContext.getResources().getString(R.string.find_do_subscription));
                } else {
                    viewHoldersItemRecycler.button_subscription.setBackgroundResource(R.drawable.ic_button_gray);
                    viewHoldersItemRecycler.button_subscription.setText(mContext.getResources().getString(R.string.find_cancel_subscription));
                }
                // A new listener is set on each bind and captures this bind's item and position;
                // isFollow is read at click time, so after a reply flips it, the next tap calls
                // the other method.
                viewHoldersItemRecycler.button_subscription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!item.isFollow) {
                            addFollow(position);
                        } else if (item.isFollow) {
                            delFollow(position);
                        }
                    }
                });
                // Tapping the header opens LookUpActivity with this item's uid passed as the "uid"
                // extra.
                viewHoldersItemRecycler.up_rel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, LookUpActivity.class);
                        intent.putExtra("uid", item.uid);
                        mContext.startActivity(intent);
                    }
                });
                // jsonArray must not be null, and each of its elements must be a JSON object,
                // since optJSONObject returns null otherwise; an empty array gives an empty strip.
                JSONArray jsonArray = item.jsonArray;
                // A new list on every bind, so no other row's strip shares it. Missing JSON fields
                // come back from the opt calls as "", 0 or false instead of throwing.
                recyclerItems = new ArrayList<LookListItem>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject Item = jsonArray.optJSONObject(i);
                    LookListItem lookListItem = new LookListItem();
                    lookListItem.aid = Item.optString("aid");
                    lookListItem.cover = Item.optString("cover");
                    lookListItem.video = Item.optString("video");
                    lookListItem.site = Item.optString("site");
                    lookListItem.source = Item.optString("source");
                    lookListItem.create_time = Item.optString("create_time");
                    lookListItem.view = Item.optString("view");
                    lookListItem.likeNumber = Item.optString("likeNumber");
                    lookListItem.title = Item.optString("title");
                    lookListItem.playTime = Item.optString("playTime");
                    lookListItem.tag = Item.optString("tag");
                    lookListItem.flag = Item.optInt("flag");
                    lookListItem.isLike = Item.optBoolean("isLike");
                    lookListItem.isShit = Item.optBoolean("isShit");
                    lookListItem.shitNumber = Item.optString("shitNumber");
                    recyclerItems.add(lookListItem);
                }
                // A new child adapter is created on every bind of this row, and this class
                // receives its item clicks, read from this row's own list.
                RecommRecyclerViewAdapter recommRecyclerViewAdapter = new RecommRecyclerViewAdapter(recyclerItems);
                viewHoldersItemRecycler.recyclerView.setAdapter(recommRecyclerViewAdapter);
                // A final copy of this row's list reference, so the listener still reaches it
                // after later binds replace recyclerItems with another row's list.
                final List<LookListItem> rowItems = recyclerItems;
                recommRecyclerViewAdapter.setOnRecyclerViewListener(new RecommRecyclerViewAdapter.OnRecyclerViewListener() {
                    @Override
                    public void onItemClick(int i) {
                        // The shared field is restored before delegating, because onItemClick
                        // looks the position up in recyclerItems.
                        recyclerItems = rowItems;
                        RecommendFeedAdapter.this.onItemClick(i);
                    }

                    @Override
                    public boolean onItemLongClick(int i) {
                        return RecommendFeedAdapter.this.onItemLongClick(i);
                    }
                });
                break;
        }
        return convertView;
    }

    @Override
    public void onItemClick(int position) {
        // Opens VideoActivity for the tapped child, passing its aid as the "aid" extra; the
        // position must be within the list set just before this call.
        Intent intent = new Intent(mContext, VideoActivity.class);
        // The position comes from the RecommRecyclerViewAdapter and is looked up in recyclerItems,
        // the list of the row whose child was tapped.
        intent.putExtra("aid", recyclerItems.get(position).aid);
        mContext.startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Always reports false for a long press on a child.
        return false;
    }

    /**
     * Views of the TYPE_UPER row, looked up once at inflation and kept on the row as its tag.
     */
    class ViewHolderRecycler {
        private ImageView up_type;
        private TextView up_nick;
        private TextView textView_looked;
        private Button button_subscription;
        private RecyclerView recyclerView;
        private RelativeLayout up_rel;
    }

    /**
     * Views of the TYPE_VIDEO row, looked up once at inflation and kept on the row as its tag.
     */
    private static class ViewHolderMore {
        private TextView txtTitle;
        private ImageView imageView;
        private ImageView imgFlag;
        private ImageView imgUpType;
        private ImageView img_look_up;
        private ImageView img_hot_type;
        private TextView txtLooked;
        private TextView txtLookup;
        private TextView timeLong;
        private TextView up;
    }

    /**
     * Views of the TYPE_VIDEO_HD row, looked up once at inflation and kept on the row as its tag.
     */
    class ViewHolderBig {
        private TextView timeLong;
        private TextView hd_content;
        private TextView hd_up;
        private TextView txtLooked;
        private TextView txtLookup;
        private ImageView imgLookUp;
        private ImageView img_flag;
        private ImageView img_up_type;
        private ImageView imageViewHd;
    }

    /**
     * ListView requires view types from 0 up to getViewTypeCount() minus 1, so these must stay 0,
     * 1 and 2 and match the videoType values in the data.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_VIDEO_HD = 1;
    public static final int TYPE_UPER = 2;

    @Override
    public int getItemViewType(int position) {
        LookListItem item = listItems.get(position);
        // The value is returned as the view type unchanged, so videoType must be 0, 1 or 2.
        // getViewTypeCount reports 3, and getView only has cases for these three constants; any
        // other value leaves the view and holder unset.
        int type = item.videoType;
        // Logs at error level each time it runs, which is every getView call plus the calls
        // ListView itself makes.
        Log.e("TYPE:", type + "");
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of type constants above, or ListView may hand back a recycled view
        // built for another type.
        return 3;
    }

    /**
     * 初始化imageLoader
     *
     * @param context
     */
    public static void initImageLoader(Context context) {
        // Runs image loads at priority 3 (NORM_PRIORITY 5 minus 2), keeps one decoded size per
        // image in memory, names disc-cache files by an MD5 hash of the URL, and starts the most
        // recently queued load first, so the rows now on screen fill before those already scrolled
        // past.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    //添加订阅
    private void addFollow(final int position) {
        // The dialog stays up until a response or an error arrives.
        netDialog.show();
        // A form POST whose body Volley builds from getParams; the reply arrives as a plain string
        // in onResponse.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://service.example/genki/?", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("wu", "addFollow_s==" + s);
                // The dialog is dismissed before parsing, so it closes even when the body is not
                // valid JSON.
                netDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // optBoolean gives false when "data" is missing or not a boolean, and in that
                    // case nothing changes and no toast is shown.
                    Boolean data = jsonObject.optBoolean("data");
                    if (data) {
                        // Updates whatever item sits at the captured position when the reply
                        // arrives.
                        listItems.get(position).isFollow = true;
                        // Triggers getView again, which redraws the button from the new isFollow
                        // value.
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
                // Only a timeout shows the timeout toast. Any other failure just closes the dialog.
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("service", "Uper.addFollow");
                map.put("userId", SharePreService.getuID(mContext));
                map.put("uperId", listItems.get(position).uid);
                return map;
            }
        };
        // Caching is turned off so a repeated subscribe or unsubscribe always reaches the service.
        stringRequest.setShouldCache(false);
        // Added to the application's shared queue; Volley delivers both callbacks on the main
        // thread, so they can touch views and call notifyDataSetChanged.
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

    //取消订阅
    private void delFollow(final int position) {
        // Follows the same flow as addFollow, but asks for "Uper.delFollow" and sets isFollow to
        // false when the reply's "data" is true.
        netDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://service.example/genki/?", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("wu", "delFollow_s==" + s);
                netDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    Boolean data = jsonObject.optBoolean("data");
                    if (data) {
                        listItems.get(position).isFollow = false;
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
                // As in addFollow, only a timeout shows a toast; any other error just closes the
                // dialog.
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_network_outtime), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("service", "Uper.delFollow");
                map.put("userId", SharePreService.getuID(mContext));
                // The uploader's uid is read from the item at the captured position when the body
                // is built.
                map.put("uperId", listItems.get(position).uid);
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        FocusApplication.getInstance().addToRequestQueue(stringRequest);
    }

}
