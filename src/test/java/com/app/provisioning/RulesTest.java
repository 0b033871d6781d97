/*
 * Unit checks that record handler codes instead of showing them. They cover the message codec and
 * the ProvisioningProxy cipher and wrapping, parsing of replies with bad values, reply handling
 * for a failed TCP proxy attempt, server selection by priority, storage of the server lists,
 * lookup of a stored server and the provisioning-data file.
 */
package com.app.provisioning;

import static com.app.standin.StandInServer.number;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.app.standin.Device;
import com.app.zahinTel.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.pjsip.pjsua2.SettingsTunnel;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class RulesTest extends AppCase {
	final List<Integer> codes = new ArrayList<>();
	final PacketStructure ps = new PacketStructure();

	@Before
	public void handler() {
		// The statics are replaced after AppCase.reset, so codes posted from any thread are
		// recorded in the list.
		MainActivity.conProv = app;
		MainActivity.sharedpreferences = PreferenceManager.getDefaultSharedPreferences(app);
		MainActivity.handler_ = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				codes.add(m.what);
			}
		};
	}

	List<Integer> codes() {
		shadowOf(Looper.getMainLooper()).idle();
		return codes;
	}

	List<Integer> process(byte[] reply) {
		codes.clear();
		// stopProcess is cleared because an earlier reply may have set it.
		IncomingInformation.stopProcess = false;
		new IncomingInformation().processInformation(reply, reply.length, false);
		return codes();
	}

	@Test
	public void codecRoundTripAndBounds() {
		byte[] msg = new byte[16];
		// Traced: id 0xABCD gives AB CD. The length starts at 4 and becomes 4 + 4 + 4 = 12 after
		// one attribute of type 0x201 with a 4-byte value.
		ps.prepareMessage(msg, 0xABCD);
		ps.addAttribute(0x201, "1001".getBytes(), msg);
		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xCD, 0, 12, 2, 1, 0, 4, '1', '0', '0', '1' },
				Arrays.copyOf(msg, 12));
		assertEquals(0xABCD, ps.twoByteToInt(msg, 0));
		Random random = new Random(7);
		for (int n : new int[] { 8, 40, 300, 1000 }) {
			byte[] plain = new byte[n];
			random.nextBytes(plain);
			// The buffer has room for n + 3 bytes. encrypt grows the data to n + 2, and a 10-byte
			// buffer is too small for 8 bytes.
			byte[] data = Arrays.copyOf(plain, n + 3);
			assertEquals(n + 2, ProvisioningProxy.encrypt(data, n));
			assertEquals(n, ProvisioningProxy.decrypt(data, n + 2));
			assertArrayEquals(plain, Arrays.copyOf(data, n));
		}
		assertEquals(-1, ProvisioningProxy.encrypt(new byte[10], 8));
		assertEquals(-1, ProvisioningProxy.encrypt(new byte[10], 0));
		assertEquals(-1, ProvisioningProxy.decrypt(new byte[10], 0));
		Device.network(app, ConnectivityManager.TYPE_WIFI, "WIFI");
		Information info = new Information(app);
		// Two builds from the same inputs have equal length, and so do two balance requests.
		assertEquals(info.createInformation(false, "1.2.3", null, "1", "p").length,
				info.createInformation(false, "1.2.3", null, "1", "p").length);
		Information balance = new Information();
		assertEquals(balance.createBalanceInfo().length, balance.createBalanceInfo().length);
		// Each of the three parts takes one byte, so "1.2.3" gives 0x010203. Two parts throw.
		assertEquals(0x010203, info.dialerVersionToLong("1.2.3"));
		assertThrows(NumberFormatException.class, () -> info.dialerVersionToLong("1.2"));
	}

	@Test
	public void proxyPacketWrapsAndUnwraps() {
		byte[] inner = server.message(512, 12, "B".getBytes());
		byte[] outer = ProvisioningProxy.createProxyPacket(inner, "tx01", "1001");
		// After decryption the outer layout is: id 1, attribute 0x213 at offset 4 with "tx01" at
		// 8, then 0x201 at 12 with a 4-byte value. That puts 0x215 at 12 + 8 = 20 and the inner
		// message at 24.
		assertEquals(outer.length - 2, ProvisioningProxy.decrypt(outer, outer.length));
		assertEquals(1, ps.twoByteToInt(outer, 0));
		assertEquals(0x213, ps.twoByteToInt(outer, 4));
		assertEquals("tx01", new String(outer, 8, 4));
		assertEquals(0x201, ps.twoByteToInt(outer, 12));
		assertEquals(0x215, ps.twoByteToInt(outer, 20));
		assertArrayEquals(inner, Arrays.copyOfRange(outer, 24, 24 + inner.length));

		// Id 5 with the inner attribute unwraps to the inner message. Id 6 gives null and posts
		// code 14.
		byte[] success = server.message(5, 0x213, "tx01".getBytes(), 0x215, inner);
		assertArrayEquals(inner, ProvisioningProxy.getProxyPacket(success, success.length));
		byte[] refused = server.message(6, 0x213, "tx01".getBytes());
		assertNull(ProvisioningProxy.getProxyPacket(refused, refused.length));
		assertEquals(List.of(14), codes());
	}

	@Test
	public void replyParseReportsBadValuesAndStopsAtATruncatedAttribute() {
		// A bad attribute value is reported with its own code: 24 for signalling, 25 for media and
		// 23 for balance. Id 700 is an invalid reply (15), and a valid reply posts 13 and then 12.
		assertTrue(process(server.message(512, 22, number(3))).contains(24));
		assertTrue(process(server.message(512, 52, number(99))).contains(25));
		assertTrue(process(server.message(512, 4, number(0))).contains(23));
		assertEquals(List.of(15), process(server.message(700, 12, "B".getBytes())));
		assertEquals(List.of(13, 12), process(server.message(512, 12, "B".getBytes())));
		process(server.message(512, 65, number(2), 67, number(8)));
		// Arguments 10 and 11 of the last RTP settings call.
		assertEquals(List.of("00000000", 8), SettingsTunnel.last("sendRTPSettings").subList(10, 12));

		byte[] msg = new byte[64];
		ps.prepareMessage(msg, 512);
		ps.addAttribute(12, "Brand".getBytes(), msg);
		ps.addAttribute(13, "Head".getBytes(), msg);
		// Byte 16 is the low byte of the second attribute's length field at bytes 15 and 16, which
		// makes that length 80.
		msg[16] = 0x50; // the header's declared length runs past the message
		// The message length is 21, so encrypt returns 23 and the reply keeps those bytes.
		byte[] reply = Arrays.copyOf(msg, ProvisioningProxy.encrypt(msg, ps.twoByteToInt(msg, 2)));
		IncomingInformation in = new IncomingInformation();
		in.processInformation(reply, reply.length, false);
		assertEquals("Brand", in.brandName);
		assertNull(in.header);
	}

	@Test
	public void proxyAttemptEndingWithoutAReplyIsReported() throws Exception {
		// The peer reads exactly the framed request, a two-byte length plus 3 bytes, and closes
		// without replying. The proxy attempt then posts 14.
		try (ServerSocket closing = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = closing.accept()) {
					new DataInputStream(s.getInputStream()).readFully(new byte[5]);
				} catch (IOException e) {
				}
			}).start();
			MainActivity.sharedpreferences.edit().putInt(MainActivity.sigAttempt, 1).commit();
			new Send_Tcp(new byte[3], "127.0.0.1", closing.getLocalPort(), false, true, false).run();
			assertEquals(List.of(14), codes());
		}
	}

	/**
	 * Builds k servers whose addresses are 10.0.0.i and whose modes are i + 1.
	 */
	IncomingInformation servers(int... priorities) {
		IncomingInformation ob = new IncomingInformation();
		ob.k = priorities.length;
		for (int i = 0; i < ob.k; i++) {
			ob.bs_sig_priority[i] = priorities[i];
			ob.bss_ip[i] = "10.0.0." + i;
			ob.tp_mode[i] = ob.bs_sig_app_mode[i] = i + 1;
		}
		return ob;
	}

	@Test
	public void setSettingsAgainWalksThePriorities() {
		IncomingInformation ob = servers(2, 1, 3);
		ob.bs_sig_range[0] = ob.bs_sig_range[1] = 1;
		ob.bs_sig_port_start[1] = 0;
		ob.bs_sig_port_end[1] = 5070;
		ob.bs_sig_port_start[0] = 5090;
		ob.bs_sig_port_end[0] = 5080;
		List<Object> ips = new ArrayList<>(), ranges = new ArrayList<>();
		// Priorities 2, 1 and 3 give servers 1, 0 and 2 in turn, and the fourth call gives server
		// 0. Server 1's zero start becomes 5070 to 5070, and server 0's 5090 to 5080 becomes 5080
		// to 5090.
		for (int call = 0; call < 4; call++) {
			ob.setSettingsAgain(ob);
			ips.add(SettingsTunnel.last("sendModesSettings").get(8));
			ranges.add(SettingsTunnel.last("setPortsRangeOn"));
		}
		assertEquals(List.of("10.0.0.1", "10.0.0.0", "10.0.0.2", "10.0.0.0"), ips);
		assertEquals(List.of(5070, 5070), ranges.get(0));
		assertEquals(List.of(5080, 5090), ranges.get(1));
	}

	@Test
	public void storeBsIpPortListsServersByPriority() {
		IncomingInformation ob = servers(1, 2);
		ob.bs_sig_range[0] = 1;
		ob.bs_sig_port_start[0] = 4000;
		ob.bs_sig_port_end[0] = 4010;
		ob.bs_sig_port_start[1] = 5060;
		ob.bs_sig_port_end[1] = 5061;
		ob.bs_sig_port3[1] = 70000;
		ob.provProxyAlterFlag = true;
		ob.provProxyCounter = 1;
		ob.bs_sig_priority_proxy[0] = 1;
		ob.provProxyIp[0] = "10.0.1.1";
		ob.bs_sig_port_start_proxy[0] = 6000;
		ob.tp_mode_proxy[0] = 2;
		ob.sigAttemptCount = 3;
		Transport_Type.provInfo = ob;
		// The proxy server is appended after the two servers, with protocol 2 and app mode 0. The
		// range server stores "1:start:end", and the other server stores "0:start:end:".
		ob.storeBsIpPort();
		SharedPreferences prefs = MainActivity.sharedpreferences;
		assertEquals("10.0.0.0;10.0.0.1;10.0.1.1;", prefs.getString(MainActivity.InterProto, null));
		assertEquals("1:4000:4010;0:5060:5061:;0:6000:;", prefs.getString(MainActivity.portStore, null));
		assertEquals("1;2;2;", prefs.getString(MainActivity.protoStore, null));
		assertEquals("1;2;0;", prefs.getString(MainActivity.appProtoStore, null));
		assertEquals(3, prefs.getInt(MainActivity.sigAttempt, 0));

		ob = servers(1, 3);
		Transport_Type.provInfo = ob;
		ob.storeBsIpPort();
		assertEquals("10.0.0.0;0.0.0.0;10.0.0.1;", prefs.getString(MainActivity.InterProto, null));
		assertEquals("1;0;2;", prefs.getString(MainActivity.appProtoStore, null));
	}

	@Test
	public void checkSettingsFindsTheStoredServer() {
		IncomingInformation ob = servers(1, 2);
		// Server 1 is given distinct settings. A stored nameKey matching its address returns 1,
		// and an unknown address returns 2.
		for (int[] field : new int[][] { ob.bs_sig_port_start, ob.bs_sig_port_end, ob.bs_sig_port3,
				ob.bs_sig_port4, ob.bs_sig_port5, ob.enc_type, ob.bs_sig_app_mode,
				ob.signallingChildCount, ob.signallingPacketsPerChild, ob.signallingMode, ob.tp_mode })
			field[1] = 11;
		SharedPreferences.Editor prefs = MainActivity.sharedpreferences.edit();
		prefs.putString("nameKey", "10.0.0.1").commit();
		assertEquals(1, ob.checkSettings());
		prefs.putString("nameKey", "10.9.9.9").commit();
		assertEquals(2, ob.checkSettings());
	}

	@Test
	public void fileManagerKeepsTheLastProvisioningData() {
		FileManager fm = new FileManager(app);
		// Only the first 4 bytes are kept. After the file is deleted, reading returns null.
		fm.storeProvData("lastXX".getBytes(), 4);
		assertEquals("last", new String(fm.getFileDataProv()));
		assertTrue(fm.isFileDelete("lastInfo.txt"));
		assertNull(fm.getFileDataProv());
	}
}
