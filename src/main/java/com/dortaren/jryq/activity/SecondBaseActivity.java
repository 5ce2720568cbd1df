package com.dortaren.jryq.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dortaren.jryq.BaseActivity;
import com.dortaren.jryq.R;

/**
 * Base of the screens under an action bar (theme Theme.Holo.Light): the bar shows the custom view
 * actionbar_custom (back button action_home, title action_title, action_send hidden until a
 * subclass shows it). The back button closes the screen unless a subclass handles it itself.
 */
public class SecondBaseActivity extends BaseActivity implements View.OnClickListener {
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_custom);
        ImageView homeView = (ImageView) actionBar.getCustomView().findViewById(R.id.action_home);
        homeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_home:
                finish();
                break;
            default:
                break;
        }
    }
}
