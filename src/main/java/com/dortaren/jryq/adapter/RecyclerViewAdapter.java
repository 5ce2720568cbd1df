/*
 * Shows a list of LookListItem entries as RecyclerView rows, each with a title, like count, view
 * count and cover image. The constructor stores the list, prepares a folder on external storage
 * and configures the shared Universal Image Loader singleton that onBindViewHolder uses for
 * covers. Each holder remembers its last bound position, and its click handlers pass that position
 * to the listener set through setOnRecyclerViewListener.
 */
package com.dortaren.jryq.adapter;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dortaren.jryq.R;
import com.dortaren.jryq.bean.LookListItem;

import java.io.File;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter {

    private static final String TAG = RecyclerViewAdapter.class.getSimpleName();

    private OnRecyclerViewListener onRecyclerViewListener;
    private Context mContext;
    private List<LookListItem> list;
    File mCache;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Both caches are on, so a cover shown again after scrolling comes from memory or disk instead
     * of being downloaded again.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    public RecyclerViewAdapter(List<LookListItem> list, Context context) {
        this.list = list;
        this.mContext = context;

        mCache = new File(Environment.getExternalStorageDirectory()
                + "/focus/adapter");
        if (!mCache.exists()) {
            mCache.mkdirs();
        }

        // Runs before any bind, so the singleton has a configuration by the time displayImage is
        // first called.
        initImageLoader(mContext);
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener){
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent drops the root's layout params, so full width and
        // wrap-content height are set by hand on the next lines.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_view_test_item, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        Log.d(TAG, "onBindViewHolder, i: " + i + ", viewHolder: " +viewHolder);

        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // The click handlers read this later, so it is refreshed on every bind as recycled holders
        // move between positions.
        holder.position = i;
        LookListItem item = list.get(i);
        holder.titleTv.setText(item.title);

        // A count of exactly "0" hides the like area and clears its text; likeNumber, view and
        // cover must be non-null because equals is called on them.
        if (item.likeNumber.equals("0")) {
            holder.top_view.setVisibility(View.GONE);
            holder.likeNum.setText("");
        }else {
            holder.top_view.setVisibility(View.VISIBLE);
            holder.likeNum.setText(item.likeNumber);
        }
        // Unlike the like count, a zero view count only blanks the text and leaves its view
        // visible.
        if (item.view.equals("0")) {
            holder.loodNum.setText("");
        }else {
            holder.loodNum.setText(item.view);
        }
        // An empty cover skips image loading and shows the placeholder.
        if (!item.cover.equals("")) {
            holder.imageView.setTag(item.cover);
            imageLoader.displayImage(item.cover, holder.imageView, options);
        }else {
            holder.imageView.setImageResource(R.drawable.ic_item_img_bg);
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Priority is NORM_PRIORITY - 2, that is 5 - 2 = 3, so loads yield to the UI thread; LIFO
     * starts the most recently requested images first, which after a fast scroll are the rows on
     * screen; disk files are named by the MD5 of the URL.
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

    /**
     * Finds its child views once at creation and registers itself on rootView for both click
     * kinds, so binding only has to set content.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        public TextView titleTv;
        public ImageView imageView;
        public TextView loodNum;//观看次数
        public TextView likeNum;//点赞次数
        public View rootView;
        public int position;

        public LinearLayout top_view;
        public ItemViewHolder(View itemView) {
            super(itemView);

            titleTv = (TextView) itemView.findViewById(R.id.recyclerView_title);
            loodNum = (TextView) itemView.findViewById(R.id.textview_looknum);
            likeNum = (TextView) itemView.findViewById(R.id.textview_likenum);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            rootView = itemView.findViewById(R.id.recycler_view_test_item_person_view);
            top_view = (LinearLayout)itemView.findViewById(R.id.top_view);

            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(onRecyclerViewListener != null){
                onRecyclerViewListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false without a listener, so the long press is not consumed.
            return onRecyclerViewListener != null ? onRecyclerViewListener.onItemLongClick(position) : false;
        }
    }

    /**
     * Both methods receive the position stored in the holder at bind time.
     */
    public interface OnRecyclerViewListener{


        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }
}
