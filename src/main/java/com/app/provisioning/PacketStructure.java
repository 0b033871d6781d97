package com.app.provisioning;

/**
 * The message layout: a two-byte id and a two-byte total length (header included), then
 * attributes of a two-byte type, a two-byte value length and the value. All big-endian.
 */
public class PacketStructure {

	public void prepareMessage(byte[] msg, int id) {
		putTwoBytes(msg, 0, id);
		putTwoBytes(msg, 2, 4);
	}

	public void addAttribute(int type, byte[] value, byte[] msg) {
		int length = twoByteToInt(msg, 2);
		putTwoBytes(msg, length, type);
		putTwoBytes(msg, length + 2, value.length);
		System.arraycopy(value, 0, msg, length + 4, value.length);
		putTwoBytes(msg, 2, length + 4 + value.length);
	}

	public int twoByteToInt(byte[] b, int i) {
		return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
	}

	private void putTwoBytes(byte[] b, int i, int value) {
		b[i] = (byte) (value >> 8);
		b[i + 1] = (byte) value;
	}
}
