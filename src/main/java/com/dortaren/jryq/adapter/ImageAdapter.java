/*
 * Feeds a ViewPager from a fixed list of ImageViews. It reports Integer.MAX_VALUE pages so paging
 * seems endless, and maps each position back to a view by the list size. Clicking a page reads the
 * "redirectUrl" of the map at the same index. App links open VideoActivity or LookUpActivity with
 * an id, and http or https links open with ACTION_VIEW. viewlist and mapList must line up index by
 * index.
 */
package com.dortaren.jryq.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.dortaren.jryq.activity.LookUpActivity;
import com.dortaren.jryq.activity.VideoActivity;

import java.util.ArrayList;
import java.util.Map;

public class ImageAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<ImageView> viewlist;
    private ArrayList<Map<String, String>> mapList;

    public ImageAdapter(Context context, ArrayList<ImageView> list, ArrayList<Map<String, String>> mapList) {
        this.mContext = context;
        this.viewlist = list;
        this.mapList = mapList;
    }

    @Override
    public int getCount() {
        // The pages repeat every viewlist.size() positions, so this count only makes the pager
        // seem endless.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Nothing is removed here. instantiateItem instead detaches a reused ImageView from its old
     * parent, since one view serves many positions.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // With 3 images, position 7 gives index 7 % 3 = 1, so the second image and second map are
        // used.
        int index = position % viewlist.size();
        if (index < 0) {
            index = index + viewlist.size();
        }
        ImageView view = viewlist.get(index);
        final int finalPosition = index;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String[] redirectParts = mapList.get(finalPosition).get("redirectUrl").split("//");
                if (redirectParts[0].equals("jryq:")) {
                    if (redirectParts[1].equals("article")) {
                        intent.setClass(mContext, VideoActivity.class);
                        intent.putExtra("aid", redirectParts[2]);
                        mContext.startActivity(intent);
                    } else if (redirectParts[1].equals("uper")) {
                        intent.setClass(mContext, LookUpActivity.class);
                        intent.putExtra("uid", redirectParts[2]);
                        mContext.startActivity(intent);
                    }
                } else if (redirectParts[0].equals("http:") || redirectParts[0].equals("https:")) {
                    // Web links are opened from the whole stored URL, not rebuilt from the split
                    // parts.
                    Uri uri = Uri.parse(mapList.get(finalPosition).get("redirectUrl"));
                    Intent intentNet = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(intentNet);

                }
            }
        });
        // The same ImageView may still sit in a container from another position, and addView
        // throws for a child that already has a parent, so it is removed first.
        ViewParent vp = view.getParent();
        if (vp != null) {
            ViewGroup parent = (ViewGroup) vp;
            parent.removeView(view);
        }
        container.addView(view);
        return view;
    }
}
