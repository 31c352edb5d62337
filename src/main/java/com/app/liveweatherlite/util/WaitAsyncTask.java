package com.app.liveweatherlite.util;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

/** Shows the progress bar for a while, waiting off the main thread. */
public class WaitAsyncTask extends AsyncTask<Void, Void, Void> {

	private ProgressBar progressBar;

	private long millis;

	public WaitAsyncTask(ProgressBar progressBar, long millis) {
		this.progressBar = progressBar;
		this.millis = millis;
	}

	@Override
	protected void onPreExecute() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// woken early: hide the bar now
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		progressBar.setVisibility(View.GONE);
	}
}
