/*
 * Feeds a ListView from a LookListItem list and picks one of three row layouts from each item's
 * videoType. Type 0 rows show the title, view and like counts, nickname, flag badge and cover.
 * Type 1 rows show only the title and a large cover. Type 2 rows hold a horizontal RecyclerView
 * whose items are parsed from the item's jsonArray on every bind and handed to a fresh
 * RecommRecyclerViewAdapter. getView first creates a holder and tags it on a new row, or reads the
 * tag of a reused row, and then binds the data through that holder. initImageLoader sets up the
 * shared ImageLoader that both adapters use, and it must run before any cover is displayed.
 */
package com.dortaren.jryq.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dortaren.jryq.R;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.utils.DensityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ListView adapter with three row layouts. The layout is chosen by each item's videoType through
 * getItemViewType.
 */
public class RecommendAdapter extends BaseAdapter {

	private Context mContext;
	private List<LookListItem> listItems;
	private LayoutInflater mInflater;
	/**
	 * These values double as view type indices, so they must stay within 0 to getViewTypeCount() -
	 * 1.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_VIDEO_HD = 1;
	public static final int TYPE_UPER = 2;
	File mCache;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
	/**
	 * The list of the type-2 row bound last; each bind fills a new one for its own child adapter.
	 */
	List<LookListItem> recyclerItems = new ArrayList<LookListItem>();
	/**
	 * The list is stored by reference, and getCount and getView read it directly.
	 */
	public RecommendAdapter(Context context, List<LookListItem> myList) {
		this.listItems = myList;
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay tied to an item when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LookListItem item = listItems.get(position);
		// ListView only passes back a convertView that was made for the same view type, so the
		// getTag casts in the else branch match the holder built for that type.
		int type = getItemViewType(position);
		ViewHolderMore holderMore = null;
		ViewHolderBig holderBig = null;
		ViewHolderRecycler holderRecycler = null;
		if (convertView == null) {
			switch (type) {
			case TYPE_VIDEO:
				holderMore = new ViewHolderMore();
				convertView = mInflater.inflate(R.layout.listview_item, null);
				holderMore.txtTitle = (TextView) convertView
						.findViewById(R.id.txt_title);
				holderMore.txtLooked = (TextView) convertView
						.findViewById(R.id.txt_looked);
				holderMore.txtLookup = (TextView) convertView
						.findViewById(R.id.txt_look_up);
				holderMore.up = (TextView) convertView.findViewById(R.id.txt_up);
 				holderMore.img_look_up = (ImageView) convertView.findViewById(R.id.img_look_up);
				holderMore.imageView = (ImageView) convertView.findViewById(R.id.img_src);
				// The cover size is computed once, when the row is inflated, from
				// MainActivity.screenWidth. Reused rows keep that size.
				holderMore.imageView.setLayoutParams(DensityUtil.rateParams(
						mContext, MainActivity.screenWidth, 32, 10, 7, 0,5 ));
				holderMore.imgFlag = (ImageView) convertView.findViewById(R.id.img_flag);
				convertView.setTag(holderMore);
				break;

			case TYPE_VIDEO_HD:
				holderBig = new ViewHolderBig();
				convertView = mInflater.inflate(R.layout.listview_item_hd, null);
				holderBig.imageViewHd = (ImageView) convertView.findViewById(R.id.imageView_hd);
				holderBig.imageViewHd.setLayoutParams(DensityUtil.rateParams(
						mContext, MainActivity.screenWidth, 32,18,0,0,10 ));
				holderBig.hd_content = (TextView) convertView.findViewById(R.id.textView_hd_content);
				convertView.setTag(holderBig);
				break;
			case TYPE_UPER:
				holderRecycler = new ViewHolderRecycler();
				convertView = mInflater.inflate(R.layout.listview_item_recycler, null);
				holderRecycler.recyclerView = (RecyclerView) convertView.findViewById(R.id.recyclerView);
				// The fixed-size flag lets the RecyclerView skip a full relayout when its adapter
				// content changes.
				holderRecycler.recyclerView.setHasFixedSize(true);
				//布局管理器。
				LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
				//设置布局管理器
				linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
				holderRecycler.recyclerView.setLayoutManager(linearLayoutManager);
				convertView.setTag(holderRecycler);
				break;

			default:
				break;
			}
		} else {
			Log.d("baseAdapter", "Adapter_:"+(convertView == null));
			switch (type) {
			case TYPE_VIDEO:
				holderMore = (ViewHolderMore) convertView.getTag();
				break;

			case TYPE_VIDEO_HD:
				holderBig = (ViewHolderBig) convertView.getTag();
				break;
			case TYPE_UPER:
				holderRecycler = (ViewHolderRecycler) convertView.getTag();
				break;
			default:
				break;
			}
		}

		switch (type) {
		case TYPE_VIDEO:
			holderMore.txtTitle.setText(item.title);
			// The color is reset on every bind, so a reused row never keeps a color set elsewhere.
			holderMore.txtTitle.setTextColor(mContext.getResources().getColor(R.color.black));
			holderMore.txtLooked.setText(item.view);
			Log.e("wu", "item.view==" + item.view);
			// The icon is made INVISIBLE, not GONE, so it keeps its space. The RecyclerView rows
			// use GONE for their like block.
			if(item.likeNumber.equals("0")){
				holderMore.txtLookup.setText("");
				holderMore.img_look_up.setVisibility(View.INVISIBLE);
			}
			else {
				holderMore.img_look_up.setVisibility(View.VISIBLE);
				holderMore.txtLookup.setText(item.likeNumber);
			}
			holderMore.up.setText(item.nick);
			// flag 0 hides the badge and 1 to 5 pick a badge drawable. Any other value shows the
			// badge's last drawable.
			holderMore.imgFlag.setVisibility(View.VISIBLE);
			switch (item.flag) {
				case 0:
					holderMore.imgFlag.setVisibility(View.INVISIBLE);
					break;
				case 1:
					holderMore.imgFlag.setImageResource(R.drawable.ic_tyle_1);
					break;
				case 2:
					holderMore.imgFlag.setImageResource(R.drawable.ic_tyle_2);
					break;
				case 3:
					holderMore.imgFlag.setImageResource(R.drawable.ic_tyle_3);
					break;
				case 4:
					holderMore.imgFlag.setImageResource(R.drawable.ic_tyle_4);
					break;
				case 5:
					holderMore.imgFlag.setImageResource(R.drawable.ic_tyle_5);
					break;
			}
			String url = item.cover;
			// cover must not be null. An empty string shows the placeholder, which also clears any
			// image left in a reused row.
			if(!url.equals(""))
			{
				holderMore.imageView.setTag(url);
				imageLoader.displayImage(url, holderMore.imageView, options);

			}else{
				holderMore.imageView.setImageResource(R.drawable.ic_item_img_bg);
			}
			break;
		case TYPE_VIDEO_HD:
			holderBig.hd_content.setText(item.title);
			Log.e("wu", "item.titleitem.title==" + item.title);
			String urlHd = item.cover;
			if (!urlHd.equals("")){
				holderBig.imageViewHd.setTag(urlHd);
				imageLoader.displayImage(urlHd, holderBig.imageViewHd, options);
			}
			else{
				// Large rows use their own placeholder, different from the one used by type-0
				// rows.
				holderBig.imageViewHd.setImageResource(R.drawable.ic_viewpager_bg);
			}
			break;
		case TYPE_UPER:
			JSONArray jsonArray = item.jsonArray;
			// The parsing runs on every getView for this row, including each time it scrolls back
			// into view.
			recyclerItems = new ArrayList<LookListItem>();
			LookListItem lookListItem ;
			// item.jsonArray must not be null, and each entry is used as a JSON object. Missing
			// keys become "" for strings, 0 for flag and false for booleans. For example, an entry
			// without "likeNumber" gets "", which is not "0", so the child row keeps its like
			// block visible with blank text.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject Item = jsonArray.optJSONObject(i);
				lookListItem = new LookListItem();
				lookListItem.aid = Item.optString("aid");
				lookListItem.cover =Item.optString("cover");
				lookListItem.video =Item.optString("video");
				lookListItem.site = Item.optString("site");
				lookListItem.source =Item.optString("source");
				lookListItem.create_time =Item.optString("create_time");
				lookListItem.view =Item.optString("view");
				lookListItem.likeNumber =Item.optString("likeNumber");
				lookListItem.title =Item.optString("title");
				lookListItem.playTime =Item.optString("playTime");
				lookListItem.tag =Item.optString("tag");
				lookListItem.flag = Item.optInt("flag");
				lookListItem.isLike =Item.optBoolean("isLike");
				lookListItem.isShit =Item.optBoolean("isShit");
				lookListItem.shitNumber =Item.optString("shitNumber");
				recyclerItems.add(lookListItem);
			}	
			// A new child adapter replaces the previous one on each bind, so a reused row always
			// shows this item's entries.
			RecommRecyclerViewAdapter recyclerViewAdapter = new RecommRecyclerViewAdapter(recyclerItems);
			holderRecycler.recyclerView.setAdapter(recyclerViewAdapter);
			break;

		default:
			break;
		}

		return convertView;
	}

	/**
	 * Each holder caches the findViewById results for one layout and is stored as its row's tag.
	 */
	class ViewHolderMore {
		 private   TextView txtTitle;
		 private   TextView txtLooked;
		 private   TextView txtLookup;
		 private   TextView up;
		 private   ImageView img_look_up;
		 private   ImageView imageView;
		private   ImageView imgFlag;
	}

	
	class ViewHolderBig {
		 private ImageView imageViewHd;
		 private TextView hd_content;
	}

	class ViewHolderRecycler{
		 private RecyclerView recyclerView;
	}
	@Override
	public int getItemViewType(int position) {
		// videoType must be 0, 1 or 2; any other value breaks the ListView view type contract.
		LookListItem item = listItems.get(position);
		return item.videoType;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct videoType values, which are 0, 1 and 2.
		return 3;
	}

	/**
	 * Call this once before either adapter displays an image. LIFO loads the newest requests
	 * first, so rows that just scrolled into view load before rows that have left. Memory keeps
	 * one size per URL, disk files are named by an MD5 of the URL, and loader threads run two
	 * steps below normal priority.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

}
