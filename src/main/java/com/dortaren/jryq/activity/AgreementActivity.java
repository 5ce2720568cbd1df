/*
 * Shows the agreement layout under the inherited action bar, with findview setting the bar
 * background and title and making the back button visible.
 */
package com.dortaren.jryq.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaren.jryq.R;

/**
 * The user agreement, a plain text from the string resources in a scrolling view.
 */
public class AgreementActivity extends SecondBaseActivity {
	private ActionBar mActionBar;
	private TextView mActionTitle;
	private ImageView homeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		findview();
	}

	private void findview() {
		mActionBar = getActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ic_app_title_bg));
		mActionTitle = (TextView) mActionBar.getCustomView().findViewById(
				R.id.action_title);
		mActionTitle.setText(R.string.agreement_title);
		homeView = (ImageView) mActionBar.getCustomView().findViewById(
				R.id.action_home);
		homeView.setVisibility(View.VISIBLE);
		// The back button's clicks go to SecondBaseActivity.onClick, which closes the screen; this
		// class adds no other handling.
		homeView.setOnClickListener(this);
	}
}
