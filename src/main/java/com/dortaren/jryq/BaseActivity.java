/*
 * Plain Activity subclass that adds one method, which hands back the private response field.
 */
package com.dortaren.jryq;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
	private String response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    public String getNoParametricGet(String url) {
		return response;
	}

}
