package com.app.provisioning;

import android.util.Log;

import com.app.zahinTel.MainActivity;
import com.app.zahinTel.R;

import java.net.InetAddress;

/**
 * Resolves the provisioning server's host name through DNS and sends the request there over UDP.
 * The name and port are the string resource prov_dns ("name:port").
 */
public class Resolver implements Runnable {

	byte[] info;

	public Resolver(byte[] info) {
		this.info = info;
	}

	@Override
	public void run() {
		try {
			String server = MainActivity.conProv.getString(R.string.prov_dns);
			int colon = server.lastIndexOf(':');
			String ip = InetAddress.getByName(server.substring(0, colon)).getHostAddress();
			int port = Integer.parseInt(server.substring(colon + 1));
			Log.d("ng", "Resolved " + server + " to " + ip);
			new Thread(new Send_Udp(info, ip, port, false, false, true)).start();
		} catch (Exception e) {
			Log.e("ng", "Resolver:" + Log.getStackTraceString(e));
		}
	}
}
