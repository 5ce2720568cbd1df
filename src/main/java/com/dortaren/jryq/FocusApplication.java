package com.dortaren.jryq;

import android.app.Activity;
import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: one Volley request queue for every screen, the list of opened activities and
 * the flag that a version download is running.
 */
public class FocusApplication extends Application {
    private static FocusApplication instance;
    private RequestQueue mRequestQueue;
    private List<Activity> activityList = new LinkedList<Activity>();
    private boolean isDownload = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static FocusApplication getInstance() {
        return instance;
    }

    /**
     * 加入请求队列，队列在第一次请求时创建
     */
    public <T> void addToRequestQueue(Request<T> req) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        mRequestQueue.add(req);
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }
}
