/*
 * Hosts two child pages, recommended and followed, in one container and switches between them by
 * showing one and hiding the other, so neither is rebuilt on a tab change. onCreateView adds both
 * once under tags, or reuses the ones found by tag, and shows the recommended page first. onClick
 * restyles the tab titles and underlines and runs a fresh show/hide transaction.
 */
package com.dortaren.jryq.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortaren.jryq.R;

public class HomePagerFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private Context mContext;
    /**
     * Kept so tab clicks can show and hide the pages without looking them up by tag again.
     */
    private LookFragment lookFragment;
    private RecommendFragment recommendFragment;
    /**
     * Reassigned for every switch, because a committed FragmentTransaction cannot be committed
     * again.
     */
    FragmentTransaction mFragmentTransaction;
    private View mRootView;
    private RelativeLayout mTabRecommend;
    private RelativeLayout mTabLook;
    private TextView mTitleLook;
    private TextView mTitleRecommend;
    private TextView lineRecommend;//主播推荐下面的线
    private TextView lineLook;//我关注的下面的线
    private Fragment mFragment;

    public HomePagerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomePagerFragment.
     */
    public static HomePagerFragment newInstance(String param1, String param2) {
        HomePagerFragment fragment = new HomePagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured in onCreate while the fragment is attached to its activity.
        mContext = getActivity();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_home, container, false);
        mTabRecommend = (RelativeLayout) mRootView.findViewById(R.id.rel_all_qa);
        mTabRecommend.setOnClickListener(this);
        mTabLook = (RelativeLayout) mRootView.findViewById(R.id.rel_me_qa);
        mTabLook.setOnClickListener(this);
        // The look tab starts with a transparent background to match the default selection of the
        // recommend tab.
        mTabLook.setBackgroundResource(R.drawable.transparent);
        lineRecommend = (TextView) mRootView.findViewById(R.id.line_recommend);
        lineLook = (TextView) mRootView.findViewById(R.id.line_look);

        mTitleRecommend = (TextView) mRootView.findViewById(R.id.all_qa_title);
        // The selected tab's title is 18 sp and fake-bold; onClick sets the unselected one to 17
        // and not bold.
        mTitleRecommend.setTextSize(18);
        mTitleRecommend.getPaint().setFakeBoldText(true);

        mTitleLook = (TextView) mRootView.findViewById(R.id.me_qa_title);

        // A recreated view (e.g. after a turn) finds the two fragments its manager restored.
        recommendFragment = (RecommendFragment) getFragmentManager().findFragmentByTag("recommend");
        lookFragment = (LookFragment) getFragmentManager().findFragmentByTag("look");
        //默认显示推荐
        mFragmentTransaction = getFragmentManager().beginTransaction();
        // Only the recommend tag is checked; both pages are added in the same transaction, so a
        // restored recommend page comes with its look page.
        if (recommendFragment == null) {
            //推荐的Fragment
            recommendFragment = RecommendFragment.newInstance("", "");
            //关注的Fragment
            lookFragment = LookFragment.newInstance("", "");
            // Both go into home_tabcontent, with tags that match the lookups above.
            mFragmentTransaction.add(R.id.home_tabcontent, recommendFragment, "recommend").add(R.id.home_tabcontent, lookFragment, "look");
        }
        // Both fragments are added once with the recommended one shown, and the title styling
        // above matches this default. getFragmentManager() is the manager this fragment itself
        // belongs to, not a child manager.
        mFragmentTransaction.show(recommendFragment).hide(lookFragment);
        mFragmentTransaction.commit();
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_all_qa://推荐
                if (recommendFragment == null) {
                    recommendFragment = RecommendFragment.newInstance("", "");
                }
                // The selected title grows to 18 and turns bold, the other drops to 17 and plain,
                // and only the selected tab's underline stays visible.
                mTitleRecommend.setTextSize(18);
                mTitleLook.setTextSize(17);
                mTitleRecommend.getPaint().setFakeBoldText(true);

                mTitleLook.getPaint().setFakeBoldText(false);
                lineRecommend.setVisibility(View.VISIBLE);
                lineLook.setVisibility(View.GONE);
                mTabLook.setBackgroundResource(R.drawable.transparent);
                //显示推荐的Fragment,隐藏关注的Fragment
                mFragmentTransaction = getFragmentManager().beginTransaction();
                mFragmentTransaction.show(recommendFragment).hide(lookFragment).commit();
                break;
            case R.id.rel_me_qa://关注
                if (lookFragment == null) {
                    lookFragment = LookFragment.newInstance("", "");
                }
                // Mirror of the recommend case, with the look tab's title, underline and page made
                // active.
                mTitleLook.setTextSize(18);
                mTitleRecommend.setTextSize(17);
                mTitleRecommend.getPaint().setFakeBoldText(false);

                mTitleLook.getPaint().setFakeBoldText(true);

                lineRecommend.setVisibility(View.GONE);
                lineLook.setVisibility(View.VISIBLE);
                // Gives the recommend tab the transparent background that the look tab got in
                // onCreateView.
                mTabRecommend.setBackgroundResource(R.drawable.transparent);
                mFragmentTransaction = getFragmentManager().beginTransaction();
                mFragmentTransaction.show(lookFragment).hide(recommendFragment).commit();
                break;
        }
    }
}
