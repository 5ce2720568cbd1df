/*
 * Shows LookListItem entries as rows with a cover, title, duration, view and like counts, author
 * nick, a flag badge, an author-type icon and a ranking or star badge. Covers load through the
 * image loader from ImagesBaseAdapter. The hottype given to the base class decides the last badge:
 * 1 ranks the first ten rows by position, and 0 follows each item's star value. Rows are recycled
 * through a ViewHolder, so most visibility choices set both the shown and hidden state.
 */
package com.dortaren.jryq.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaren.jryq.R;
import com.dortaren.jryq.activity.MainActivity;
import com.dortaren.jryq.bean.LookListItem;
import com.dortaren.jryq.utils.DensityUtil;

import java.util.List;

public class LookItemAdapter extends ImagesBaseAdapter {


    /**
     * Hands everything to the base class, which keeps hottype for getView to read.
     */
    public LookItemAdapter(Context context, List<LookListItem> listData, int item, int hottype) {
        super(context, listData, item, hottype);

    }

    /**
     * Inflates with attachToRoot false only for new rows and caches every child view in the tag.
     * Each bind then rewrites texts, icons and visibility from the item at this position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LookItemAdapter.ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new LookItemAdapter.ViewHolder();
            convertView = mInflater.inflate(mItem, null, false);

            viewHolder.txtTitle = (TextView) convertView
                    .findViewById(R.id.txt_title);
            viewHolder.txtTitle.getPaint().setFakeBoldText(true);
            viewHolder.txtLooked = (TextView) convertView
                    .findViewById(R.id.txt_looked);
            viewHolder.txtLookup = (TextView) convertView
                    .findViewById(R.id.txt_look_up);
            viewHolder.up = (TextView) convertView
                    .findViewById(R.id.txt_up);
            viewHolder.img_look_up = (ImageView) convertView.findViewById(R.id.img_look_up);
            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.img_src);
            // Sizes the cover from MainActivity.screenWidth through DensityUtil.rateParams once
            // per inflated row, so every cover gets the same dimensions.
            viewHolder.imageView.setLayoutParams(DensityUtil.rateParams(mContext, MainActivity.screenWidth, 32, 10, 7, 0, 5));
            viewHolder.imgFlag = (ImageView) convertView.findViewById(R.id.img_flag);
            viewHolder.imgUpType = (ImageView) convertView.findViewById(R.id.img_up_type);
            viewHolder.timeLong = (TextView) convertView.findViewById(R.id.time_long);
            viewHolder.img_hot_type = (ImageView) convertView.findViewById(R.id.img_hot_type);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LookItemAdapter.ViewHolder) convertView.getTag();
        }
        LookListItem item = (LookListItem) mListData.get(position);

        viewHolder.txtTitle.setText(item.title);
        // The title color is reset on every bind, so a recycled row always shows black.
        viewHolder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.black));

        // An empty playTime hides the duration label. Otherwise the label is shown and its
        // background alpha is set to 100 of 255, roughly 39 percent opaque.
        if (item.playTime.equals("")) {
            viewHolder.timeLong.setVisibility(View.GONE);
        } else {
            viewHolder.timeLong.setVisibility(View.VISIBLE);
            viewHolder.timeLong.setText(item.playTime);
            viewHolder.timeLong.getBackground().setAlpha(100);
        }

        viewHolder.txtLooked.setText(item.view);
        // A like count of exactly "0" clears the text and makes the icon INVISIBLE, which keeps
        // its space so the row does not shift. Any other string is shown as is.
        if (item.likeNumber.equals("0")) {
            viewHolder.txtLookup.setText("");
            viewHolder.img_look_up.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.img_look_up.setVisibility(View.VISIBLE);
            viewHolder.txtLookup.setText(item.likeNumber);
        }

        viewHolder.up.setText(item.nick);
        // The flag badge is made visible before the switch so that flags 1 to 5 undo an INVISIBLE
        // left by a recycled row with flag 0.
        viewHolder.imgFlag.setVisibility(View.VISIBLE);
        switch (item.flag) {
            case 0:
                viewHolder.imgFlag.setVisibility(View.INVISIBLE);
                break;
            case 1:
                viewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_1);
                break;
            case 2:
                viewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_2);
                break;
            case 3:
                viewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_3);
                break;
            case 4:
                viewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_4);
                break;
            case 5:
                viewHolder.imgFlag.setImageResource(R.drawable.ic_tyle_5);
                break;
        }
        // Type "0" and type "1" each pick their own author-type icon.
        if (item.type.equals("0")) {
            viewHolder.imgUpType.setImageResource(R.drawable.ic_find_authortab_sel);
        } else if (item.type.equals("1")) {
            viewHolder.imgUpType.setImageResource(R.drawable.ic_find_authortab2_sel);
        }

        // With hottype 1 the badge follows list position, not an item field. Positions 0 to 9 get
        // ic_hot_1 to ic_hot_10 (position 4 gets ic_hot_5), and position 10 onward hides the badge
        // with GONE.
        if (hottype == 1) {
            viewHolder.img_hot_type.setVisibility(View.VISIBLE);
            switch (position) {
                case 0:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_1);
                    break;
                case 1:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_2);
                    break;
                case 2:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_3);
                    break;
                case 3:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_4);
                    break;
                case 4:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_5);
                    break;
                case 5:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_6);
                    break;
                case 6:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_7);
                    break;
                case 7:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_8);
                    break;
                case 8:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_9);
                    break;
                case 9:
                    viewHolder.img_hot_type.setImageResource(R.drawable.ic_hot_10);
                    break;
                default:
                    viewHolder.img_hot_type.setVisibility(View.GONE);
                    break;
            }

        } else if (hottype == 0) {
            Log.e("wu", "item.star==" + item.star);
            if (item.star == 1) {
                viewHolder.img_hot_type.setVisibility(View.VISIBLE);
                viewHolder.img_hot_type.setImageResource(R.drawable.ic_star);
            } else {
                viewHolder.img_hot_type.setVisibility(View.GONE);
            }
        }
        // An empty cover URL shows the placeholder drawable, which also replaces a picture left in
        // a recycled row.
        String url = item.cover;
        if (!url.equals("")) {
            viewHolder.imageView.setTag(url);
            imageLoader.displayImage(url, viewHolder.imageView,
                    options);
        } else {
            viewHolder.imageView.setImageResource(R.drawable.ic_item_img_bg);
        }
        return convertView;
    }

    /**
     * Holds one row's child views so each findViewById runs once per inflated row.
     */
    private static class ViewHolder {
        public TextView txtTitle;
        public TextView txtLooked;
        public TextView txtLookup;
        public TextView up;
        public ImageView imageView;
        public ImageView img_look_up;
        public ImageView imgFlag;
        public ImageView img_hot_type;
        private ImageView imgUpType;
        private TextView timeLong;

    }
}
