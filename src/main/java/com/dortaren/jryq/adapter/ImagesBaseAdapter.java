package com.dortaren.jryq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.dortaren.jryq.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Base of the list adapters that load pictures from the network: keeps the rows, the item layout,
 * the list type and one universal-image-loader with its display options. Subclasses write getView.
 */
public abstract class ImagesBaseAdapter extends BaseAdapter {
    protected Context mContext;
    protected List mListData;
    protected int mItem;
    protected int hottype;
    protected LayoutInflater mInflater;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions options;

    /**
     * @param item    layout of one row
     * @param hottype list type; LookItemAdapter shows the rank badges when it is 1
     */
    public ImagesBaseAdapter(Context context, List list, int item, int hottype) {
        this.mContext = context;
        this.mListData = list;
        this.mItem = item;
        this.hottype = hottype;
        mInflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_item_img_bg)
                .showImageForEmptyUri(R.drawable.ic_item_img_bg)
                .showImageOnFail(R.drawable.ic_item_img_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
