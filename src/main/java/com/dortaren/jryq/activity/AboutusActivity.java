/*
 * Shows the about screen under the inherited action bar: findview sets the bar background and
 * title and shows the back button, then the version line is filled from the stored version name.
 */
package com.dortaren.jryq.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaren.jryq.R;
import com.dortaren.jryq.utils.SharePreService;

/**
 * About us: the app's name, the installed version name and a short text about the app.
 */
public class AboutusActivity extends SecondBaseActivity {
	private ActionBar mActionBar;
	private TextView mActionTitle;
	private ImageView homeView;
	private TextView txtVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		findview();
		txtVersion = (TextView) findViewById(R.id.txt_aboutus_version);
		// The label from R.string.aboutus_version and the version name from SharePreService are
		// joined with no separator, so any spacing between them comes from the label resource.
		txtVersion.setText(getResources().getString(R.string.aboutus_version)
				+ SharePreService.getversionName(this));
	}

	private void findview() {
		mActionBar = getActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ic_app_title_bg));
		mActionTitle = (TextView) mActionBar.getCustomView().findViewById(
				R.id.action_title);
		mActionTitle.setText(R.string.aboutus_title);
		homeView = (ImageView) mActionBar.getCustomView().findViewById(
				R.id.action_home);
		homeView.setVisibility(View.VISIBLE);
		// Clicks on the back button reach the inherited onClick, which finishes the screen for
		// action_home.
		homeView.setOnClickListener(this);
	}
}
