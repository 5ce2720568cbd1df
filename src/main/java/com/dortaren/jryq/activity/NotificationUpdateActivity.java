/*
 * Downloads the update whose address arrives in the url extra. A background thread streams it to a
 * file and reports through mHandler, which moves the progress bar and the percent text, starts the
 * installer view intent when the file is done, or shows a failure toast. The thread never touches
 * views; all UI work happens in handleMessage on the main thread.
 */
package com.dortaren.jryq.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.jryq.FocusApplication;
import com.dortaren.jryq.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version from the extra "url" into focus/ on external storage, showing the
 * progress, then hands the file to the package installer and closes. The application's download
 * flag is cleared when the download ends, whether it worked or not.
 */
public class NotificationUpdateActivity extends SecondBaseActivity {
	private ActionBar mActionBar;
	private TextView mActionTitle;
	private ImageView homeView;
	private ProgressBar progressBar;
	private TextView txtPercent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificationupdate);
		findview();
		progressBar = (ProgressBar) findViewById(R.id.progress_update);
		txtPercent = (TextView) findViewById(R.id.txt_update_percent);
		// The download starts only after the progress views are found, because progress messages
		// write to progressBar and txtPercent.
		download(getIntent().getStringExtra("url"));
	}

	private void findview() {
		mActionBar = getActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ic_app_title_bg));
		mActionTitle = (TextView) mActionBar.getCustomView().findViewById(
				R.id.action_title);
		mActionTitle.setText(R.string.update_title);
		homeView = (ImageView) mActionBar.getCustomView().findViewById(
				R.id.action_home);
		homeView.setVisibility(View.VISIBLE);
		homeView.setOnClickListener(this);
	}

	/**
	 * Reads the file on a background thread. Message 1 carries the percentage in arg1, 2 the
	 * finished file in obj, 3 a failure.
	 */
	private void download(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The result of mkdirs is ignored; if the folder still does not exist, opening
					// the output stream throws and the catch reports failure.
					File dir = new File(Environment.getExternalStorageDirectory() + "/focus");
					dir.mkdirs();
					// The file is named after the last path segment of the address, e.g. an
					// address ending in /new-2.apk gives new-2.apk in the focus folder.
					File file = new File(dir, url.substring(url.lastIndexOf("/") + 1));
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// The total length is read from the response header before streaming and is
					// the divisor of the percentage.
					int total = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					long count = 0;
					int last = -1;
					int len;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						count += len;
						// count is a long, so count*100 stays exact for large files; e.g. 4096
						// bytes read out of 200000 gives 409600/200000 = 2 percent, with integer
						// division rounding down.
						int progress = (int) (count * 100 / total);
						// A message goes out only when the whole percent changes, so there is at
						// most one per percent value rather than one per 4096-byte chunk.
						if (progress != last) {
							last = progress;
							mHandler.sendMessage(mHandler.obtainMessage(1, progress, 0));
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
					// The finished file travels as the message object, so the handler can build
					// the install intent from it.
					mHandler.sendMessage(mHandler.obtainMessage(2, file));
				} catch (IOException e) {
					e.printStackTrace();
					// Any IOException from connecting, reading or writing ends the thread with
					// message 3.
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				progressBar.setProgress(msg.arg1);
				txtPercent.setText(msg.arg1 + "%");
				break;
			case 2:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile((File) msg.obj),
						"application/vnd.android.package-archive");
				// The installer is started in a new task; this screen then clears the download
				// flag and finishes.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// The flag is cleared both here and in case 3, so it is reset whichever way the
				// download ends.
				FocusApplication.getInstance().setDownload(false);
				finish();
				break;
			case 3:
				Toast.makeText(mContext,
						getResources().getString(R.string.toast_update_fail),
						Toast.LENGTH_SHORT).show();
				FocusApplication.getInstance().setDownload(false);
				finish();
				break;
			default:
				break;
			}
		}
	};
}
