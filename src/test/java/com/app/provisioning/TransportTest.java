/*
 * Checks how provisioning moves along its server list: past unanswered entries to TCP, TLS and
 * HTTP, through the DNS placeholder's port, past an untrusted TLS certificate and a cut TCP reply,
 * and which pack type it sends on mobile.
 */
package com.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.app.standin.Device;
import com.app.zahinTel.R;

import org.junit.Test;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class TransportTest extends AppCase {

	@Test
	public void noUdpAnswerFallsBackToTcpTlsAndHttp() throws Exception {
		// Indexed by type - 2, matching the type field of Device.entry: type 3 gives ports[1], the
		// TLS port.
		int[] ports = { server.tcpPort, server.tlsPort, server.httpPort };
		for (int type = 2; type <= 4; type++) {
			restart();
			int before = server.requests.get();
			start("1001", silentEntries(2, 0) + Device.entry(ports[type - 2], type));
			waitFor("Provisioned", 6000);
			assertEquals(1, server.requests.get() - before);
		}
	}

	@Test
	public void dnsPathResolvesThePlaceholderName() throws Exception {
		String placeholder = app.getString(R.string.prov_dns);
		// The placeholder has the form host:port; a UDP listener opens on that port and closes
		// when the try ends.
		try (Closeable dns = server.serveUdpOn(Integer.parseInt(placeholder.split(":")[1]))) {
			start("1001", silentEntries(2, 1));
			waitFor("Provisioned", 6000);
		}
	}

	@Test
	public void untrustedTlsEntryMovesOnToTheNext() throws Exception {
		String list = silentEntries(2, 0) + Device.entry(server.untrustedTlsPort, 3)
				+ Device.entry(server.tcpPort, 2);
		// Runs at most 12 times and stops once the untrusted TLS port has accepted a connection;
		// each run must still reach the TCP entry exactly once.
		for (int run = 0; run < 12 && server.contacts.get(server.untrustedTlsPort).get() == 0; run++) {
			restart();
			int tcp = server.contacts.get(server.tcpPort).get();
			start("1001", list);
			waitFor("Provisioned", 6000);
			assertEquals(tcp + 1, server.contacts.get(server.tcpPort).get());
		}
		assertTrue(server.contacts.get(server.untrustedTlsPort).get() > 0);
	}

	@Test
	public void cutTcpReplyMovesOnToTheNext() throws Exception {
		byte[] reply = server.message(512, 12, "Cut".getBytes());
		AtomicInteger cuts = new AtomicInteger();
		try (ServerSocket cut = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				while (true)
					try (Socket s = cut.accept()) {
						cuts.incrementAndGet();
						DataInputStream in = new DataInputStream(s.getInputStream());
						in.readFully(new byte[in.readUnsignedShort()]);
						DataOutputStream out = new DataOutputStream(s.getOutputStream());
						// Announces one byte more than is sent, so the client's read of the frame
						// hits end of stream.
						out.writeShort(reply.length + 1);
						out.write(reply);
					} catch (IOException e) {
						return;
					}
			}).start();
			String list = silentEntries(2, 0) + Device.entry(cut.getLocalPort(), 2)
					+ Device.entry(server.tcpPort, 2);
			for (int run = 0; run < 12 && cuts.get() == 0; run++) {
				restart();
				start("1001", list);
				assertTrue(waitFor("Provisioned", 6000).startsWith("Stand-in Telecom"));
			}
		}
		assertTrue(cuts.get() > 0);
	}

	@Test
	public void mobileNetworkProbesThePackType() throws Exception {
		mobile = true;
		long begin = System.currentTimeMillis();
		start("1001", Device.entries(server));
		waitFor("Provisioned", 9000);
		assertTrue(System.currentTimeMillis() - begin < 5000);
		assertEquals("3", server.lastPackType);
	}
}
