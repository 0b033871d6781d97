package com.app.provisioning;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Send_Tcp over TLS: the same two-byte length framing, slots and fallbacks. The JDK's default
 * trust decides; a failed handshake ends the exchange as any failed exchange does.
 */
public class Send_SSL extends Send_Tcp {

	public Send_SSL(byte[] info, String ip, int port,
			boolean isBalance, boolean isbsRequest,
			boolean isDnReq) {
		super(info, ip, port, isBalance, isbsRequest, isDnReq);
	}

	@Override
	Socket secure(Socket socket) throws IOException {
		SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
				.createSocket(socket, ip, port, true);
		ssl.startHandshake();
		return ssl;
	}
}
