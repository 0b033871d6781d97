/*
 * Base for the app-level tests. reset() clears the static flags, counters and tables of the
 * provisioning classes, as a new process would find them. start() prepares the device settings and
 * creates MainActivity, whose onCreate sends the first request. screen() and waitFor() read the UI
 * after the main looper has run its posted messages. silentEntries() opens loopback sockets that
 * never answer. stopChain() runs after each test and before each restart. It waits until no other
 * thread is inside the app's packages, then closes those sockets.
 */
package com.app.provisioning;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.app.standin.Device;
import com.app.standin.StandInServer;
import com.app.zahinTel.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host does, against the stand-in server, with the statics reset as for a
 * new process; at the end it stops the provisioning chain and waits for its threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	static StandInServer server;
	Application app;
	MainActivity activity;
	final List<Closeable> silent = new ArrayList<>();
	/**
	 * Subclasses set this to make start() register a mobile network.
	 */
	boolean mobile;

	@Before
	public void reset() throws Exception {
		if (server == null)
			server = new StandInServer();
		app = RuntimeEnvironment.getApplication();
		// Statics outlive a test within the JVM, so each value is returned to its starting state.
		// IncomingInformation.priorityCounter restarts at 1, not 0.
		Transport_Type.provInfo = null;
		Transport_Type.onceList = Transport_Type.elseModeOn = Transport_Type.networkOff = false;
		Transport_Type.updateDetails = Transport_Type.updateDetailsUdp = false;
		Transport_Type.counterUdpProv = Transport_Type.counterUdpProvElse = 0;
		Transport_Type.balanceThreadRunning = Transport_Type.balanceSlotRestart = 0;
		Transport_Type.hash1.clear();
		Transport_Type.hash2.clear();
		IncomingInformation.stopProcess = IncomingInformation.ignoreMoreReq = false;
		IncomingInformation.stopBalanceRequest = false;
		IncomingInformation.priorityCounter = 1;
		Send_Udp.hash.clear();
		Send_Tcp.hash.clear();
		Timer.timeOut = false;
	}

	/** A new start; a null list keeps the appfile.txt that is there. */
	MainActivity start(String opcode, String username, String password, String serverList)
			throws Exception {
		Device.prepare(app, opcode, username, password, serverList);
		if (mobile)
			Device.network(app, ConnectivityManager.TYPE_MOBILE, "MOBILE");
		// setup() runs onCreate, which launches the request thread.
		return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	MainActivity start(String opcode, String serverList) throws Exception {
		// The default credentials are the pair that the server's balances table keys as
		// "alice:secret".
		return start(opcode, "alice", "secret", serverList);
	}

	/** The next start, as a new process of the same app would make it. */
	void restart() throws Exception {
		stopChain();
		reset();
	}

	String screen() {
		// Running the main looper first lets posted handler codes reach the views before the text
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return Device.screen(activity);
	}

	String waitFor(String part, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// screen() is read again on return, so the returned text includes anything shown since
			// the check.
			if (screen().contains(part))
				return screen();
			Thread.sleep(50);
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("screen never showed '" + part + "': " + screen());
		return null;
	}

	/** Entries that never answer: a UDP entry holds its attempt 3 s, a TCP entry 5 s. */
	String silentEntries(int udp, int tcp) throws Exception {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < udp; i++) {
			// Port 0 picks a free loopback port. The socket is bound but never read, so datagrams
			// get no reply.
			DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			silent.add(s);
			list.append(Device.entry(s.getLocalPort(), 1));
		}
		for (int i = 0; i < tcp; i++) {
			// The socket never accepts. Connections wait in its backlog of 10, and requests sent
			// over them get no reply.
			ServerSocket s = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
			silent.add(s);
			list.append(Device.entry(s.getLocalPort(), 2));
		}
		return list.toString();
	}

	@After
	public void stopChain() throws Exception {
		// A non-null provInfo keeps a late code 13 from starting the proxy path while the test
		// ends.
		if (Transport_Type.provInfo == null)
			Transport_Type.provInfo = new IncomingInformation();
		// This makes balance loops leave at their next slot check.
		IncomingInformation.stopBalanceRequest = true;
		// Polls for up to 20 s, every 100 ms, until no other thread has a frame from the app's
		// packages. Threads inside Timer are interrupted rather than waited for.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				for (StackTraceElement f : t.getStackTrace())
					if (t != Thread.currentThread() && (f.getClassName().startsWith("com.app.provisioning.")
							|| f.getClassName().startsWith("com.app.zahinTel."))) {
						busy = true;
						if (f.getClassName().equals(Timer.class.getName()))
							t.interrupt();
						// Only the first matching frame of each thread matters.
						break;
					}
			if (!busy)
				break;
			Thread.sleep(100);
		}
		// The silent sockets are closed only after the threads that used them have finished.
		for (Closeable c : silent)
			c.close();
		silent.clear();
	}
}
