/*
 * Hosts three bottom tabs. onCreate creates all three fragments up front but attaches only the
 * home one; onClick maps a tab id to its fragment and recolours the tabs; showFragment keeps
 * mCurrentFragment and addedFragments in step, so each fragment is added once and afterwards only
 * hidden or shown. The screen width and the share API are public statics set in onCreate, and
 * results coming back to this activity are passed on to the share API.
 */
package com.dortaren.jryq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.UMShareAPI;
import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;
import com.dortaren.jryq.fragment.FindFragment;
import com.dortaren.jryq.fragment.HomePagerFragment;
import com.dortaren.jryq.fragment.MeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：底部三个标签（首页、发现、我的）切换三个 Fragment。
 * Each fragment is added once, when its tab is first chosen (home at once), and the tabs switch by
 * show and hide:
 * HomePagerFragment puts its own children into this activity's FragmentManager, inside its own
 * view, so it must never be removed.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * 屏幕宽度（px）
     */
    public static int screenWidth;
    /**
     * Set in onCreate and used in onActivityResult; being static, it holds the value from the most
     * recently created MainActivity.
     */
    public static UMShareAPI mShareAPI;

    private HomePagerFragment homeFragment;
    private FindFragment findFragment;
    private MeFragment meFragment;
    private Fragment mCurrentFragment;
    /**
     * Records which fragments have been added, so a second visit to a tab shows the fragment
     * instead of adding it again.
     */
    private List<Fragment> addedFragments = new ArrayList<Fragment>();
    private TextView tabHome, tabFind, tabMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_main);
        // Width in pixels from the current display metrics, stored before any fragment is created.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        mShareAPI = UMShareAPI.get(this);

        tabHome = (TextView) findViewById(R.id.tab_home);
        tabFind = (TextView) findViewById(R.id.tab_find);
        tabMe = (TextView) findViewById(R.id.tab_me);
        tabHome.setOnClickListener(this);
        tabFind.setOnClickListener(this);
        tabMe.setOnClickListener(this);

        // All three are created now with empty arguments; only homeFragment is attached below, and
        // the others are attached on their first tab click.
        homeFragment = HomePagerFragment.newInstance("", "");
        findFragment = FindFragment.newInstance("", "");
        meFragment = MeFragment.newInstance("", "");
        //默认显示首页
        showFragment(homeFragment);
        selectTab(tabHome);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_home:
                showFragment(homeFragment);
                break;
            case R.id.tab_find:
                showFragment(findFragment);
                break;
            case R.id.tab_me:
                showFragment(meFragment);
                break;
            default:
                // Clicks from other views return here, so selectTab only ever receives one of the
                // three tabs.
                return;
        }
        selectTab((TextView) v);
    }

    /**
     * Shows fragment and hides the one shown before; a fragment not yet added is added here.
     */
    private void showFragment(Fragment fragment) {
        // Tapping the tab that is already shown does nothing, so no empty transaction is
        // committed.
        if (fragment == mCurrentFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            // Null only on the first call, from onCreate, when nothing is shown yet.
            transaction.hide(mCurrentFragment);
        }
        if (addedFragments.contains(fragment)) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.main_content, fragment);
            addedFragments.add(fragment);
        }
        // The commit is carried out later, but mCurrentFragment is updated now, so the next call
        // hides the right fragment.
        transaction.commit();
        mCurrentFragment = fragment;
    }

    /**
     * 选中的标签文字变色
     */
    private void selectTab(TextView selected) {
        // For example, selecting tabFind gives it the selected colour and resets tabHome and tabMe
        // to the normal colour.
        TextView[] tabs = {tabHome, tabFind, tabMe};
        for (TextView tab : tabs) {
            if (tab == selected) {
                tab.setTextColor(getResources().getColor(R.color.main_tab_selected));
            } else {
                tab.setTextColor(getResources().getColor(R.color.main_tab_normal));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on to the share API after the default handling.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }
}
