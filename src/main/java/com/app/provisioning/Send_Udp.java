/*
 * Does the same exchange over UDP: one datagram goes out and one comes back on a single
 * DatagramSocket made in the constructor, with a 3 s receive timeout. A non-BS run tries up to
 * three passes, spacing balance polls on a 2, 3, 5 second schedule. When a provisioning request
 * fails, it fires Transport_Type fallbacks that can send several further requests. A BS run
 * retries the count stored under MainActivity.sigAttempt and posts code 14 when it runs out, and a
 * static set rejects a second BS run for the same ip.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.zahinTel.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;

public class Send_Udp implements Runnable {
	/**
	 * One socket serves every pass of a run and is closed when the run ends.
	 */
	DatagramSocket udp_socket;
	boolean isBsRequest;
	/**
	 * The 4096-byte receive buffer caps a reply; a longer datagram is truncated to fit.
	 */
	byte arr[];
	byte[] info;
	IncomingInformation incInfo;
	DatagramPacket packet, packet_recv;
	boolean isBalance = false;
	String ip;
	long timeBalanceStart, timeBalanceEnd;
	int port;
	int getPort[];
	/**
	 * This set is separate from the one in Send_Tcp, so TCP and UDP BS runs for the same ip do not
	 * block each other.
	 */
	static HashSet<String> hash = new HashSet<String>();
	boolean isDnReq;

	public Send_Udp(byte[] info, String ip, int port,
			boolean isBalance, boolean isbsRequest,
			boolean isDnReq) {

		try {
			this.info = info;
			udp_socket = new DatagramSocket();
			packet = new DatagramPacket(info, info.length);
			this.ip = ip;
			this.port = port;
			arr = new byte[4096];
			packet_recv = new DatagramPacket(arr, arr.length);
			udp_socket.setSoTimeout(3000);
			incInfo = new IncomingInformation();
			this.isBalance = isBalance;
			this.isBsRequest = isbsRequest;
			this.isDnReq = isDnReq;
		} catch (Exception e1) {
			// Any construction failure marks the network off. A failure that carries a message
			// also sets the reason text, with its own wording for permission errors, and posts
			// code 0.
			Transport_Type.networkOff = true;
			if (e1.getMessage() != null) {
				if (e1.getMessage().contains("Permission denied")
						|| e1.getMessage().contains("EACCES"))
					Transport_Type.networkReasonSet = "Permission Denied. Please check your permission settings";
				else
					Transport_Type.networkReasonSet = "Check your Settings";
				Message m1 = Message.obtain(MainActivity.handler_,
						0);
				m1.sendToTarget();
			}
			Log.e("ng",
					"Provisioning init exception:"
							+ Log.getStackTraceString(e1));

		}
	}

	@Override
	public void run() {
		if (!isBsRequest) {
			if (Transport_Type.provInfo == null)
				Transport_Type.showInit = true;
			try {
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
			for (i = 0; i < 3; i++) {
				try {
					// The address is resolved again on every pass.
					packet.setAddress(InetAddress.getByName(ip));
					packet.setPort(port);

					if (isBalance) {
						Transport_Type.balanceThreadRunning = 1;
						if (i == 0) {
							sleepTime = 2;
						} else if (i == 1) {
							sleepTime = 3;
						} else {
							sleepTime = 5;
						}
						// Same schedule as the TCP balance poll; for example, if the first
						// exchange took 400 ms, the second waits 2600 ms.
						Thread.sleep(Math.abs(sleepTime * 1000 - diffTime));

						if (IncomingInformation.stopBalanceRequest == true)
							break;
						timeBalanceStart = System.currentTimeMillis();
						udp_socket.send(packet);
						// Blocks for up to 3 s; a timeout is handled by the SocketTimeoutException
						// catch below.
						udp_socket.receive(packet_recv);
						incInfo.processBalanceInformation(
								packet_recv.getData(),
								packet_recv.getLength());
						Log.d("ng", "Index= " + i);
						timeBalanceEnd = System.currentTimeMillis();
						diffTime = timeBalanceEnd - timeBalanceStart;
						if (Transport_Type.balanceSlotRestart == 1) {
							Transport_Type.balanceSlotRestart = 0;
							i = 0;
							diffTime = 0;
						}

					} else {
						udp_socket.send(packet);
						udp_socket.receive(packet_recv);
						Log.d("ng",
								"Provisioning Received packet successfully Bytes:"
										+ packet_recv.getLength());
						Transport_Type.showInit = false;
						// With ignoreMoreReq set, the reply is dropped after showInit is cleared,
						// and the socket is closed after the loop.
						if (IncomingInformation.ignoreMoreReq == true)
							break;
						Transport_Type.provInfo = incInfo;
						incInfo.processInformation(packet_recv.getData(),
								packet_recv.getLength(), false);
						if (udp_socket != null)
							udp_socket.close();
						break;
					}

				} catch (SocketTimeoutException e) {
					// A DNS request falls back to one DNS request only. Other requests, unless
					// elseModeOn is set, first send the provisioning request and a DNS request. In
					// every case they then send one UDP request, using the details variant when
					// updateDetailsUdp is set.
					if (isBalance || Transport_Type.networkOff)
						continue;
					else {
						if (udp_socket != null)
							try {
								udp_socket.close();
							} catch (Exception f) {
							}
						Log.e("ng",
								"Provisioning init exception:"
										+ Log.getStackTraceString(e));
						if (isDnReq) {
							new Transport_Type().sendDnsRequest(info);
							break;
						}
						if (!Transport_Type.elseModeOn) {
							if (Transport_Type.updateDetails)
								new Transport_Type()
										.sendProvisioningRequestFromDetailsElse(info);

							else
								new Transport_Type()
										.sendProvisioningRequest(info);

							new Transport_Type().sendDnsRequest(info);
						}
						if (Transport_Type.updateDetailsUdp)
							new Transport_Type()
									.sendProvisioningRequestFromDetailsUdp(info);
						else
							new Transport_Type()
									.sendProvisioningRequestUdp(info);
						break;
					}

				} catch (Exception e1) {
					// Any other failure is handled exactly as a timeout is.
					if (isBalance || Transport_Type.networkOff)
						continue;
					else {
						if (udp_socket != null)
							try {
								udp_socket.close();
							} catch (Exception f) {
							}
						Log.e("ng",
								"Provisioning init exception:"
										+ Log.getStackTraceString(e1));
						if (isDnReq) {
							new Transport_Type().sendDnsRequest(info);
							break;
						}
						if (!Transport_Type.elseModeOn) {
							if (Transport_Type.updateDetails)
								new Transport_Type()
										.sendProvisioningRequestFromDetailsElse(info);

							else
								new Transport_Type()
										.sendProvisioningRequest(info);
							new Transport_Type().sendDnsRequest(info);
						}
						if (Transport_Type.updateDetailsUdp)
							new Transport_Type()
									.sendProvisioningRequestFromDetailsUdp(info);

						else
							new Transport_Type()
									.sendProvisioningRequestUdp(info);
						break;
					}

				}
			}
			// Balance cleanup clears the running flag and any pending restart before closing the
			// socket.
			if (isBalance) {
				Transport_Type.balanceThreadRunning = 0;
				if (Transport_Type.balanceSlotRestart == 1)
					Transport_Type.balanceSlotRestart = 0;
				if (udp_socket != null)
					try {
						udp_socket.close();
					} catch (Exception f) {
					}
			} else if (udp_socket != null)
				udp_socket.close();
		} else {
			if (!hash.add(ip)) {
				Message m1 = Message.obtain(MainActivity.handler_,
						14);
				m1.sendToTarget();
				return;
			}
			Log.d("ng", "BS 1 udp " + ip + "  " + port);
			int ctr = 1;

			// The address is resolved once for all attempts. If that fails, the run posts 14,
			// frees the ip, closes the socket and returns.
			try {
				packet.setAddress(InetAddress.getByName(ip));
				packet.setPort(port);
			} catch (Exception e) {
				Log.e("ng",
						"Provisioning init exception:"
								+ Log.getStackTraceString(e));
				Message m1 = Message.obtain(MainActivity.handler_,
						14);
				m1.sendToTarget();
				hash.remove(ip);
				if (udp_socket != null)
					udp_socket.close();
				return;
			}

			int count = MainActivity.sharedpreferences.getInt(
					MainActivity.sigAttempt, 0);
			// Every attempt reuses the same socket and packets, and a timeout or error counts as
			// one failed attempt.
			while (ctr <= count) {
				try {
					Log.d("ng", "BS 2");
					udp_socket.send(packet);
					udp_socket.receive(packet_recv);
					Log.d("ng",
							"Provisioning Received packet successfully Bytes:"
									+ packet_recv.getLength());
					Transport_Type.showInit = false;
					Transport_Type.provInfo = incInfo;
					incInfo.processInformation(packet_recv.getData(),
							packet_recv.getLength(), isBsRequest);
					try {
						// Success clears the whole shared set, not only this ip.
						if (!hash.isEmpty())
							hash.removeAll(hash);
					} catch (Exception e1) {
						Log.e("ng",
								"Provisioning init exception:"
										+ Log.getStackTraceString(e1));
					}
					if (udp_socket != null)
						try {
							udp_socket.close();
						} catch (Exception f) {
						}
					break;
				} catch (Exception e) {

					Log.e("ng",
							"Provisioning init exception:"
									+ Log.getStackTraceString(e));
					// For example, with count 2 the second failure raises ctr to 3, posts code 14
					// and ends the loop.
					++ctr;
					Transport_Type.provInfo = null;
					if (ctr > count) {
						Message m1 = Message.obtain(MainActivity.handler_,
								14);
						m1.sendToTarget();
					}
				}

			}
			// A count of 0 skips every attempt, so code 14 is posted here instead.
			if (count == 0) {
				Message m1 = Message.obtain(MainActivity.handler_,
						14);
				m1.sendToTarget();
			}
			// However the attempts ended, the ip is free for the next request.
			hash.remove(ip);
			if (udp_socket != null)
				udp_socket.close();
		}

	}
}
