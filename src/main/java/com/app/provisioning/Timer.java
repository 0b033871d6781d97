/*
 * Acts as a watchdog thread in one of two modes. Given a socket, it closes that socket 6 s after
 * starting. Given none, after 11.1 s it sets the static timeOut flag and posts code 13 if
 * Transport_Type.provInfo is still null.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.zahinTel.MainActivity;

import java.io.IOException;
import java.net.Socket;

public class Timer implements Runnable {

	public static boolean timeOut = false;
	Socket sock = null;

	public Timer() {

	}

	public Timer(Socket sock) {

		this.sock = sock;
	}

	@Override
	public void run() {

		if (sock != null) {
			try {
				Thread.sleep(6000);
				sock.close();

			} catch (InterruptedException e) {

			} catch (IOException e) {
				Log.e("ng",
						"Socket closing"
								+ Log.getStackTraceString(e));
			}
		} else {
			try {
				Thread.sleep(11100);
				timeOut = true;

			} catch (InterruptedException e) {
				// An interrupt leaves timeOut unset but still posts code 13 when no result exists.
				if (Transport_Type.provInfo == null) {
					Message m1 = Message.obtain(MainActivity.handler_,
							13);
					m1.sendToTarget();
				}
				e.printStackTrace();
				return;
			}
			if (Transport_Type.provInfo == null) {
				Message m1 = Message.obtain(MainActivity.handler_,
						13);
				m1.sendToTarget();
			}
		}
	}
}
