/*
 * Starts the app. onCreate stores this activity, the default preferences and a main-looper handler
 * in statics that the provisioning classes read. A background thread then starts a Timer and sends
 * the configuration request through Transport_Type. Codes posted to the handler go to show(),
 * which sets text or shows a toast. Code 12 also starts the balance request. Code 13 with nothing
 * provisioned starts the proxy path: the wrapped request goes to each stored server in turn,
 * moving on when code 14 arrives or when an entry has no port.
 */
package com.app.zahinTel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Information;
import com.app.provisioning.Send_Tcp;
import com.app.provisioning.Send_Udp;
import com.app.provisioning.Timer;
import com.app.provisioning.Transport_Type;

/**
 * The app's start. It sends the configuration request in the background and puts the meaning of
 * each message code that the provisioning classes post to handler_ on the screen.
 */
public class MainActivity extends Activity {

	/**
	 * Preference keys shared with the provisioning code. InterProto, portStore and protoStore hold
	 * ';'-separated lists with one entry per server, and sigAttempt holds an int.
	 */
	public static final String sigAttempt = "sigAttempt";
	public static final String portStore = "portStore";
	public static final String InterProto = "InterProto";
	public static final String protoStore = "protoStore";
	public static final String appProtoStore = "appProtoStore";
	public static final String storeBalance = "storeBalance";

	public static Handler handler_;
	public static Context conProv;
	public static SharedPreferences sharedpreferences;

	TextView brand, status, balance;
	/**
	 * Parallel arrays from the stored lists, read at proxyIndex.
	 */
	String[] proxyIps, proxyPorts, proxyProtos;
	/** The stored server the wrapped request went to last; -1 until the proxy path starts. */
	int proxyIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// conProv and the preferences are set before the request thread starts, because
		// provisioning code such as Resolver reads resources through conProv.
		conProv = this;
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_main);
		brand = findViewById(R.id.brand);
		status = findViewById(R.id.status);
		balance = findViewById(R.id.balance);
		findViewById(R.id.settings).setOnClickListener(
				v -> startActivity(new Intent(this, SettingsActivity.class)));
		// The handler runs on the main looper, so show() changes views on the UI thread even
		// though codes are posted from worker threads.
		handler_ = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				show(msg.what);
			}
		};
		// Network work stays off the main thread. The Timer runs alongside the first request.
		new Thread(() -> {
			new Thread(new Timer()).start();
			new Transport_Type().sendInformation(request(false));
		}).start();
	}

	/** Each request is built by a new Information. */
	byte[] request(boolean isTransaction) {
		try {
			// The version name, version code and package name of this app go into every request. A
			// missing entry for its own package becomes an unchecked exception.
			PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
			return new Information(this).createInformation(isTransaction, p.versionName, null,
					String.valueOf(p.versionCode), getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	void show(int what) {
		// provInfo is read once per message and is null until a provisioning reply has been taken.
		IncomingInformation info = Transport_Type.provInfo;
		switch (what) {
		case 0:
			status.setText(Transport_Type.networkReasonSet);
			break;
		case 11:
			// An absent stored balance shows as an empty string in the formatted text.
			balance.setText(getString(R.string.balance, sharedpreferences.getString(storeBalance, "")));
			break;
		case 12:
			StringBuilder text = new StringBuilder(getString(R.string.provisioned));
			if (info != null) {
				brand.setText(info.brandName);
				for (String s : new String[] { info.header, info.footer })
					if (s != null)
						text.append('\n').append(s);
			}
			status.setText(text);
			new Information().sendBalanceRequest();
			break;
		case 13:
			// The "not yet" text appears only before the proxy path has begun. startProxy returns
			// at once when it already began, so a repeated 13 does not restart the walk.
			if (info == null) {
				if (proxyIndex < 0)
					status.setText(R.string.not_yet);
				startProxy();
			} else if (info.brandName != null)
				brand.setText(info.brandName);
			break;
		case 14:
			// A 14 arriving before the proxy path started is ignored.
			if (proxyIndex >= 0)
				nextProxy();
			break;
		case 15: status.setText(R.string.invalid_reply); break;
		case 19: status.setText(R.string.username_too_long); break;
		case 21: status.setText(R.string.invalid_opcode); break;
		case 22: status.setText(R.string.invalid_request); break;
		case 23: Toast.makeText(this, R.string.invalid_balance, Toast.LENGTH_LONG).show(); break;
		case 24: status.setText(R.string.invalid_signalling); break;
		case 25: Toast.makeText(this, R.string.invalid_media, Toast.LENGTH_LONG).show(); break;
		case 32: status.setText(R.string.client_opcode); break;
		case 35: status.setText(R.string.checksum_failed); break;
		default:
			break;
		}
	}

	/** Once per start: the wrapped request goes to the servers stored by the last provisioning. */
	void startProxy() {
		// When nothing is stored ("NULL"), proxyIndex stays -1, so a later 13 tries again.
		String ips = sharedpreferences.getString(InterProto, "NULL");
		if (proxyIndex >= 0 || ips.equals("NULL"))
			return;
		// split drops trailing empty strings, so "a;b;" gives two entries.
		proxyIps = ips.split(";");
		proxyPorts = sharedpreferences.getString(portStore, "").split(";");
		proxyProtos = sharedpreferences.getString(protoStore, "").split(";");
		proxyIndex = 0;
		sendProxy();
	}

	void nextProxy() {
		if (++proxyIndex < proxyIps.length)
			sendProxy();
		else
			status.setText(R.string.proxy_failed);
	}

	/** Address from InterProto, the first port of the portStore entry, UDP or TCP by protoStore. */
	void sendProxy() {
		// For example, "0:6000:" gives ports[1] = "6000", while "0::" splits to one element and
		// that server is skipped.
		String[] ports = proxyPorts[proxyIndex].split(":");
		if (ports.length < 2) {
			nextProxy();
			return;
		}
		String ip = proxyIps[proxyIndex];
		int port = Integer.parseInt(ports[1]);
		// "2" selects TCP; any other value selects UDP.
		boolean tcp = "2".equals(proxyProtos[proxyIndex]);
		// The wrapped request is built on the worker thread, and the sender runs directly on it
		// with isBsRequest true.
		new Thread(() -> {
			byte[] wrapped = request(true);
			if (tcp)
				new Send_Tcp(wrapped, ip, port, false, true, false).run();
			else
				new Send_Udp(wrapped, ip, port, false, true, false).run();
		}).start();
	}
}
