/*
 * Tests the proxy path. A first start stores the server lists; a second start with only silent
 * entries then reaches provisioning through the wrapped request. It checks that TCP is used only
 * for signalling protocol 2 and that a failed attempt does not block a later request. A refused
 * proxy, or stored sigAttempt 0, ends in the failed text.
 */
package com.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.standin.Device;
import com.app.standin.StandInServer;
import com.app.zahinTel.MainActivity;

import org.junit.Test;

import java.net.DatagramSocket;

public class ProxyTest extends AppCase {

	StandInServer.Account account() {
		return server.accounts.get("1001");
	}

	/** The first start stores the server lists. */
	void firstStart() throws Exception {
		restart();
		start("1001", Device.entries(server));
		waitFor("Provisioned", 5000);
		restart();
	}

	/** The second start gets no direct answer: the proxy path starts with the timer's 13. */
	void secondStart(String expected) throws Exception {
		long begin = System.currentTimeMillis();
		start("1001", silentEntries(6, 3));
		// Up to 17 s is allowed, since the proxy path starts only after the timer.
		waitFor(expected, 17000);
		assertTrue(System.currentTimeMillis() - begin >= 11100);
	}

	int tcpContacts() {
		return server.contacts.get(server.tcpPort).get();
	}

	@Test
	public void wrappedRequestProvisionsOverUdpAndTcp() throws Exception {
		try {
			for (int protocol = 1; protocol <= 2; protocol++) {
				account().signallingProtocol = protocol;
				firstStart();
				int tcp = tcpContacts();
				secondStart("Stand-in Telecom | Provisioned");
				// Protocol 1 adds no TCP contact and protocol 2 adds exactly one.
				assertEquals(protocol - 1, tcpContacts() - tcp);
			}
		} finally {
			account().signallingProtocol = 1;
		}
	}

	@Test
	public void failedAttemptsFreeTheAddressForTheNextRequest() throws Exception {
		firstStart();
		// With one attempt allowed, a wrapped request to a silent port fails, and the next one
		// still reaches the server.
		MainActivity.sharedpreferences.edit().putInt(MainActivity.sigAttempt, 1).commit();
		silentEntries(1, 0);
		int silentPort = ((DatagramSocket) silent.get(0)).getLocalPort();
		byte[] wrapped = new Information(app).createInformation(true, "1.0.0", null, "1", "p");
		new Send_Udp(wrapped, "127.0.0.1", silentPort, false, true, false).run();
		int requests = server.requests.get();
		new Send_Udp(wrapped, "127.0.0.1", server.udpPort, false, true, false).run();
		assertTrue(server.requests.get() > requests);
	}

	@Test
	public void refusedOrUnattemptedProxyTriesTheNextServerThenFails() throws Exception {
		try {
			firstStart();
			// A refused proxy makes the client try the next stored server, which is the TCP entry,
			// and then show the failed text. Checking again 2.5 s later shows the text stays.
			account().proxyAllowed = false;
			int tcp = tcpContacts();
			secondStart("The proxy attempt failed");
			assertEquals(1, tcpContacts() - tcp);
			Thread.sleep(2500);
			assertTrue(screen().contains("The proxy attempt failed"));
		} finally {
			account().proxyAllowed = true;
		}
		firstStart();
		// With sigAttempt 0, no wrapped request reaches the server before the failed text appears.
		MainActivity.sharedpreferences.edit().putInt(MainActivity.sigAttempt, 0).commit();
		int requests = server.requests.get();
		secondStart("The proxy attempt failed");
		assertEquals(requests, server.requests.get());
	}
}
