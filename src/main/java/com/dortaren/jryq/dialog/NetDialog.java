/*
 * Loading dialog whose content is a single image playing a frame animation. onCreate inflates the
 * layout and sets the animation resource; show starts the animation after a short delay and
 * dismiss stops it. onCreate runs as part of the first show, so the image view exists only once
 * the dialog has been shown, and dismiss relies on that.
 */
package com.dortaren.jryq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dortaren.jryq.R;

public class NetDialog extends Dialog {

    private ImageView mLoadingImageView;
    private AnimationDrawable mLoadingAnimationDrawable;

    public NetDialog(Context context, boolean cancelable,
                     DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public NetDialog(Context context, int theme) {
        super(context, theme);
    }

    public NetDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View loadingView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_net, null);
        mLoadingImageView = (ImageView) loadingView.findViewById(R.id.loadingImageView);
        // The later casts to AnimationDrawable depend on this resource being a frame animation
        // list; any other drawable type makes them throw ClassCastException.
        mLoadingImageView.setImageResource(R.anim.netdialoganim);
        setContentView(loadingView);

    }

    @Override
    public void show() {
        super.show();

        // A Handler built without a Looper argument binds to the calling thread's Looper, so show
        // must be called on a thread that has one, normally the main thread.
        Handler handler = new Handler() {
        };

        // The start is delayed 10 ms so the window is attached first. A frame animation started
        // before that may not play. A dialog dismissed meanwhile is not started again.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isShowing()) {
                    return;
                }
                mLoadingAnimationDrawable = (AnimationDrawable) mLoadingImageView.getDrawable();
                mLoadingAnimationDrawable.start();
            }
        }, 10);
    }

    @Override
    public void dismiss() {
        // Stopping here keeps the frames from cycling while the dialog is hidden; the next show
        // starts them again.
        super.dismiss();

        mLoadingAnimationDrawable = (AnimationDrawable) mLoadingImageView.getDrawable();
        mLoadingAnimationDrawable.stop();
    }
}
