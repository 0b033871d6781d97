package com.app.provisioning;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether an address is reachable on the mobile pack: test1 for the facebook address,
 * test2 for the other. It gives up in time for its caller, which waits for it at most 5 s.
 */
public class DetectMobile implements Runnable {

	public static volatile boolean test1, test2;
	String url;

	public DetectMobile(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		boolean facebook = url.contains("facebook");
		boolean reached = false;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(2000);
			con.setReadTimeout(2000);
			reached = con.getResponseCode() > 0;
			con.disconnect();
		} catch (Exception e) {
			Log.d("ng", "Not reachable: " + url + " " + e);
		}
		if (facebook)
			test1 = reached;
		else
			test2 = reached;
	}
}
