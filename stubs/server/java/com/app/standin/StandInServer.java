package com.app.standin;

import com.app.provisioning.PacketStructure;
import com.app.provisioning.ProvisioningProxy;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the provider's provisioning, balance and proxy servers, which can't be had. It
 * runs on loopback only, on ports it picks itself, over UDP, TCP and TLS (a two-byte big-endian
 * length before each message) and HTTP (POST in, body out). Every request is decoded with the
 * app's own codec (ProvisioningProxy's encryption, PacketStructure) and answered from what it
 * carries: an account table keyed by operator code, a PIN/password table for the balance, and
 * the proxy, which answers the wrapped request as a direct one would be answered. Its replies
 * name its own loopback ports.
 */
public class StandInServer implements Closeable {

	/** What the server answers for one operator code. */
	public static class Account {
		/** 512 configuration, 513 switch details, 515 brand expired. */
		public int reply = 512;
		public String clientId = "1454";
		/** The dialer version code the account expects; another one gets 517. */
		public String versionCode = "1";
		/** Request attributes the account needs; a request without one gets 1024/1283. */
		public int[] needs = { 0x210 };
		public String brand = "Stand-in Telecom";
		public boolean proxyAllowed = true;
		/** Transport of the balance server and of the stored signalling server, 1 to 4. */
		public int balanceProtocol = 1, signallingProtocol = 1;
		/** Balance server port (attribute 4), -1 for the listener of balanceProtocol; call mode (52). */
		public int balancePort = -1, callMode = 12;

		Account reply(int id) {
			reply = id;
			return this;
		}
	}

	public static final String DIR = "target/standin", PASSWORD = "standin";
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	public final Map<String, Account> accounts = new ConcurrentHashMap<>();
	/** Balance by "pin:password". */
	public final Map<String, String> balances = new ConcurrentHashMap<>();
	/** The pack-type attribute (0x217) of the last configuration request, or null. */
	public volatile String lastPackType;
	public final int udpPort, tcpPort, tlsPort, httpPort, untrustedTlsPort;
	/** Requests decoded, and connections accepted by each TCP or TLS listener port. */
	public final AtomicInteger requests = new AtomicInteger();
	public final Map<Integer, AtomicInteger> contacts = new ConcurrentHashMap<>();

	final PacketStructure pack = new PacketStructure();
	final List<Closeable> open = new ArrayList<>();
	final DatagramSocket udp;
	final HttpServer http;

