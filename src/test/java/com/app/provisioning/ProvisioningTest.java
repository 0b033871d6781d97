package com.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.app.standin.Device;
import com.app.zahinTel.MainActivity;

import org.junit.Test;
import org.pjsip.pjsua2.SettingsTunnel;

import java.util.List;

public class ProvisioningTest extends AppCase {

	@Test
	public void configReplyProvisionsStoresTheListsAndServesTheNextStart() throws Exception {
		// A single UDP entry reaches the server. The reply describes two servers, which are stored
		// as ';' lists, and the server file is then rewritten with the server's full entry list.
		start("1001", Device.entry(server.udpPort, 1));
		assertTrue(waitFor("Provisioned", 5000).startsWith("Stand-in Telecom | Provisioned Welcome"));
		assertEquals(List.of(server.udpPort, server.udpPort), SettingsTunnel.last("setPortsRangeOn"));
		assertEquals(List.of(1), SettingsTunnel.last("makeBsEnable"));
		assertNull(server.lastPackType);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("123", prefs.getString("pref_key_ivr", null));
		assertEquals("127.0.0.1;127.0.0.1;", prefs.getString(MainActivity.InterProto, null));
		assertEquals("1:" + server.udpPort + ":" + server.udpPort + ";0:" + server.tcpPort + ":;",
				prefs.getString(MainActivity.portStore, null));
		assertEquals("1;2;", prefs.getString(MainActivity.protoStore, null));
		assertEquals("1;1;", prefs.getString(MainActivity.appProtoStore, null));
		assertEquals(Device.entries(server), new FileManager(app).getFileData());

		restart();
		start("1001", null);
		waitFor("Provisioned", 5000);
		assertEquals(3, Transport_Type.countIndexElse);

		restart();
		// An entry typed directly as "ip:port:1:0;".
		start("1001", "127.0.0.1:" + server.udpPort + ":1:0;");
		waitFor("Provisioned", 5000);
	}

	@Test
	public void otherRepliesShowWhatTheCodeReports() throws Exception {
		// Both an empty and an unknown operator code give the invalid-code text.
		String[][] cases = { { "", "Invalid operator code" }, { "999", "Invalid operator code" },
				{ "1002", "Provisioned" }, { "1004", "checksum failed" },
				{ "1005", "not valid for this client" }, { "1006", "Invalid request" } };
		for (String[] c : cases) {
			restart();
			start(c[0], Device.entries(server));
			waitFor(c[1], 5000);
		}
		assertEquals(List.of(0), SettingsTunnel.last("makeBsEnable"));
		for (String[] c : new String[][] { { "1007", "Invalid balance server settings" },
				{ "1008", "Invalid media settings" } }) {
			restart();
			start(c[0], Device.entries(server));
			// These codes still provision, but their reason appears as a toast after the rest of
			// the screen.
			assertTrue(waitFor("Provisioned", 5000).endsWith("toast: " + c[1]));
		}
		restart();
		start("1003", Device.entries(server));
		// Code 1003 shows the brand with the Connecting state and no provisioned text.
		waitFor("Stand-in Telecom | Connecting", 5000);
	}

	@Test
	public void noAnswerSaysSoAfterTheTimer() throws Exception {
		long begin = System.currentTimeMillis();
		// Six UDP and three TCP entries never answer. Nothing is reported after 10 s, but the
		// message appears before 13 s and no earlier than 11.1 s after the start.
		start("1001", silentEntries(6, 3));
		Thread.sleep(10000);
		assertFalse(screen().contains("not succeeded"));
		waitFor("Provisioning has not succeeded yet", 3000);
		assertTrue(System.currentTimeMillis() - begin >= 11100);
	}
}
