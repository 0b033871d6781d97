/*
 * Sends a request by HTTP POST and passes the reply to IncomingInformation: once for provisioning,
 * or in up to three timed slots for balance polling. post() performs one exchange, and run()
 * decides how often to call it and what to do with the result. Both paths read and write static
 * flags in Transport_Type and IncomingInformation, such as provInfo, showInit,
 * balanceThreadRunning, balanceSlotRestart, stopBalanceRequest, ignoreMoreReq and networkOff. A
 * failed provisioning exchange hands the same request to a new Transport_Type and makes no further
 * attempt here.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.zahinTel.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Send_Tcp's exchange over HTTP: the request is POSTed to http://ip:port/ and the whole body is
 * the reply. Balance mode polls in the same 2, 3 and 5 s slots; a failed provisioning exchange
 * falls back as Send_Tcp does.
 */
public class Send_Http implements Runnable {
	byte[] info;
	String ip;
	int port;
	boolean isBalance, isBsRequest, isDnReq;
	IncomingInformation incInfo = new IncomingInformation();

	public Send_Http(byte[] info, String ip, int port,
			boolean isBalance, boolean isbsRequest,
			boolean isDnReq) {
		this.info = info;
		this.ip = ip;
		this.port = port;
		this.isBalance = isBalance;
		this.isBsRequest = isbsRequest;
		this.isDnReq = isDnReq;
	}

	/**
	 * Does one exchange with 5 s connect and read timeouts. It writes all of info, then reads the
	 * body in 4 KB chunks until the stream ends. The finally block disconnects whether the
	 * exchange returns or throws.
	 */
	byte[] post() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http", ip, port, "/").openConnection();
		try {
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/octet-stream");
			try (OutputStream out = con.getOutputStream()) {
				out.write(info);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					body.write(buf, 0, n);
			}
			return body.toByteArray();
		} finally {
			con.disconnect();
		}
	}

	@Override
	public void run() {
		// showInit is raised only for a provisioning request sent while no reply has been stored
		// yet.
		if (!isBalance && Transport_Type.provInfo == null)
			Transport_Type.showInit = true;
		long diffTime = 0;
		for (int i = 0; i < 3; i++) {
			try {
				if (isBalance) {
					Transport_Type.balanceThreadRunning = 1;
					// The slots are 2, 3 and 5 s, less the time the previous exchange took. For
					// example, in slot 1 after a 400 ms exchange it sleeps 2600 ms. Math.abs keeps
					// the argument non-negative: a 3500 ms exchange before the 3 s slot gives a
					// 500 ms sleep.
					long sleepTime = i == 0 ? 2 : i == 1 ? 3 : 5;
					Thread.sleep(Math.abs(sleepTime * 1000 - diffTime));
					// The stop flag is checked after the sleep, so a stop set during the wait
					// prevents the send.
					if (IncomingInformation.stopBalanceRequest)
						break;
					long start = System.currentTimeMillis();
					byte[] reply = post();
					incInfo.processBalanceInformation(reply, reply.length);
					diffTime = System.currentTimeMillis() - start;
					// When another balance request arrived during this loop, the schedule
					// restarts. Because i becomes 0 and the loop then increments it, the next slot
					// is the 3 s one.
					if (Transport_Type.balanceSlotRestart == 1) {
						Transport_Type.balanceSlotRestart = 0;
						i = 0;
						diffTime = 0;
					}
				} else {
					byte[] reply = post();
					Log.d("ng", "Http reply length " + reply.length);
					Transport_Type.showInit = false;
					// Once ignoreMoreReq is set, the reply is dropped but the loop still ends.
					// provInfo is published before processInformation fills it.
					if (!IncomingInformation.ignoreMoreReq) {
						Transport_Type.provInfo = incInfo;
						incInfo.processInformation(reply, reply.length, isBsRequest);
					}
					break;
				}
			} catch (Exception e) {
				Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
				// A permission failure marks the network off and posts code 0, so the activity
				// shows networkReasonSet. No retry follows.
				if (e.getMessage() != null && (e.getMessage().contains("Permission denied")
						|| e.getMessage().contains("EACCES"))) {
					Transport_Type.networkOff = true;
					Transport_Type.networkReasonSet = "Permission Denied. Please check your permission settings";
					Message.obtain(MainActivity.handler_, 0).sendToTarget();
					break;
				}
				// A balance failure, including an interrupted sleep, moves on to the next slot.
				if (isBalance || Transport_Type.networkOff)
					continue;
				if (isDnReq)
					new Transport_Type().sendDnsRequest(info);
				else if (Transport_Type.updateDetails)
					new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
				else
					new Transport_Type().sendProvisioningRequest(info);
				break;
			}
		}
		// Both flags are cleared however the loop ended. Later balance requests then see no
		// running loop.
		if (isBalance) {
			Transport_Type.balanceThreadRunning = 0;
			Transport_Type.balanceSlotRestart = 0;
		}
	}
}
