/*
 * Each setter passes its arguments to keep, which stores them as a fixed-size list in one
 * concurrent map shared by all threads, replacing the previous list under that method's name, and
 * logs them under the tag "tunnel"; last returns null for a method that has not been called yet.
 */
package org.pjsip.pjsua2;

import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native SIP tunnel's settings entry, which can't be had here. It does not run a
 * tunnel: each call is logged and its arguments are kept under the method's name, where a run or
 * a test reads the last ones with last(name).
 */
public class SettingsTunnel {

	private static final Map<String, List<Object>> LAST = new ConcurrentHashMap<>();

	public static List<Object> last(String method) {
		return LAST.get(method);
	}

	private static void keep(String method, Object... args) {
		LAST.put(method, Arrays.asList(args));
		Log.d("tunnel", method + " " + LAST.get(method));
	}

	public static void setEncoderPtime(int ptime) {
		keep("setEncoderPtime", ptime);
	}

	public static void sendRTPSettings(int payloadRandom, int orgPayloadFrameCount,
			int terPayloadFrameCount, int payloadJumble, int seqPos, int seqInc, int payEnc,
			int rtpHeader, int rtpFooter, int pacEnc, String rtpHeaderKey, int rtpLenSend,
			String rtpFooterKey, int rtpLenRec, String pacEncKey, int pacEncKeyLen,
			String payEncKey, int payEncKeyLen, int orgSendPacketMultiplier,
			int terSendPacketMultiplier, int orgJitterBuffer) {
		keep("sendRTPSettings", payloadRandom, orgPayloadFrameCount, terPayloadFrameCount,
				payloadJumble, seqPos, seqInc, payEnc, rtpHeader, rtpFooter, pacEnc, rtpHeaderKey,
				rtpLenSend, rtpFooterKey, rtpLenRec, pacEncKey, pacEncKeyLen, payEncKey,
				payEncKeyLen, orgSendPacketMultiplier, terSendPacketMultiplier, orgJitterBuffer);
	}

	public static void makeBsEnable(int enable) {
		keep("makeBsEnable", enable);
	}

	public static void setLoudnessValue(double mic, double speaker) {
		keep("setLoudnessValue", mic, speaker);
	}

	public static void setJitterAnalysis(int on) {
		keep("setJitterAnalysis", on);
	}

	public static void set_tunnel_version(int version) {
		keep("set_tunnel_version", version);
	}

	public static void sendGlobalSettings(int sigChildCount, int orgMediaChildCount,
			int terSigChildCount, int terMediaChildCount, int sigPacketsPerChild,
			int orgPacketPerPort, int terPacketPerPort, int terPacketPerPortSignal,
			int terCallMode, int packetReceivePerChild, int childKeepAlive, int kamMinLen,
			int kamMaxLen, int kamType) {
		keep("sendGlobalSettings", sigChildCount, orgMediaChildCount, terSigChildCount,
				terMediaChildCount, sigPacketsPerChild, orgPacketPerPort, terPacketPerPort,
				terPacketPerPortSignal, terCallMode, packetReceivePerChild, childKeepAlive,
				kamMinLen, kamMaxLen, kamType);
	}

	public static void sendModesSettings(int tpMode, int sigMode, int third, int appMode,
			int mediaTransportType, int mediaTransportMode, int rtpEncEnabled, int rtpAppProto,
			String ip, int port, int diffIp) {
		keep("sendModesSettings", tpMode, sigMode, third, appMode, mediaTransportType,
				mediaTransportMode, rtpEncEnabled, rtpAppProto, ip, port, diffIp);
	}

	public static void setPortsRangeOn(int start, int end) {
		keep("setPortsRangeOn", start, end);
	}

	public static void setPortsRangeOff(int p1, int p2, int p3, int p4, int p5) {
		keep("setPortsRangeOff", p1, p2, p3, p4, p5);
	}

	public static void setNewSigSettings(int perPortRegCount, int regInterval, int portSelection) {
		keep("setNewSigSettings", perPortRegCount, regInterval, portSelection);
	}

	public static void setDummySettings(int interval, int lengthStart, int lengthEnd) {
		keep("setDummySettings", interval, lengthStart, lengthEnd);
	}
}
