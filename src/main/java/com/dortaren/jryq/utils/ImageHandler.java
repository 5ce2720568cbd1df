/*
 * Advances the carousel every 3 seconds for as long as it runs. A code-1 message starts the loop.
 * A code-2 message stops it. A code-4 message overwrites currentItem, so the next advance
 * continues from the page the user swiped to: if arg1 is 10, the next code-1 message shows page
 * 11. The fragment is held weakly, so messages still queued do not keep it in memory.
 */
package com.dortaren.jryq.utils;

import android.os.Handler;
import android.os.Message;

import com.dortaren.jryq.fragment.RecommendFragment;

import java.lang.ref.WeakReference;

/**
 * 轮播图自动翻页。消息码：
 * 1 翻到下一页，3 秒后再发 1；
 * 2 停住（手指拖动时），取消排队中的 1；
 * 4 记录 arg1 为当前页（onPageSelected 发来）。
 * 排队中的 1 只保留一个，所以每 3 秒只翻一页。ImageAdapter 的页数是 Integer.MAX_VALUE，
 * 所以一直向后翻即可循环。
 */
public class ImageHandler extends Handler {
    public static final int MSG_UPDATE_IMAGE = 1;
    public static final int MSG_KEEP_SILENT = 2;
    public static final int MSG_PAGE_CHANGED = 4;
    public static final long MSG_DELAY = 3000;

    private WeakReference<RecommendFragment> weakReference;
    /**
     * The page index the carousel was last on. Each advance adds 1 to it, and each page-change
     * report replaces it.
     */
    private int currentItem = 0;

    public ImageHandler(WeakReference<RecommendFragment> fragmentRef) {
        weakReference = fragmentRef;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        RecommendFragment fragment = weakReference.get();
        // Once the fragment is collected, the handler returns without posting another advance, so
        // the loop ends by itself.
        if (fragment == null) {
            return;
        }
        switch (msg.what) {
            case MSG_UPDATE_IMAGE:
                removeMessages(MSG_UPDATE_IMAGE);
                currentItem++;
                fragment.viewpager.setCurrentItem(currentItem);
                sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                break;
            case MSG_KEEP_SILENT:
                removeMessages(MSG_UPDATE_IMAGE);
                break;
            case MSG_PAGE_CHANGED:
                currentItem = msg.arg1;
                break;
            default:
                break;
        }
    }
}
