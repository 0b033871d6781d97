/*
 * Runs one length-prefixed request/response exchange over TCP on its own thread, in one of three
 * modes set by the constructor flags. A provisioning request hands off to a Transport_Type
 * fallback request when it fails. A balance poll repeats up to three times on a timed schedule. A
 * BS request retries as many times as MainActivity.sigAttempt stores. Each frame is a two-byte
 * big-endian length followed by the body. Replies go to IncomingInformation and the static
 * Transport_Type fields, and errors reach the UI as Message codes 0 and 14 posted to
 * MainActivity.handler_.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.zahinTel.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;

public class Send_Tcp implements Runnable {
	/**
	 * Socket of the current attempt; each attempt replaces it with a new one.
	 */
	Socket clientSocket;
	Transport_Type type;
	boolean isBsRequest;
	String ip;
	int port;
	IncomingInformation incInfo;
	/**
	 * message_received starts at 4096 bytes and is swapped for a larger array when a reply
	 * announces more; it never shrinks, so later attempts reuse the bigger buffer.
	 */
	byte[] info, message_received;
	OutputStream outToServer;
	InputStream input;
	int ctr, send_len;
	boolean isDnReq;
	boolean isBalance = false;
	/**
	 * Static, so one set is shared by every Send_Tcp thread; it holds the ips of BS runs still in
	 * progress and is separate from the set in Send_Udp.
	 */
	static HashSet<String> hash = new HashSet<String>();
	/**
	 * These bracket a balance exchange from just before the write to just after processing; their
	 * difference shortens the next wait.
	 */
	long timeBalanceStart, timeBalanceEnd;

	/**
	 * Only stores arguments and allocates the buffer and IncomingInformation; no network I/O
	 * happens until run.
	 */
	public Send_Tcp(byte[] info, String ip, int port,
			boolean isBalance, boolean isbsRequest,
			boolean isDnReq) {
		try {
			this.ip = ip;
			this.port = port;
			this.info = info;
			int length = info.length;
			message_received = new byte[4096];
			incInfo = new IncomingInformation();
			this.isBalance = isBalance;
			this.ctr = 1;
			this.isBsRequest = isbsRequest;
			this.isDnReq = isDnReq;

		} catch (Exception e) {
			Log.e("ng",
					"Provisioning init exception:"
							+ Log.getStackTraceString(e));
			// Fallback chain: a DNS request when isDnReq is set, otherwise the details-else
			// request when Transport_Type.updateDetails is set, otherwise the plain provisioning
			// request; run repeats this chain at each non-balance failure.
			if (isDnReq) {
				new Transport_Type().sendDnsRequest(info);
			} else if (Transport_Type.updateDetails) {
				new Transport_Type()
						.sendProvisioningRequestFromDetailsElse(info);
			} else
				new Transport_Type().sendProvisioningRequest(info);
		}
	}

	@Override
	public void run() {
		int lengthOfMsg;
		byte[] lengthBuffer = new byte[2];
		if (!isBsRequest) {
			// showInit is raised only when no earlier result exists, and a complete reply clears
			// it below.
			if (Transport_Type.provInfo == null)
				Transport_Type.showInit = true;
			try {

				// Any non-BS run empties the shared set, freeing every ip a BS run had claimed.
				if (!hash.isEmpty())
					hash.removeAll(hash);
			} catch (Exception e1) {
				Log.e("ng",
						"Provisioning init exception:"
								+ Log.getStackTraceString(e1));
			}
			int i = 0;
			long sleepTime = 0;
			long diffTime = 0;
			// Balance runs use all three passes unless stopped. Non-balance runs leave after a
			// success or after a failure that triggers the fallback chain, so they make more
			// passes only after an exception while networkOff is set.
			for (i = 0; i < 3; i++) {
				try {
					if (isBalance) {
						Transport_Type.balanceThreadRunning = 1;
						if (i == 0) {
							// Balance polls wait 2, 3 and 5 seconds, less the time the previous
							// exchange took. For example, if the first exchange took 400 ms, the
							// second waits |3000 - 400| = 2600 ms. A failed pass leaves diffTime
							// unchanged.
							sleepTime = 2;
						} else if (i == 1) {
							sleepTime = 3;
						} else {
							sleepTime = 5;
						}
						Thread.sleep(Math.abs(sleepTime * 1000 - diffTime));

						// The stop flag is checked after the wait, so a stop set during the sleep
						// ends the run before any connection opens.
						if (IncomingInformation.stopBalanceRequest == true) {
							break;
						}
						if (clientSocket != null)
							clientSocket.close();
						// This constructor connects at once with no explicit connect timeout and
						// no Timer watchdog, unlike the non-balance path.
						clientSocket = new Socket(ip, port);
						clientSocket.setSoTimeout(5000);
						// secure runs after the timeouts are set, and the streams are taken from
						// whatever socket it returns.
						clientSocket = secure(clientSocket);
						outToServer = clientSocket.getOutputStream();

						input = clientSocket.getInputStream();

					} else {
						clientSocket = new Socket();
						// The Timer closes this socket 6 s after it starts, whatever the exchange
						// is doing. A read still blocked then fails with an exception, so connect
						// plus exchange stays bounded.
						Timer timeOut = new Timer(clientSocket);
						new Thread(timeOut).start();
						clientSocket.connect(
								new InetSocketAddress(InetAddress
										.getByName(ip), port), 5000);
						clientSocket.setSoTimeout(5000);
						clientSocket = secure(clientSocket);
						outToServer = clientSocket.getOutputStream();

						input = clientSocket.getInputStream();

					}

					// The 16-bit prefix allows bodies of up to 65535 bytes; for example, 300 bytes
					// are sent as 0x01, 0x2C.
					int len = info.length;
					if (isBalance) {
						timeBalanceStart = System.currentTimeMillis();
					}
					lengthBuffer[0] = (byte) (len >> 8 & 0xff);
					lengthBuffer[1] = (byte) (len & 0xff);
					outToServer.write(lengthBuffer[0]);
					outToServer.write(lengthBuffer[1]);
					outToServer.write(info, 0, info.length);
					outToServer.flush();
					if (!isBalance)
						Log.d("ng", "Tcp msg sent to server successfull");
					// A -1 on the first length byte means the server closed without answering.
					int c = input.read();
					if (c == -1) {
						// A balance pass ignores the failure and moves to the next slot, while
						// other requests run the fallback chain and stop.
						if (isBalance)
							continue;
						if (isDnReq) {
							new Transport_Type().sendDnsRequest(info);
						} else if (Transport_Type.updateDetails) {
							new Transport_Type()
									.sendProvisioningRequestFromDetailsElse(info);
						} else
							new Transport_Type().sendProvisioningRequest(info);
						break;
					} else {
						// For example, bytes 0x00, 0x1A announce a 26-byte body.
						lengthOfMsg = (c & 0xff) << 8; /* receiving length field */

						c = input.read();
						if (c == -1) {
							if (isBalance)
								continue;
							Log.d("ng", "Error 1");
							if (isDnReq) {
								new Transport_Type().sendDnsRequest(info);
							} else if (Transport_Type.updateDetails) {
								new Transport_Type()
										.sendProvisioningRequestFromDetailsElse(info);
							} else
								new Transport_Type()
										.sendProvisioningRequest(info);
							break;
						} else
							lengthOfMsg |= (c & 0xff);
					}
					if (lengthOfMsg > message_received.length)
						message_received = new byte[lengthOfMsg];

					int packetRecvLenTcp = 0;
					c = 0;
					/* receiving the message body */
					while (true) {
						c = input.read(message_received, packetRecvLenTcp,
								lengthOfMsg - packetRecvLenTcp);
						if (c < 0) {
							break;
						} else {
							packetRecvLenTcp += c;
						}
						if (packetRecvLenTcp >= lengthOfMsg) {
							break;
						}
					}
					Log.d("ng", "Packet Length received =  "
							+ packetRecvLenTcp);
					// A stream that ends before the announced length is a failed exchange.
					if (packetRecvLenTcp < lengthOfMsg) {
						if (isBalance)
							continue;
						Log.d("ng", "Error 1");
						if (isDnReq) {
							new Transport_Type().sendDnsRequest(info);
						} else if (Transport_Type.updateDetails) {
							new Transport_Type()
									.sendProvisioningRequestFromDetailsElse(info);
						} else
							new Transport_Type().sendProvisioningRequest(info);
						break;
					}

					else {
						// showInit is cleared even when ignoreMoreReq stops processing, and
						// provInfo is pointed at incInfo before processInformation runs.
						if (!isBalance) {
							Transport_Type.showInit = false;
							if (!IncomingInformation.ignoreMoreReq) {
								Transport_Type.provInfo = incInfo;
								incInfo.processInformation(message_received,
										packetRecvLenTcp, false);
							}
						} else {
							incInfo.processBalanceInformation(message_received,
									packetRecvLenTcp);
							Log.d("ng", "Index= " + i);
							timeBalanceEnd = System.currentTimeMillis();
							diffTime = timeBalanceEnd - timeBalanceStart;
							// A restart request sets i to 0, and the loop increment makes the next
							// pass i = 1. That pass waits the full 3 s, because diffTime is also
							// cleared.
							if (Transport_Type.balanceSlotRestart == 1) {
								Transport_Type.balanceSlotRestart = 0;
								i = 0;
								diffTime = 0;
							}
						}
					}

					// A non-balance run closes its socket and stops after one full exchange; a
					// balance pass leaves the socket for the next pass to close.
					if (!isBalance) {
						if (clientSocket != null)
							try {
								clientSocket.close();
							} catch (IOException e) {

								Log.e("ng",
										"Socket closing"
												+ Log.getStackTraceString(e));
							}
						break;
					}
				} catch (Exception e) {
					// Both branches close the socket and then continue or fall back in the same
					// way; only an exception with a message is checked for a permission failure.
					if (e.getMessage() == null) {

						if (clientSocket != null)
							try {
								clientSocket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						if (isBalance || Transport_Type.networkOff)
							continue;
						else {
							Log.e("ng",
									"Provisioning init exception:"
											+ Log.getStackTraceString(e));
							if (isDnReq) {
								new Transport_Type().sendDnsRequest(info);
							} else if (Transport_Type.updateDetails) {
								new Transport_Type()
										.sendProvisioningRequestFromDetailsElse(info);
							} else
								new Transport_Type()
										.sendProvisioningRequest(info);

							break;
						}

					} else {
						// A permission failure marks the network off, sets the reason text and
						// posts code 0, then ends the run without any fallback request.
						if (e.getMessage().contains("Permission denied")
								|| e.getMessage().contains("EACCES")) {
							Transport_Type.networkOff = true;
							Transport_Type.networkReasonSet = "Permission Denied. Please check your permission settings";
							Message.obtain(MainActivity.handler_,
									0).sendToTarget();
							break;
						}

						if (clientSocket != null)
							try {
								clientSocket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						if (isBalance || Transport_Type.networkOff)
							continue;
						else {
							Log.e("ng",
									"Provisioning init exception:"
											+ Log.getStackTraceString(e));
							if (isDnReq) {
								new Transport_Type().sendDnsRequest(info);
							} else if (Transport_Type.updateDetails) {
								new Transport_Type()
										.sendProvisioningRequestFromDetailsElse(info);
							} else
								new Transport_Type()
										.sendProvisioningRequest(info);

							break;
						}

					}
				}
			}

			// Balance cleanup clears the running flag and any pending restart, then closes the
			// last pass's socket.
			if (isBalance) {
				Transport_Type.balanceThreadRunning = 0;
				if (Transport_Type.balanceSlotRestart == 1)
					Transport_Type.balanceSlotRestart = 0;
				if (clientSocket != null)
					try {
						clientSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		} else {
			// The first request claims the ip and a duplicate posts what 14 until the claim is
			// released when the attempts end, or by the next non-BS run.
			if (!hash.add(ip)) {
				Message m1 = Message.obtain(MainActivity.handler_,
						14);
				m1.sendToTarget();
				return;
			}
			Log.d("ng", "BS 1 tcp " + ip + "  " + port);
			int ctr = 1;
			// With no stored value, count is 0, the loop is skipped and code 14 is posted below.
			int count = MainActivity.sharedpreferences.getInt(
					MainActivity.sigAttempt, 0);
			while (ctr <= count) {
				try {

					// The previous attempt's socket is closed before a new one opens.
					if (clientSocket != null)
						clientSocket.close();
					clientSocket = new Socket();
					clientSocket.connect(
							new InetSocketAddress(InetAddress.getByName(ip),
									port), 5000);
					// There is no Timer here, so each attempt is bounded by the 5 s connect
					// timeout and 4 s per read.
					clientSocket.setSoTimeout(4000);
					clientSocket = secure(clientSocket);
					outToServer = clientSocket.getOutputStream();
					input = clientSocket.getInputStream();

					int len = info.length;
					lengthBuffer[0] = (byte) (len >> 8 & 0xff);
					lengthBuffer[1] = (byte) (len & 0xff);
					outToServer.write(lengthBuffer[0]);
					outToServer.write(lengthBuffer[1]);
					outToServer.write(info, 0, info.length);
					outToServer.flush();
					Log.d("ng", "Tcp msg sent to server successfull");
					int c = input.read();
					// End of stream counts as a failed attempt, as an exception does, and the
					// next one opens a fresh socket.
					if (c == -1) {
						throw new IOException("End of stream");
					} else {
						lengthOfMsg = (c & 0xff) << 8; /* receiving length field */

						c = input.read();
						if (c == -1) {
							Log.d("ng", "Error 1");
							throw new IOException("End of stream");
						} else
							lengthOfMsg |= (c & 0xff);
					}
					if (lengthOfMsg > message_received.length)
						message_received = new byte[lengthOfMsg];

					int packetRecvLenTcp = 0;
					c = 0;
					/* receiving the message body */
					while (true) {
						c = input.read(message_received, packetRecvLenTcp,
								lengthOfMsg - packetRecvLenTcp);
						if (c < 0) {
							break;
						} else {
							packetRecvLenTcp += c;
						}
						if (packetRecvLenTcp >= lengthOfMsg) {
							break;
						}
					}
					Log.d("ng", "Packet Length received =  "
							+ packetRecvLenTcp);
					if (packetRecvLenTcp < lengthOfMsg) {
						Log.d("ng", "Error 1");
						throw new IOException("End of stream");
					}

					else {
						// A BS reply is processed regardless of ignoreMoreReq, and isBsRequest
						// (true here) is passed through to processInformation.
						Transport_Type.showInit = false;
						Transport_Type.provInfo = incInfo;
						incInfo.processInformation(message_received,
								packetRecvLenTcp, isBsRequest);
					}

					if (clientSocket != null)
						try {
							clientSocket.close();
						} catch (IOException e) {

							Log.e("ng",
									"Socket closing"
											+ Log.getStackTraceString(e));
						}

					// Success clears the whole shared set, not only this ip.
					try {
						if (!hash.isEmpty())
							hash.removeAll(hash);
					} catch (Exception e1) {
						Log.e("ng",
								"Provisioning init exception:"
										+ Log.getStackTraceString(e1));
					}

					break;

				} catch (Exception e) {

					Log.e("ng",
							"Provisioning init exception:"
									+ Log.getStackTraceString(e));
					// Each failed attempt clears provInfo, and only the last one posts code 14.
					// For example, with count 3 the third failure raises ctr to 4 and posts it.
					++ctr;
					Transport_Type.provInfo = null;
					if (ctr > count) {

						Message m1 = Message.obtain(MainActivity.handler_,
								14);
						m1.sendToTarget();
					}
				}
			}
			if (count == 0) {

				Message m1 = Message.obtain(MainActivity.handler_,
						14);
				m1.sendToTarget();
			}
			// However the attempts ended, the ip is free for the next request.
			hash.remove(ip);
			// On success the socket is already closed, and closing a closed Socket has no effect.
			if (clientSocket != null)
				try {
					clientSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

		}

	}

	/** The plain exchange sends on the socket as it is; Send_SSL layers TLS over it here. */
	Socket secure(Socket socket) throws IOException {
		// run takes both streams from the returned socket, so whatever this returns carries the
		// exchange.
		return socket;
	}
}
