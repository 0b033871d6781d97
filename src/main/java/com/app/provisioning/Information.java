/*
 * Builds the encrypted request packets a dialer sends to its provisioning and balance servers.
 * createInformation fills the shared msg buffer with attributes: the opcode loaded from
 * preferences, a fixed client id, IMEI, network type and pack type, manufacturer, model, OS
 * release and app version data. It then encrypts the buffer with ProvisioningProxy.encrypt and can
 * wrap the result in a proxy packet with a random transaction id. createBalanceInfo builds a
 * balance request from the stored PIN and password, and sendBalanceRequest hands it to
 * Transport_Type. The static context, sharedpreferences and opcode are set only by
 * Information(Context), and packetStructureBalance only by the no-argument constructor, so both
 * constructors must have run before the balance path works.
 */
package com.app.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.app.zahinTel.MainActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class Information {

	/**
	 * Pack type codes; each is sent as its decimal digit string, for example PACK_TYPE_3G as "2".
	 */
	public static final byte PACK_TYPE_SOCIAL = 1;
	public static final byte PACK_TYPE_3G = 2;
	public static final byte PACK_TYPE_FREE = 3;
	public static final byte PACK_TYPE_OTHER = 4;

	/**
	 * Attribute type codes for the packet. ATTR_TYPE_PASSWD has the same value as DIALER_IMEI; the
	 * password goes only into the balance request and the IMEI only into the configuration
	 * request.
	 */
	public static final int DIALER_OPCODE = 0x201;
	public static final int CONFIGURATION_REQUEST_ID = 0x100;
	public static final int CONFIGURATION_REQUEST_ID_BALANCE = 0x200;

	public static final int DIALER_VERSION_CODE = 0x210;

	public static final int DIALER_IMEI = 0x202;
	public static final int DIALER_INTERNET = 0x203;
	public static final int DIALER_MANUFACTURER = 0x204;
	public static final int DIALER_MODEL_NUMBER = 0x205;
	public static final int DIALER_PLATFORM = 0x206;
	public static final int DIALER_SIM_TYPE=0x207;
	public static final int DIALER_VERSION = 0x208;
	public static final int DIALER_ANDROID_VERSION=0x209;
	public static final int ATTR_TYPE_CLIENT_ID = 0x216;
	public static final int ATTR_TYPE_PASSWD = 0x202;
	public static final int ATTR_TYPE_PACK_TYPE = 0x217;
	public static final int DIALER_PACKAGE_NAME = 0x211;
	public static final int DIALER_GET_PROV = 0x212;
	public static final int PIN = 0x222;

	/**
	 * Working buffers reused on every call: 4096 bytes for the configuration request and 1024 for
	 * the balance request.
	 */
	byte[] msg = new byte[4096];
	byte balanceMessage[] = new byte[1024];

	public static Context context;
	static SharedPreferences sharedpreferences;

	static PacketStructure packetStructureBalance;
	PacketStructure packet_structure;

	TelephonyManager mngr;
	ConnectivityManager check;
	LocationManager locationManager;
	Geocoder gcd;

	public String network;
	public String imei;
	String model;
	String manufacturer;
	String location = "";

	static String opcode;
	public StringBuilder builder;

	static String clientId;
	String pin;
	String password;

	public Information() {
		packetStructureBalance = new PacketStructure();

	}

	public Information(Context ctx) {

		context = ctx;
		packet_structure = new PacketStructure();
		mngr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		gcd = new Geocoder(context, Locale.getDefault());

		check = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		builder = new StringBuilder();

		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
		opcode = sharedpreferences.getString("pref_key_opcode", "");

	}

	/**
	 * Alphabet of 62 characters used for random transaction ids.
	 */
	private static final String CHAR_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";

	/**
	 * Picks numOfCharacters characters from CHAR_LIST by random index. The "12345" default is
	 * returned only if building the string throws.
	 */
	public String getRandomString(int numOfCharacters) {
		String s = "12345";

		try {
			StringBuffer randStr = new StringBuffer();
			for (int i = 0; i < numOfCharacters; i++) {
				int number = getRandomNumber();
				char ch = CHAR_LIST.charAt(number);
				randStr.append(ch);
			}

			s = randStr.toString();
		} catch (Exception e) {
		}

		return s;
	}

	/**
	 * Returns an index from 0 to 61 into CHAR_LIST.
	 */
	public int getRandomNumber() {
		int randomInt = 1;

		try {
			Random randomGenerator = new Random();
			randomInt = randomGenerator.nextInt(CHAR_LIST.length());
		} catch (Exception e) {
		}
		return randomInt;
	}

	/**
	 * Returns null when opcode is null or encryption fails; otherwise returns the encrypted
	 * packet, wrapped in a proxy packet when isTransaction is true.
	 */
	public byte[] createInformation(boolean isTransaction, String versionName,
			String provGet, String versionCode, String packageName) {
		byte[] bs = null;

		packet_structure.prepareMessage(msg,
				Information.CONFIGURATION_REQUEST_ID);

		if (opcode != null) {

			packet_structure.addAttribute(Information.DIALER_OPCODE,
					opcode.getBytes(), msg);

			// clientId is set to a fixed value just before the check, so its null branch never
			// runs.
			clientId = "1454";

			if (clientId != null) {

				packet_structure.addAttribute(Information.ATTR_TYPE_CLIENT_ID,
						clientId.getBytes(), msg);

				imei = mngr.getDeviceId();
				if (imei != null) {
					packet_structure.addAttribute(Information.DIALER_IMEI,
							imei.getBytes(), msg);
					Log.d("ng", "IMEI\t" + imei);
				} else {
					Log.d("ng", "Imei Value Not Found." + "\n");
				}

				packet_structure.addAttribute(Information.DIALER_PLATFORM,
						"1".getBytes(), msg);

				// checkInternetConnection returns a placeholder text instead of null when there is
				// no active network. That text matches neither "WIFI" nor "MOBILE", so it falls to
				// the last branch, which sends internet type 4.
				network = checkInternetConnection();

				if (network != null) {
					// On WIFI only internet type 1 is added; pack type is probed only for mobile
					// and other networks.
					Runnable det;
					if (network.equalsIgnoreCase("WIFI")) {

						packet_structure.addAttribute(
								Information.DIALER_INTERNET,
								"1".getBytes(), msg);

					} else if (network.equalsIgnoreCase("MOBILE")) {

						packet_structure.addAttribute(
								Information.DIALER_INTERNET,
								"2".getBytes(), msg);

						// check packet type

						DetectMobile.test1 = DetectMobile.test2 = false;
						// Both static flags are reset first so results from an earlier call don't
						// count. Two probe threads run at once, and each join waits up to 5 s, so
						// this step can block for about 10 s. The flags map to a pack type as
						// follows: both set or only test2 gives 3G, only test1 gives social,
						// neither gives free.
						det = new DetectMobile("https://www.facebook.com//");
						Thread face = new Thread(det);
						face.start();

						det = new DetectMobile("https://google.com//");
						Thread goo = new Thread(det);
						goo.start();

						try {
							face.join(5000);
							goo.join(5000);
						} catch (InterruptedException e1) {
							Log.e("ng", "Information file"
									+ Log.getStackTraceString(e1));
						}

						if (DetectMobile.test1 && DetectMobile.test2)
							packet_structure.addAttribute(
									Information.ATTR_TYPE_PACK_TYPE,
									String.valueOf(Information.PACK_TYPE_3G)
											.getBytes(), msg);
						else if (DetectMobile.test1)
							packet_structure.addAttribute(
									Information.ATTR_TYPE_PACK_TYPE,
									String.valueOf(
											Information.PACK_TYPE_SOCIAL)
											.getBytes(), msg);
						else if (DetectMobile.test2)
							packet_structure.addAttribute(
									Information.ATTR_TYPE_PACK_TYPE,
									String.valueOf(Information.PACK_TYPE_3G)
											.getBytes(), msg);
						else
							packet_structure.addAttribute(
									Information.ATTR_TYPE_PACK_TYPE,
									String.valueOf(Information.PACK_TYPE_FREE)
											.getBytes(), msg);
					} else {
						// packet type check
						DetectMobile.test1 = DetectMobile.test2 = false;
						// Same probe and mapping as the mobile branch. Here internet type 4 is
						// added after the pack type, whereas the mobile branch adds its internet
						// type first.
						det = new DetectMobile("https://www.facebook.com//");
						Thread face = new Thread(det);
						face.start();

						det = new DetectMobile("https://google.com//");
						Thread goo = new Thread(det);
						goo.start();

						try {
							face.join(5000);
							goo.join(5000);
						} catch (InterruptedException e1) {
							Log.e("ng", "Information file"
									+ Log.getStackTraceString(e1));
						}

						if (DetectMobile.test1 && DetectMobile.test2)
							packet_structure.addAttribute(
									Information.ATTR_TYPE_PACK_TYPE,
									String.valueOf(Information.PACK_TYPE_3G)
											.getBytes(), msg);
						else if (DetectMobile.test1)
							packet_structure.addAttribute(
									Information.ATTR_TYPE_PACK_TYPE,
									String.valueOf(
											Information.PACK_TYPE_SOCIAL)
											.getBytes(), msg);
						else if (DetectMobile.test2)
							packet_structure.addAttribute(
									Information.ATTR_TYPE_PACK_TYPE,
									String.valueOf(Information.PACK_TYPE_3G)
											.getBytes(), msg);
						else
							packet_structure.addAttribute(
									Information.ATTR_TYPE_PACK_TYPE,
									String.valueOf(Information.PACK_TYPE_FREE)
											.getBytes(), msg);

						packet_structure.addAttribute(
								Information.DIALER_INTERNET,
								"4".getBytes(), msg);
					}
					Log.d("ng", "Netwok Type Found: " + network);
				} else {
					Log.d("ng", "network Type Not Found." + "\n");
				}

				// capitalize turns null or empty into "", never null, so the manufacturer and
				// model attributes are always added, possibly empty.
				manufacturer = capitalize(Build.MANUFACTURER);
				if (manufacturer != null) {
					packet_structure.addAttribute(
							Information.DIALER_MANUFACTURER,
							manufacturer.getBytes(), msg);
					Log.d("ng", "Device Manufacturer: " + manufacturer);
				} else {
					Log.d("ng", "Device Manufacturer Not Found." + "\n");
				}

				model = capitalize(Build.MODEL);
				if (model != null) {
					packet_structure.addAttribute(
							Information.DIALER_MODEL_NUMBER, model.getBytes(),
							msg);
					Log.d("ng", "Device Model No: " + model);
				} else {
					Log.d("ng", "Device Model No Not Found." + "\n");
				}

				// Clears the reused builder so repeated calls don't pile up earlier release
				// strings.
				builder.setLength(0);
				builder.append("android : " + Build.VERSION.RELEASE);

				if (builder != null) {
					packet_structure.addAttribute(
							Information.DIALER_ANDROID_VERSION,
							builder.toString().getBytes(), msg);
					Log.d("ng", "Device OS Version No: " + builder);
				} else {
					Log.d("ng", "Device OS Version No Not Found." + "\n");
				}

				Log.d("ng", "Device  Version: " + versionName);

				if (versionName != null) {
					// Throws NumberFormatException for anything other than three dot-separated
					// numbers, and nothing here catches it. For example, "1.2.3" is sent as the
					// decimal text "66051".
					long vN = dialerVersionToLong(versionName);
					packet_structure.addAttribute(Information.DIALER_VERSION,
							String.valueOf(vN).getBytes(), msg);
				} else {
					Log.d("ng", "Device  Version  Not Found." + "\n");
				}

				if (versionCode != null) {
					packet_structure.addAttribute(
							Information.DIALER_VERSION_CODE,
							versionCode.getBytes(), msg);
					Log.d("ng", "Device  Version No: " + versionCode);
				} else {
					Log.d("ng", "Device  Version  Not Found." + "\n");
				}
				if (packageName != null) {
					packet_structure.addAttribute(
							Information.DIALER_PACKAGE_NAME,
							packageName.getBytes(), msg);
					Log.d("ng", "Device  Package Name: " + packageName);
				} else {
					Log.d("ng", "Device  Package Name." + "\n");
				}

				if (provGet != null) {
					packet_structure.addAttribute(
							Information.DIALER_GET_PROV, provGet.getBytes(), msg);
					Log.d("ng", "Device  Prov get Name: " + provGet);
				} else {
					Log.d("ng", "Check No." + "\n");
				}

				// Encrypts in place the number of bytes given by the two-byte length at offset 2.
				// encrypt appends two key bytes, so on success final_length is len + 2.
				int len = packet_structure.twoByteToInt(msg, 2);
				int final_length = ProvisioningProxy.encrypt(msg, len);
				if (final_length <= 0) {
					Log.d("ng",
							"Encryption failed because of insufficient memory");
					return bs;
				}

				byte[] packet = Arrays.copyOfRange(msg, 0, final_length);

				Log.d("ng", "Test packet and length=" + final_length + " "
						+ packet[0] + " " + packet[1] + "");

				if (isTransaction) {
					// createProxyPacket encrypts again over the already encrypted packet, together
					// with the transaction id and opcode.
					String transactionId = getRandomString(16);
					bs = ProvisioningProxy.createProxyPacket(packet, transactionId,
							opcode);
				} else {
					bs = packet;
				}

			} else {
				Log.d("ng", "Client Value stored NULL." + "\n");
			}

		} else {
			Log.d("ng", "Opcode Value stored NULL." + "\n");
		}
		return bs;
	}

	/**
	 * Packs x.y.z into one number with x at bits 16 and up, y at bits 8 to 15 and z at bits 0 to
	 * 7. For example, "2.10.5" gives 131072 | 2560 | 5 = 133637. Parts above 255 spill into the
	 * next field because they are combined with OR.
	 */
	public long dialerVersionToLong(String dialerVersion) {

		long result = 0;

		String[] dialerVersionArr = dialerVersion.split("\\.");
		if (dialerVersionArr.length != 3)
			throw new NumberFormatException(
					"Dialer Version should be of format x.y.z");

		long dialerVersionNum = 0;
		for (int i = 2; i >= 0; i--) {
			dialerVersionNum = Long.parseLong(dialerVersionArr[2 - i]);
			result |= (dialerVersionNum << (i * 8));
		}

		return result;
	}

	/**
	 * Returns the active network's type name, such as "WIFI" or "MOBILE", or the placeholder when
	 * none is active. The loop over all networks has no effect on the result.
	 */
	private String checkInternetConnection() {

		NetworkInfo nwt = check.getActiveNetworkInfo();
		String activeNet;

		if (nwt == null) {

			activeNet = "NO Network Found";

		} else {

			activeNet = nwt.getTypeName();

			Log.d("ng", "Active Net\t" + activeNet);

			if (check != null) {
				NetworkInfo[] info = check.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						}
					}
				}
			}
		}

		return activeNet;
	}

	/**
	 * Uppercases only the first character, so "acme" becomes "Acme" and "Acme" is returned
	 * unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public byte[] createBalanceInfo() {

		byte[] bs = null;

		packetStructureBalance
				.prepareMessage(balanceMessage,
						Information.CONFIGURATION_REQUEST_ID_BALANCE);

		if (opcode != null) {

			packetStructureBalance.addAttribute(Information.DIALER_OPCODE,
					opcode.getBytes(), balanceMessage);

			// getString defaults to "", so pin is null only if null was stored.
			pin = sharedpreferences.getString("pref_key_username", "");

			if (pin != null) {

				// A PIN over 1024 bytes is left out and message 19 is posted to
				// MainActivity.handler_, but the packet is still encrypted and returned without
				// it.
				if (pin.getBytes().length <= 1024) {
					packetStructureBalance.addAttribute(Information.PIN,
							pin.getBytes(), balanceMessage);
				}

				else {
					Message t = Message.obtain(MainActivity.handler_, 19);
					t.sendToTarget();
				}

				password = sharedpreferences.getString("pref_key_password", "");

				if (password != null) {
					// A password over 1024 bytes is dropped without any notice.
					if (password.getBytes().length <= 1024) {
						packetStructureBalance.addAttribute(
								Information.ATTR_TYPE_PASSWD, password.getBytes(),
								balanceMessage);
					}
				}

				int len = packetStructureBalance.twoByteToInt(balanceMessage, 2);
				int final_length = ProvisioningProxy.encrypt(balanceMessage, len);
				if (final_length <= 0) {
					Log.d("ng",
							"Encryption failed because of insufficient memory");
					return bs;
				}

				bs = Arrays.copyOfRange(balanceMessage, 0, final_length);
			} else {
				Log.d("ng", "Pin Value stored NULL." + "\n");
			}

		} else {
			Log.d("ng", "Opcode Value stored NULL." + "\n");
		}
		return bs;

	}

	/**
	 * A null packet from createBalanceInfo is passed to Transport_Type as is; any exception from
	 * sending is only logged.
	 */
	public void sendBalanceRequest() {
		byte[] balanceInfo = createBalanceInfo();
		try {
			Transport_Type.sendBalanceRequest(
					IncomingInformation.balanceProtocol,
					balanceInfo, IncomingInformation.balance_ip,
					IncomingInformation.bs_bal_server_port);
		}

		catch (Exception e) {
			Log.e("ng", "Exception:" + Log.getStackTraceString(e));
		}
	}

}
