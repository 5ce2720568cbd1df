package com.dortaren.jryq.utils;

import android.content.Context;
import android.widget.LinearLayout;

public class DensityUtil {

    /**
     * dp 转 px，例如密度 2.0 时 115dp 为 230px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Layout params for a picture that spans the screen width less its side margins, with the
     * aspect ratio widthRate:heightRate. The callers give the ratio and the margins:
     * (32, 18, 0, 0, 0) is a full-width 16:9 banner, (32, 18, 0, 0, 8) the same picture with 8 dp
     * below it, and (32, 10, 7, 0, 5) a 32:10 cover inset 7 dp on the left and on the right.
     *
     * @param screenWidth screen width in px
     * @param widthRate   width part of the aspect ratio
     * @param heightRate  height part of the aspect ratio
     * @param sideMargin  margin in dp on the left and on the right, subtracted twice from the width
     * @param topMargin   margin in dp above the picture
     * @param bottomMargin margin in dp below the picture
     * @return params for a view whose parent is a LinearLayout
     */
    public static LinearLayout.LayoutParams rateParams(Context context, int screenWidth, int widthRate, int heightRate,
                                                       int sideMargin, int topMargin, int bottomMargin) {
        int side = dip2px(context, sideMargin);
        int width = screenWidth - 2 * side;
        int height = width * heightRate / widthRate;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(side, dip2px(context, topMargin), side, dip2px(context, bottomMargin));
        return params;
    }
}
