// Stand-in for xUtils' com.lidroid.xutils.BitmapUtils (not served by any registry): hands the image on to universal-image-loader.
package com.lidroid.xutils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BitmapUtils {

    public BitmapUtils(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    public void display(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
