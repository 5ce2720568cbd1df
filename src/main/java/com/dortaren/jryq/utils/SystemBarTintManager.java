package com.dortaren.jryq.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 沉浸式状态栏着色：窗口带 FLAG_TRANSLUCENT_STATUS 时，在 decor view 顶部放一条与状态栏等高的
 * view，用它的背景给状态栏上色。窗口不透明时什么也不做。
 */
public class SystemBarTintManager {
    private Activity mActivity;
    private View mStatusBarTintView;

    public SystemBarTintManager(Activity activity) {
        mActivity = activity;
        Window win = activity.getWindow();
        if ((win.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            int height = 0;
            int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                height = activity.getResources().getDimensionPixelSize(resId);
            }
            mStatusBarTintView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, height);
            params.gravity = Gravity.TOP;
            mStatusBarTintView.setLayoutParams(params);
            mStatusBarTintView.setVisibility(View.GONE);
            ((ViewGroup) win.getDecorView()).addView(mStatusBarTintView);
        }
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        if (mStatusBarTintView != null) {
            mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @param res a colour resource, e.g. R.color.black
     */
    public void setStatusBarTintResource(int res) {
        if (mStatusBarTintView != null) {
            // A ColorDrawable of its own: drawables of the same colour loaded from resources share
            // their state, and another view's setAlpha would show through here.
            mStatusBarTintView.setBackgroundColor(mActivity.getResources().getColor(res));
        }
    }
}