	public StandInServer() throws Exception {
		accounts.put("1001", new Account());
		accounts.put("1002", new Account().reply(513));
		accounts.put("1003", new Account().reply(515));
		Account mismatch = new Account();
		mismatch.versionCode = "99";
		accounts.put("1004", mismatch);
		Account otherClient = new Account();
		otherClient.clientId = "2001";
		accounts.put("1005", otherClient);
		Account getProv = new Account();
		getProv.needs = new int[] { 0x210, 0x212 };
		accounts.put("1006", getProv);
		Account badBalance = new Account();
		badBalance.balancePort = 0;
		accounts.put("1007", badBalance);
		Account badMedia = new Account();
		badMedia.callMode = 99;
		accounts.put("1008", badMedia);
		balances.put("alice:secret", "12.50");

		udp = new DatagramSocket(0, LOOPBACK);
		udpPort = udp.getLocalPort();
		serveUdp(udp);
		tcpPort = serveFramed(new ServerSocket(0, 50, LOOPBACK));
		keys();
		tlsPort = serveFramed(tlsContext("server.p12").getServerSocketFactory().createServerSocket(0, 50, LOOPBACK));
		untrustedTlsPort = serveFramed(tlsContext("untrusted.p12").getServerSocketFactory().createServerSocket(0, 50, LOOPBACK));
		http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
		http.createContext("/", ex -> {
			byte[] reply = answer(ex.getRequestBody().readAllBytes());
			ex.sendResponseHeaders(reply == null ? 400 : 200, reply == null ? -1 : reply.length);
			if (reply != null)
				ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
		httpPort = http.getAddress().getPort();
	}

	/** A UDP listener on the given port, as the server behind the DNS name would be. */
	public Closeable serveUdpOn(int port) throws Exception {
		DatagramSocket socket = new DatagramSocket(port, LOOPBACK);
		serveUdp(socket);
		return socket;
	}

	/** The server list (attribute 100): address, port, type 1 to 4, set 1, 8 bytes each. */
	public byte[] serverList() {
		int[] ports = ports();
		byte[] list = new byte[8 * ports.length];
		for (int i = 0; i < ports.length; i++) {
			System.arraycopy(LOOPBACK.getAddress(), 0, list, 8 * i, 4);
			list[8 * i + 4] = (byte) (ports[i] >> 8);
			list[8 * i + 5] = (byte) ports[i];
			list[8 * i + 6] = (byte) (i + 1);
			list[8 * i + 7] = 1;
		}
		return list;
	}

	/** The listener ports by transport type: UDP, TCP, TLS, HTTP (1 to 4). */
	public int[] ports() {
		return new int[] { udpPort, tcpPort, tlsPort, httpPort };
	}

	int portOf(int protocol) {
		return ports()[protocol - 1];
	}

	/** Decodes one encrypted request and returns the encrypted reply, or null for none. */
	public byte[] answer(byte[] request) {
		byte[] data = Arrays.copyOf(request, request.length);
		if (ProvisioningProxy.decrypt(data, data.length) <= 4)
			return null;
		requests.incrementAndGet();
		Map<Integer, byte[]> attrs = new HashMap<>();
		int length = Math.min(pack.twoByteToInt(data, 2), data.length);
		for (int i = 4; i + 4 <= length;) {
			int type = pack.twoByteToInt(data, i), len = pack.twoByteToInt(data, i + 2);
			attrs.put(type, Arrays.copyOfRange(data, i + 4, Math.min(i + 4 + len, length)));
			i += 4 + len;
		}
		switch (pack.twoByteToInt(data, 0)) {
		case 0x100:
			return configuration(attrs);
		case 0x200:
			String balance = balances.get(text(attrs, 0x222) + ":" + text(attrs, 0x202));
			return balance != null ? message(3, 5, balance.getBytes())
					: message(3, 6, number(1));
		case 1:
			Account account = accounts.get(text(attrs, 0x201));
			byte[] inner = attrs.containsKey(0x215) ? answer(attrs.get(0x215)) : null;
			if (account == null || !account.proxyAllowed || inner == null)
				return message(6, 0x213, attrs.getOrDefault(0x213, new byte[0]));
			return message(5, 0x213, attrs.getOrDefault(0x213, new byte[0]), 0x215, inner);
		default:
			return null;
		}
	}

	byte[] configuration(Map<Integer, byte[]> attrs) {
		Account a = accounts.get(text(attrs, 0x201));
		if (a == null)
			return message(1024, 1280, number(1));
		if (!a.clientId.equals(text(attrs, 0x216)))
			return message(1024, 1281, number(1));
		for (int need : a.needs)
			if (!attrs.containsKey(need))
				return message(1024, 1283, number(1));
		if (!a.versionCode.equals(text(attrs, 0x210)))
			return message(517, 1, number(1));
		lastPackType = text(attrs, 0x217);
		if (a.reply == 513)
			return message(513, 1, "127.0.0.1".getBytes(), 2, number(5060), 12, a.brand.getBytes());
		if (a.reply == 515)
			return message(515, 12, a.brand.getBytes());
		int sig = a.signallingProtocol;
		return message(512, 12, a.brand.getBytes(), 13, "Welcome".getBytes(),
				14, "Calls through the stand-in".getBytes(), 7, "123".getBytes(),
				3, "127.0.0.1".getBytes(), 4, number(a.balancePort < 0 ? portOf(a.balanceProtocol) : a.balancePort),
				5, number(a.balanceProtocol),
				22, number(sig), 23, number(1), 25, "127.0.0.1".getBytes(), 26, number(1),
				27, number(portOf(sig)), 28, number(portOf(sig)), 21, number(1),
				52, number(a.callMode), 15, number(1), 37, number(5),
				200, number(3 - sig), 201, number(1), 202, "127.0.0.1".getBytes(), 203, number(0),
				204, number(portOf(3 - sig)), 209, number(1), 210, number(2),
				100, serverList());
	}

	static String text(Map<Integer, byte[]> attrs, int type) {
		return attrs.containsKey(type) ? new String(attrs.get(type)) : null;
	}

	public static byte[] number(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/** A message of the given id with (type, value) pairs, encrypted as the app expects. */
	public byte[] message(int id, Object... typeValue) {
		byte[] msg = new byte[4096];
		pack.prepareMessage(msg, id);
		for (int i = 0; i < typeValue.length; i += 2)
			pack.addAttribute((Integer) typeValue[i], (byte[]) typeValue[i + 1], msg);
		int length = ProvisioningProxy.encrypt(msg, pack.twoByteToInt(msg, 2));
		return Arrays.copyOf(msg, length);
	}

	void serveUdp(DatagramSocket socket) {
		open.add(socket);
		daemon(() -> {
			byte[] buf = new byte[4096];
			while (!socket.isClosed()) {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				socket.receive(in);
				byte[] reply = answer(Arrays.copyOf(in.getData(), in.getLength()));
				if (reply != null)
					socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
			}
		});
	}

	int serveFramed(ServerSocket server) {
		open.add(server);
		AtomicInteger accepted = new AtomicInteger();
		contacts.put(server.getLocalPort(), accepted);
		daemon(() -> {
			while (!server.isClosed()) {
				Socket s = server.accept();
				accepted.incrementAndGet();
				daemon(() -> {
					try (s) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						byte[] request = new byte[in.readUnsignedShort()];
						in.readFully(request);
						byte[] reply = answer(request);
						if (reply != null) {
							OutputStream out = s.getOutputStream();
							out.write(number(reply.length));
							out.write(reply);
							out.flush();
						}
					}
				});
			}
		});
		return server.getLocalPort();
	}

	interface Job {
		void run() throws Exception;
	}

	static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// a closed socket ends its listener; a broken exchange ends its connection
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The TLS keys, made once by keytool: server.p12 (its certificate is imported into
	 * trust.p12, which runs name as javax.net.ssl.trustStore) and untrusted.p12 (not imported).
	 */
	static synchronized void keys() throws Exception {
		File dir = new File(DIR);
		if (new File(dir, "trust.p12").exists())
			return;
		dir.mkdirs();
		String san = "-ext SAN=ip:127.0.0.1,dns:localhost -dname CN=localhost -keyalg RSA -validity 3650";
		keytool("-genkeypair -alias standin -keystore server.p12 " + san);
		keytool("-genkeypair -alias other -keystore untrusted.p12 " + san);
		keytool("-exportcert -alias standin -keystore server.p12 -file standin.cer");
		keytool("-importcert -noprompt -alias standin -file standin.cer -keystore trust.p12");
	}

	static void keytool(String args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
				"-storetype", "PKCS12", "-storepass", PASSWORD));
		cmd.addAll(List.of(args.split(" ")));
		Process p = new ProcessBuilder(cmd).directory(new File(DIR)).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool " + args + ": " + out);
	}

	static SSLContext tlsContext(String keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(DIR, keyStore))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	@Override
	public void close() {
		http.stop(0);
		for (Closeable c : open)
			try {
				c.close();
			} catch (Exception e) {
				// already closed
			}
	}
}
