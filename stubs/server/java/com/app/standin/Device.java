package com.app.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.zahinTel.R;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Stand-in for the device that hosts the app under Robolectric: it grants the manifest's
 * permissions, puts the device on a network, and writes what a user or an earlier run would have
 * left: the settings and the server-list file appfile.txt (left as it is when null).
 */
public class Device {

	public static void prepare(Application app, String opcode, String username, String password,
			String serverList) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
		network(app, ConnectivityManager.TYPE_WIFI, "WIFI");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_opcode", opcode)
				.putString("pref_key_username", username).putString("pref_key_password", password)
				.commit();
		if (serverList != null)
			try (FileOutputStream out = app.openFileOutput("appfile.txt", Context.MODE_PRIVATE)) {
				out.write(serverList.getBytes());
			}
	}

	public static void network(Application app, int type, String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}

	/** One server-list record as appfile.txt holds it: address, port, type 1 to 4, set 1. */
	public static String entry(int port, int type) {
		return "127.0.0.1:" + port + ":" + type + ":1;";
	}

	/** The stand-in server's own entries. */
	public static String entries(StandInServer server) {
		StringBuilder list = new StringBuilder();
		int[] ports = server.ports();
		for (int i = 0; i < ports.length; i++)
			list.append(entry(ports[i], i + 1));
		return list.toString();
	}

	/** Brand, status and balance as the screen shows them, and the last toast if there was one. */
	public static String screen(Activity a) {
		String toast = ShadowToast.getTextOfLatestToast();
		return text(a, R.id.brand) + " | " + text(a, R.id.status) + " | " + text(a, R.id.balance)
				+ (toast == null ? "" : " | toast: " + toast);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString().replace('\n', ' ');
	}
}
