/*
 * Checks the balance flow. After provisioning, the balance appears for each of four balance
 * protocols, but not within the first second. A wrong password shows no balance, and an overlong
 * username is reported. Finally, sendBalanceRequest during a running loop only flags a slot
 * restart, and a stopped loop sends nothing.
 */
package com.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.standin.Device;
import com.app.standin.StandInServer;

import org.junit.Test;

public class BalanceTest extends AppCase {

	@Test
	public void balanceIsShownOverEachProtocol() throws Exception {
		// The account belongs to the shared server, so the finally block restores its protocol and
		// balance.
		StandInServer.Account account = server.accounts.get("1001");
		try {
			for (int protocol = 1; protocol <= 4; protocol++) {
				restart();
				account.balanceProtocol = protocol;
				server.balances.put("alice:secret", protocol + "0.00");
				start("1001", Device.entries(server));
				waitFor("Provisioned", 5000);
				// One second after provisioning, the first 2 s balance slot has not elapsed yet.
				Thread.sleep(1000);
				assertFalse(screen().contains("Balance"));
				waitFor("Balance: " + protocol + "0.00", 5000);
			}
		} finally {
			account.balanceProtocol = 1;
			server.balances.put("alice:secret", "12.50");
		}
	}

	@Test
	public void wrongPasswordShowsNoBalanceAndTooLongAUsernameIsReported() throws Exception {
		start("1001", "alice", "wrong", Device.entries(server));
		waitFor("Provisioned", 5000);
		Thread.sleep(3000);
		assertTrue(screen().endsWith("| "));
		restart();
		// 1100 characters.
		start("1001", "x".repeat(1100), "secret", Device.entries(server));
		waitFor("The username is too long", 5000);
	}

	@Test
	public void aRunningRequestIsOnlyFlaggedAndAStoppedOneSendsNothing() throws Exception {
		Device.prepare(app, "1001", "alice", "secret", "");
		new Information(app);
		byte[] request = new Information().createBalanceInfo();
		int before = server.requests.get();
		Transport_Type.balanceThreadRunning = 1;
		// With a loop marked running, the call only raises balanceSlotRestart.
		Transport_Type.sendBalanceRequest(1, request, "127.0.0.1", server.udpPort);
		assertEquals(1, Transport_Type.balanceSlotRestart);

		Transport_Type.balanceThreadRunning = Transport_Type.balanceSlotRestart = 0;
		IncomingInformation.stopBalanceRequest = true;
		// With stopBalanceRequest set, the run clears the running flag and the server's request
		// count is unchanged.
		new Send_Udp(request, "127.0.0.1", server.udpPort, true, false, false).run();
		assertEquals(0, Transport_Type.balanceThreadRunning);
		assertEquals(before, server.requests.get());
	}
}
