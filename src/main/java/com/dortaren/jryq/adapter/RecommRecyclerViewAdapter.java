/*
 * Binds a list of LookListItem entries into rows inflated from recycler_view_test_item;
 * RecommendAdapter uses it inside its type-2 rows, where the RecyclerView is horizontal. Each bind
 * writes the title, like count, view count and cover image into the ItemViewHolder and stores the
 * row's position in it. Taps and long presses on the holder's root view go to the optional
 * OnRecyclerViewListener with that position. Covers load through the ImageLoader singleton, which
 * has to be initialized first, for example by RecommendAdapter.initImageLoader.
 */
package com.dortaren.jryq.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dortaren.jryq.R;
import com.dortaren.jryq.bean.LookListItem;

import java.util.List;

public class RecommRecyclerViewAdapter extends RecyclerView.Adapter  {
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One options object is shared by every row, so each cover is cached both in memory and on
     * disk.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisc(true)
            .build();
    /**
     * Both callbacks get the position stored at the last bind. The boolean from onItemLongClick
     * becomes the long-click result, so returning true consumes the press.
     */
    public interface  OnRecyclerViewListener{
        void onItemClick(int position);
        boolean onItemLongClick(int position);
    }

    private static final String TAG = RecommRecyclerViewAdapter.class.getSimpleName();

    private OnRecyclerViewListener onRecyclerViewListener;

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    /**
     * The caller's list is kept by reference, not copied, and getItemCount reads its size on each
     * call.
     */
    private List<LookListItem> list;

    public  RecommRecyclerViewAdapter(List<LookListItem> list){
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent drops the XML root's layout params, so the next lines set
        // them by hand to full width and wrap-content height.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_view_test_item, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // The click handlers read this field, so it must be set on every bind of a reused holder.
        holder.position = i;
        LookListItem item = list.get(i);
        holder.titleTv.setText(item.title);
        // likeNumber and view are compared with equals, so neither may be null. Only the exact
        // string "0" hides the like block; any other string, even an empty one, is shown as it is.
        if(item.likeNumber.equals("0")){
            holder.top_view.setVisibility(View.GONE);
            holder.likeNum.setText("");
        }
        else {
            holder.top_view.setVisibility(View.VISIBLE);
            holder.likeNum.setText(item.likeNumber);
        }
        if(item.view.equals("0")){
            holder.loodNum.setText("");
        }
        else {
            holder.loodNum.setText(item.view);
        }
        String url = item.cover;
        // cover must not be null. An empty string skips the load request and shows the placeholder.
        if(!url.equals("")) {
            holder.imageView.setTag(url);
            imageLoader.displayImage(url, holder.imageView, options);
        }
        else {
            // A reused holder may still show an earlier cover, so setting the placeholder here
            // clears it.
            holder.imageView.setImageResource(R.drawable.ic_item_img_bg);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The class is inner, not static, so a click reads the adapter's current listener, including
     * one set after the row was bound.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        public TextView titleTv;
        public TextView loodNum;
        public TextView likeNum;
        public ImageView imageView;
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
            top_view = (LinearLayout) itemView.findViewById(R.id.top_view);
            // Listeners sit on the rootView child, not on itemView, so only touches inside that
            // child are reported.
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
            // With no listener set this returns false, so the long press is not consumed.
            return onRecyclerViewListener != null ? onRecyclerViewListener.onItemLongClick(position) : false;
        }
    }
}
