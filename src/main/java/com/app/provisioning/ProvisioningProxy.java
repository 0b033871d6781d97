/*
 * Wraps and unwraps provisioning payloads. createProxyPacket puts a transaction id, opcode and
 * data attribute into a request message with the shared PacketStructure and encrypts it.
 * getProxyPacket decrypts a response in place, reads its type and length, returns the DATA
 * attribute on success, and posts handler message 14 when the request is refused. encrypt hides
 * the message by XOR with a random key taken from the message itself, appends the key's start and
 * length as two trailing bytes, then XORs every byte with the total length; decrypt undoes these
 * steps in reverse order.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.zahinTel.MainActivity;

import java.util.Arrays;

public class ProvisioningProxy {
    private static final int PROVISIONING_REQUEST = 1;
    private static final int TRANSACTION = 0x213;
    private static final int OPCODE = 0x201;
    private static final int DATA = 0x215;
    private static final int PROVISIONING_RESPONSE_NOT_ALLOWED = 6;
    private static final int PROVISIONING_RESPONSE_SUCCESS = 5;
    private static PacketStructure pack = new PacketStructure();
    public static byte[] createProxyPacket(byte[] info, String transaction, String opcode) {
        // The 4 * 4 bytes cover the four-byte message header and three four-byte attribute
        // headers. The 3 spare bytes meet encrypt's requirement that length < data.length - 2,
        // leaving room for the two appended key bytes.
        byte[] arr = new byte[info.length + transaction.length() + opcode.length() + 4 * 4 + 3];
        arr[0] = 0;
        pack.prepareMessage(arr, PROVISIONING_REQUEST);
        pack.addAttribute(TRANSACTION, transaction.getBytes(), arr);
        pack.addAttribute(OPCODE, opcode.getBytes(), arr);
        pack.addAttribute(DATA, info, arr);
        int l = ProvisioningProxy.encrypt(arr, pack.twoByteToInt(arr, 2));
        Log.d("ng","Packet Length="+info.length+" "+info[0]+" "+info[1]+" "+info[info.length - 2]+" "+info[info.length-1]);
        Log.d("ng","Length After enc ="+l);
        return l > 0 ? Arrays.copyOfRange(arr, 0, l) : null;

    }
    /**
     * Decrypts info in place and returns the first DATA attribute, or null when decryption fails,
     * the type isn't a success response, or no DATA attribute is found. The transaction id is
     * copied but not returned.
     */
    public static byte[] getProxyPacket(byte[] info, int length) {

        Log.d("ng","BSS Success received  1");
        int l = ProvisioningProxy.decrypt(info, length);
        Log.d("ng","BSS Success received  2 "+l+"   "+length);
        if (l <= 0) return null;
        int p = 0;
        int messageType, messageLength, attrType, attrLength;
        byte[] tId, data;
        messageType = pack.twoByteToInt(info,p);
        p += 2;
        Log.d("ng","MessageType="+messageType);
        messageLength = pack.twoByteToInt(info,p);
        Log.d("ng","MessageLength="+messageLength);
        p += 2;
        switch (messageType) {
            case PROVISIONING_RESPONSE_SUCCESS:
                Log.d("ng","BSS Success received");
                // messageLength is compared with p, which counts from the start of the buffer, so
                // the length includes the four header bytes. Attributes of other types are skipped
                // by their length.
                while (p < messageLength) {
                    attrType = pack.twoByteToInt(info,p);
                    p += 2;
                    attrLength = pack.twoByteToInt(info,p);
                    p += 2;
                    switch (attrType) {
                        case TRANSACTION:
                            tId = new byte[attrLength];
                            System.arraycopy(info, p, tId, 0, attrLength);
                            Log.d("ng","TransactionId="+ tId+" Length="+tId.length);
                            break;
                        case DATA:
                            Log.d("ng","Data Length="+attrLength);
                            data = new byte[attrLength];
                            System.arraycopy(info, p, data, 0, attrLength);
                            Log.d("ng","Length After dec ="+data.length);
                            return data;
                    }
                    p += attrLength;
                }
                break;
            case PROVISIONING_RESPONSE_NOT_ALLOWED:
                Message m1 = Message.obtain(MainActivity.handler_, 14);
                m1.sendToTarget();
                break;
            default:
                break;

        }


        return null;
    }
    /**
     * Example with length 40: l = 20, the key starts at 10 to 19 and is 4 to 9 bytes long. The
     * bytes in the key range stay as they are, and every other byte is XORed with the key bytes in
     * turn. When l / 2 is 4 or less, getRandomNum returns its minimum, so the key length is 4.
     */
    public static int encrypt(byte[] data, int length) {
        if (data == null || length >= (data.length - 2) || length <= 0) {
            Log.d("ng","Length ="+length+" L1="+(data.length - 3));
            return -1;
        }
        int i;
        short key_length;
        int key_start_index,l;

        l = length / 2;
        // kept as an unsigned value so it stays a valid index once above 127
        key_start_index = getRandomNum(l / 2, l) & 0xff;
        // Cast to byte so the value fits in the single trailing byte written below.
        key_length = (byte) getRandomNum(4, l / 2);

        int present_key_index = 0;
        for (i = 0; i < length; i++) {
            if (i == key_start_index) {
                i = i + key_length - 1;
            } else {
                data[i] = (byte) (data[i] ^ data[key_start_index
                        + present_key_index]);
                present_key_index = (present_key_index + 1) % key_length;
            }
        }
        // Appends the key position and length after the payload; decrypt reads them from the last
        // two bytes.
        data[length] = (byte) (key_start_index);
        data[length + 1] = (byte) (key_length);

        l = length + 2;
        // Only the low 8 bits of l take effect. For length 40, l = 42 and every byte is XORed with
        // 42.
        for (i = 0; i < l; i++)
            data[i] ^= l;
        return l;
    }
    /**
     * First removes the length XOR, then reads and zeroes the two key bytes. It then runs the same
     * skip-the-key XOR loop: the key bytes were never changed and XOR is its own inverse, so this
     * restores the payload. Returns length - 2.
     */
    public static int decrypt(byte[] data, int length) {
        if (data == null || length <= 0)
            return -1;
        int i, key_start_index, present_key_index, key_length, packet_length;
        Log.d("ng","Helloooooo "+data[length - 3]+"  "+data[length - 2]+"   "+data[length - 1]);
        for (i = 0; i < length; i++)
            data[i] ^= length;

        key_start_index = data[length - 2] & 0xff;
        data[length - 2] = 0x00;
        key_length = data[length - 1] & 0xff;
        data[length - 1] = 0x00;
        packet_length = length - 2;
        present_key_index = 0;
        Log.d("ng", "BSS Suc111111 "+ packet_length+" key_start_index="+key_start_index+" key_length="+key_length);
        for (i = 0; i < packet_length; i++) {
            if (i == key_start_index) {
                i = i + key_length - 1;
            } else {
                data[i] = (byte) (data[i] ^ data[key_start_index
                        + present_key_index]);
                present_key_index = (present_key_index + 1) % key_length;
            }
        }

        return packet_length;
    }
    /**
     * Returns a value from min up to max - 1, for example 10 to 19 for (10, 20), or min itself
     * when min >= max.
     */
    private static  int getRandomNum(int min, int max) {
        if (min < max)
            return (min + (int) ((Math.random() * 100) % (max - min)));

        return min;
    }
}
