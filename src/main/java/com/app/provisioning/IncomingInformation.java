/*
 * Decodes server responses made of a four-byte header (message id, total length) followed by
 * type-length-value attributes, and keeps what they carry in the fields of an IncomingInformation
 * instance. processInformation passes the bytes through ProvisioningProxy, walks the attributes of
 * the message id it finds, then hands the collected values to SettingsTunnel, writes some to the
 * default shared preferences and posts numbered messages to MainActivity.handler_. For a
 * configuration response it calls setSettingsAgain, which picks one signalling server by priority.
 * When the proxy flag and tunnel version allow, storeBsIpPort writes priority-ordered server, port
 * and protocol lists into preferences. processBalanceInformation reads a balance reply with the
 * same header layout, and static fields such as priorityCounter, stopProcess and hash1 are shared
 * by every instance and carry over between calls.
 */
package com.app.provisioning;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.app.zahinTel.MainActivity;

import java.util.HashSet;

import org.pjsip.pjsua2.SettingsTunnel;

public class IncomingInformation{
	/**
	 * Priority that setSettingsAgain looks for first. It is static, starts at 1 and rises by one
	 * on every call, so successive calls look for priority 1, 2, 3 and so on, counted across all
	 * instances.
	 */
	public static int priorityCounter = 1;

	public static int registrarEnabled = 0;
	public static String customLink;
	public String brandName , header, footer;
	/**
	 * Set to true when processBalanceInformation saves a balance text that differs from the stored
	 * one.
	 */
	public static boolean stopBalanceRequest;
	public static String balance;
	static String balance_ip;
	public static int balanceProtocol;
	static int bs_bal_server_port;
	int  bs_med_rtp_sin_send_single_rec, bs_med_rtp_enc, bs_med_rtp_ran_payload;
	
	/**
	 * Indexes already written to the list that storeBsIpPort is building, kept as strings; add
	 * returning false is how a repeat is detected.
	 */
	static HashSet<String> hash1 = new HashSet<String>();
	
	/**
	 * Static flag shared by all instances. It is set when a signalling server attribute or the
	 * terminating call mode fails its range check, and set again after the first configuration
	 * response is applied. While it is true, handler messages 13 and 12 at the end of switch and
	 * configuration responses are not posted.
	 */
	static boolean stopProcess;
/**
 * Reset to 0 each time a signalling priority attribute closes a server group.
 */
static int counter = 0;
public static boolean isBsEnabled = false;
/**
 * Set to true as soon as a provisioning payload decodes to a positive length, before its message
 * id is checked.
 */
public static boolean ignoreMoreReq = false;
	/**
	 * The last two names in this declaration are per-server arrays of ten slots, indexed like the
	 * other signalling arrays; the rest are single values for the whole configuration.
	 */
	int org_payload_frame_count,ter_payload_frame_count,org_send_packet_multiplier,ter_send_packet_multiplier,
    	pay_enc,pac_enc,rtp_header,rtp_header_max_len,rtp_footer,rtp_footer_max_len,org_jitter_buffer,
    	orgMediaChildCount,orgPacketPerPort,randomPacketPerOrgChild,terMediaChildCount,terPacketPerPort,randomPacketPerTerChild,
    	packetReceivePerChildCount[] = new int[10],childKeepAliveDuration[] = new int[10];
    int[][] portsSend;
	String pay_enc_key,rtp_header_key,rtp_footer_key,pac_enc_key;
	/**
	 * Number of signalling server groups completed so far. Attribute 21 stores a priority in slot
	 * k and then increments k, so per-server attributes always write to the slot of the group
	 * still open. k bounds every per-server loop, and once it reaches 10 later per-server
	 * attributes are skipped.
	 */
	public int k ;
	
	int orgPacketPerPortSignal,terPacketPerPortSignal,orgSignalCallMode,terSignalCallMode,terSignalChildCount;
	public String registrarIp;
	public int registrarPort;
	public int registrarProtocol;
	public int registrarInterval;
    public int switch_port;
    /**
     * Same role as k for alternate provisioning proxies: attribute 209 closes a group and
     * increments it, and 10 is its ceiling.
     */
    public int provProxyCounter;
    int payload_random = 0, payload_jumble = 0, seq_pos = 1, seq_inc = 1,call_mode, transportType_media, transportMode_media , rtp_application_proto, configCheckFailed, clientInvalid, frameCount, terCallMode, err_inv_opcode, err_inv_client, err_inv_act, sigAttemptCount;
    int bs_sig_enc, bs_sig_ena_flag;
    String configProvIp;
    boolean provProxyAlterFlag;
    /**
     * setSettingsAgain sets it to the server it applies and leaves it one past that server when it
     * returns.
     */
    public int ctr = 0; //pointer to the array
    public int updateAppFlag;
    public int tp_mode[] = new int[10];
    public String bss_ip[] = new String[10];
    public String provProxyIp[] = new String[10];
    /**
     * Ten slots per array, one per signalling server group, filled at index k; the _proxy arrays
     * on the next line do the same for alternate proxies at index provProxyCounter.
     */
    public int bs_sig_port_start[] = new int[10], bs_sig_port_end[] = new int[10], bs_sig_port3[] = new int[10], bs_sig_port4[] = new int[10], bs_sig_port5[] = new int[10] ;
    public int bs_sig_port_start_proxy[] = new int[10], bs_sig_port_end_proxy[] = new int[10], bs_sig_port3_proxy[] = new int[10], bs_sig_port4_proxy[] = new int[10], bs_sig_port5_proxy[] = new int[10] ;
    public int bs_sig_app_mode_proxy[] = new int[10], bs_sig_range_proxy[] =new int[10],tp_mode_proxy[] =new int[10];
    public int enc_type[] = new int[10];
    public String enc_key[] = new String[10];
    public int bs_sig_app_mode[] = new int[10], bs_sig_range[] =new int[10];
    int rtp_enc_enabled = 1;
    
    int diff_ip = 0;
    int silenceSuppression = 1;
    public int signallingChildCount[] = new int[10],signallingPacketsPerChild[] =  new int[10], signallingMode[] = new int[10];
    
    /**
     * Priorities count from 1. storeBsIpPort orders servers and proxies by them, and
     * setSettingsAgain matches bs_sig_priority against priorityCounter.
     */
    int bs_sig_priority[] = new int[10],bs_sig_priority_proxy[] = new int [10] ,provProxyPrio[] = new int[10];
    /**
     * Encoder packet time in milliseconds passed to SettingsTunnel.setEncoderPtime. A frame count
     * attribute in a switch response sets it to 20 per frame; 40 stays when none arrives.
     */
    int encodingPtime = 40;
    String ivr = "101";
    /**
     * Defaults to 3 and is reset to 3 when attribute 37 gives -1. A value below 5 makes
     * processInformation write NULL lists instead of calling storeBsIpPort.
     */
    int tunnelVersion = 3;
    
    int attrProvProxyFlag = 0;
    public int portSelection[] = new int [10], perPortRegCount[] = new int[10], regInterval[] = new int[10], dummyPacketFlag[] = new int[10], dummyInterval[] = new int[10], dummyPacketLengthStart[] = new int[10], dummyPacketLengthEnd[] = new int[10] ;
   /**
    * Values used when attributes 80 to 82 do not arrive; a zero length in attribute 81 or 82 also
    * falls back to 40 or 80.
    */
   int attrKamType = 0, attrKamMinLen = 40, attrKamMaxLen = 80;
   
   /**
    * Mic and speaker levels on a 1 to 9 scale; attribute values outside that range fall back to 4.
    */
   double loudMic = 4; 
    
    double loudSpeak = 4;
    
    int rtpEncryption = 0;
    /**
     * Used here only for twoByteToInt, which reads the header fields and every numeric attribute
     * value.
     */
    PacketStructure packet_structure = new PacketStructure();

    /**
     * Decodes one provisioning response and applies it. The bytes first go through
     * ProvisioningProxy (getProxyPacket when isBsSResponse, then decrypt), and a decoded length of
     * zero or less ends the call after a log line. Otherwise the message id picks which attribute
     * loop runs, and a shared tail then sets the encoder ptime, saves the IVR value, stores or
     * clears the server lists, and for id 512 sends the RTP, global and loudness settings. An
     * unknown id, or an unknown attribute in a 517 response, clears Transport_Type.provInfo, posts
     * message 15 and returns before that tail.
     */
    public void processInformation(byte [] providedData, int providedDataLength, boolean isBsSResponse){
		SharedPreferences.Editor editor;
	editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv).edit();
	// Saves the IP number one below Transport_Type.ipNumber, wrapping -1 to 6: ipNumber 3 saves 2,
	// ipNumber 0 saves 6. This runs before decoding, so it happens even when the payload is
	// rejected.
	int num = Transport_Type.ipNumber - 1;
	if(num < 0)
	{
		num = 6;
	}
	editor.putInt(Transport_Type.shIpnumber, num);
	editor.commit();
	
	Log.d("ng", "ipNumber at storing"+ Transport_Type.ipNumber);
	
	int decodedLen = 0;
    
    		Log.d("ng", "Provisioning Infocessing---");
    	
 if(isBsSResponse) {
  // For proxy responses the packet is unwrapped first. A null result clears
  // Transport_Type.provInfo and leaves decodedLen at 0, so the call stops at the check below.
  providedData = ProvisioningProxy.getProxyPacket(providedData,providedDataLength);
  
      if(providedData!=null)	
       decodedLen = ProvisioningProxy.decrypt(providedData,providedData.length);
      else
       Transport_Type.provInfo = null;
 }else {
	 // The parse below reads providedData itself, so the decoded bytes are expected in the array
	 // passed to decrypt. decodedLen is only compared with zero; the attribute loops are bounded
	 // by the length field in the header.
	 decodedLen = ProvisioningProxy.decrypt 
				(providedData, providedDataLength);
 }
 // A failed decode leaves every field, preference and handler untouched apart from the IP number
 // saved above.
 if(decodedLen<=0)
 {
  Log.d("ng", "Not decoded");
 }
 
    else
    {
    	ignoreMoreReq = true;
    Log.d("ng", "Provisioning Information Processing---");
     int indexParse = 0;
     // Header: two bytes of message id, then two bytes of message length, which bounds the
     // attribute loops. Attributes start at offset 4, set explicitly below.
     int message_id = packet_structure.twoByteToInt(providedData,indexParse);
    indexParse+=2;
    
     int message_length = packet_structure.twoByteToInt(providedData,indexParse);
     Log.d("ng", "Provisioning Response Message Length received: " + message_length);
      indexParse = 4;
      // A length of 4 or less is a header with no attributes. Then nothing is applied, and the
      // shared tail with the ptime, IVR and server lists is skipped as well.
      if(message_length<=4)
      {
       Log.d("ng", "Provisioning Response Packet Length:4. Ignoring Packet");
      }
      else
      {
     switch(message_id)
     {
    
     case 512:
    	 isBsEnabled = true;
    	 Log.d("ng", "Provisioning Response id:CONFIGURATION_RESPONSE_ID" );
         // Each attribute is a two-byte type, a two-byte length and then that many data bytes. The
         // loop stops at the first header or data block that would run past the array, and keeps
         // whatever was parsed before it.
         while(indexParse<message_length)
         {
          if(!fitsIn(providedData, indexParse, 4))
           break;
          int attrType = packet_structure.twoByteToInt(providedData,indexParse);
          indexParse+=2;
          int attrLength = packet_structure.twoByteToInt(providedData,indexParse);
          indexParse+=2;
          int indexData2 = indexParse;
          // At least two data bytes are required even when the declared length is 0 or 1, so a
          // two-byte numeric read at the data start stays inside the array.
          if(!fitsIn(providedData, indexData2, Math.max(attrLength, 2)))
           break;
          // indexParse moves past the data before the switch, so an attribute skipped by continue,
          // or one the switch does not know, still advances the parse.
          indexParse+=attrLength;
          // Once 10 groups are full, per-server attributes (21 to 36, 38 to 46) and proxy
          // attributes (200 to 209) are skipped so they do not write past the arrays. Global
          // attributes such as 37 are still read.
          if((k >= bs_sig_priority.length && ((attrType >= 21 && attrType <= 36) || (attrType >= 38 && attrType <= 46)))
                  || (provProxyCounter >= bs_sig_priority_proxy.length && attrType >= 200 && attrType <= 209))
           continue;
          switch(attrType)
          {
           case 3:
            // String attributes are decoded from exactly attrLength bytes with the platform
            // default charset.
            balance_ip = new String(providedData,indexData2,attrLength);
            Log.d("ng", "BYTESAVER_BALANCE_SERVER_IP is" + balance_ip);
            if(balance_ip == null)
             Message.obtain(MainActivity.handler_, 23).sendToTarget();
            break;

           case 4:
            // The port must be within 1 to 65535. A value outside that range is still kept, but
            // message 23 is posted, as for the balance protocol below, which must be within 1 to
            // 4.
            bs_bal_server_port = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_BALANCE_SERVER_PORT is " + bs_bal_server_port);
            if(bs_bal_server_port < 1 || bs_bal_server_port > 65535)
             Message.obtain(MainActivity.handler_, 23).sendToTarget();
            break;

           case 5:
            balanceProtocol = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BALANCE_PROTOCOL is " + balanceProtocol);
            if(balanceProtocol < 1 || balanceProtocol > 4)
             Message.obtain(MainActivity.handler_, 23).sendToTarget();
            break;

           case 6:
            // Stored as given; the value is not checked against a range.
            silenceSuppression = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_SILENCE_SUPPRESSION is " + silenceSuppression);
            break;

           case 7:
            // Kept in this instance and written to the pref_key_ivr preference in the shared tail,
            // so the default string is written when no attribute 7 arrives.
            ivr = new String(providedData,indexData2,attrLength);
            Log.d("ng", "CONFIG_IVR: " + ivr);
            break;

           case 12:
            brandName = new String(providedData,indexData2,attrLength);
            Log.d("ng", "BRAND_NAME is " + brandName);
            break;

           case 13:
            header = new String(providedData,indexData2,attrLength);
            Log.d("ng", "HEADER is " + header);
            break;

           case 14:
            footer = new String(providedData,indexData2,attrLength);
            Log.d("ng", "FOOTER is " + footer);
            break;

           case 15:
            attrProvProxyFlag = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_PROV_PROXY_FLAG is " + attrProvProxyFlag);
            break;

           case 17:
            // The two-byte value is stored in a double field; 0 or 10, for example, becomes 4.
            loudMic = packet_structure.twoByteToInt(providedData,indexData2);
            if(loudMic < 1 || loudMic > 9)
             loudMic = 4;
            Log.d("ng", "ATTR_TYPE_MIC_LEVEL is " + loudMic);
            break;

           case 18:
            loudSpeak = packet_structure.twoByteToInt(providedData,indexData2);
            if(loudSpeak < 1 || loudSpeak > 9)
             loudSpeak = 4;
            Log.d("ng", "ATTR_TYPE_SPEAKER_LEVEL is " + loudSpeak);
            break;

           case 21:
            // priority closes the attribute group of one signalling server
            bs_sig_priority[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_SIGNALLING_PRIORITY is " + bs_sig_priority[k]);
            // Incrementing k here means a group's other attributes must come before its priority.
            // Attributes sent after the last priority fill slot k, which k does not count, so the
            // loops over servers never read them.
            k++;
            counter = 0;
            break;

           case 22:
            // Only 1 and 2 are accepted. Any other value sets stopProcess and posts message 24,
            // the same response that the signalling IP and port checks below use.
            tp_mode[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_SIGNALLING_TRANSPORT_MODE is " + tp_mode[k]);
            if(tp_mode[k] < 1 || tp_mode[k] > 2)
            {
             stopProcess = true;
             Message.obtain(MainActivity.handler_, 24).sendToTarget();
            }
            break;

           case 23:
            bs_sig_app_mode[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_SIGNALLING_APPLICATION_MODE is " + bs_sig_app_mode[k]);
            break;

           case 25:
            bss_ip[k] = new String(providedData,indexData2,attrLength);
            Log.d("ng", "BYTESAVER_SIGNALLING_IP is " + bss_ip[k]);
            if(bss_ip[k] == null)
            {
             stopProcess = true;
             Message.obtain(MainActivity.handler_, 24).sendToTarget();
            }
            break;

           case 26:
            bs_sig_range[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_SIGNALLING_RANGEFLAG is " + bs_sig_range[k]);
            break;

           case 27:
            // Each of the five signalling ports must be within 1 to 65535; a value outside that
            // range is kept but sets stopProcess and posts 24.
            bs_sig_port_start[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_SIGNALLING_PORT_START is " + bs_sig_port_start[k]);
            if(bs_sig_port_start[k] < 1 || bs_sig_port_start[k] > 65535)
            {
             stopProcess = true;
             Message.obtain(MainActivity.handler_, 24).sendToTarget();
            }
            break;

           case 28:
            bs_sig_port_end[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_SIGNALLING_PORT_END is " + bs_sig_port_end[k]);
            if(bs_sig_port_end[k] < 1 || bs_sig_port_end[k] > 65535)
            {
             stopProcess = true;
             Message.obtain(MainActivity.handler_, 24).sendToTarget();
            }
            break;

           case 29:
            bs_sig_port3[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_SIGNALLING_PORT3 is " + bs_sig_port3[k]);
            if(bs_sig_port3[k] < 1 || bs_sig_port3[k] > 65535)
            {
             stopProcess = true;
             Message.obtain(MainActivity.handler_, 24).sendToTarget();
            }
            break;

           case 30:
            bs_sig_port4[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_SIGNALLING_PORT4 is " + bs_sig_port4[k]);
            if(bs_sig_port4[k] < 1 || bs_sig_port4[k] > 65535)
            {
             stopProcess = true;
             Message.obtain(MainActivity.handler_, 24).sendToTarget();
            }
            break;

           case 31:
            bs_sig_port5[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_SIGNALLING_PORT5 is " + bs_sig_port5[k]);
            if(bs_sig_port5[k] < 1 || bs_sig_port5[k] > 65535)
            {
             stopProcess = true;
             Message.obtain(MainActivity.handler_, 24).sendToTarget();
            }
            break;

           case 32:
            signallingMode[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_SIGNALLING_MODE is " + signallingMode[k]);
            break;

           case 33:
            signallingChildCount[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_SIGNALLING_CHILD_COUNT is " + signallingChildCount[k]);
            break;

           case 34:
            signallingPacketsPerChild[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_SIGNALLING_PACKETS_PER_CHILD is " + signallingPacketsPerChild[k]);
            break;

           case 35:
            enc_type[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ENCRYPTION_TYPE is " + enc_type[k]);
            break;

           case 36:
            enc_key[k] = new String(providedData,indexData2,attrLength);
            Log.d("ng", "ENCRYPTION_KEY received");
            break;

           case 37:
            // A -1 from the two-byte read is replaced by the default 3.
            tunnelVersion = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_TUNNEL_VERSION is " + tunnelVersion);
            if(tunnelVersion == -1)
             tunnelVersion = 3;
            break;

           case 38:
            perPortRegCount[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_PPRC is " + perPortRegCount[k]);
            break;

           case 39:
            regInterval[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_REG_INTERVAL is " + regInterval[k]);
            break;

           case 40:
            portSelection[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_PORT_SELECTION is " + portSelection[k]);
            break;

           case 41:
            dummyPacketFlag[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_DUMMY_PACKET is " + dummyPacketFlag[k]);
            break;

           case 42:
            dummyInterval[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_DUMMY_PACKET_INTERVAL is " + dummyInterval[k]);
            break;

           case 43:
            dummyPacketLengthStart[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_DUMMY_PACKET_START is " + dummyPacketLengthStart[k]);
            break;

           case 44:
            dummyPacketLengthEnd[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_DUMMY_PACKET_END is " + dummyPacketLengthEnd[k]);
            break;

           case 45:
            packetReceivePerChildCount[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_PRPC is " + packetReceivePerChildCount[k]);
            break;

           case 46:
            childKeepAliveDuration[k] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_CKAD is " + childKeepAliveDuration[k]);
            break;

           case 51:
            rtp_enc_enabled = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "RTP_ENCRYPTION_ENABLED is " + rtp_enc_enabled);
            break;

           case 52:
            call_mode = packet_structure.twoByteToInt(providedData,indexData2);
            // Each accepted call mode sets the media transport type, the transport mode and the
            // RTP application protocol that setSettingsAgain later passes to sendModesSettings.
            // Modes 12 to 18 give type 2 with protocol 0, and 22 gives type 1 with protocol 1. Any
            // other value leaves the previous three values unchanged and posts message 25; the
            // final log line runs in every case.
            if(call_mode == 12)
            {
             transportType_media = 2;
             transportMode_media = 1;
             rtp_application_proto = 0;
             Log.d("ng", "Test CALL_MODE is " + call_mode);
            }
            else if(call_mode == 13)
            {
             transportType_media = 2;
             transportMode_media = 0;
             rtp_application_proto = 0;
             Log.d("ng", "Test CALL_MODE is " + call_mode);
            }
            else if(call_mode == 14)
            {
             transportType_media = 2;
             transportMode_media = 6;
             rtp_application_proto = 0;
             Log.d("ng", "Test CALL_MODE is " + call_mode);
            }
            else if(call_mode == 15)
            {
             transportType_media = 2;
             transportMode_media = 4;
             rtp_application_proto = 0;
             Log.d("ng", "Test CALL_MODE is " + call_mode);
            }
            else if(call_mode == 16)
            {
             transportType_media = 2;
             transportMode_media = 2;
             rtp_application_proto = 0;
             Log.d("ng", "Test CALL_MODE is " + call_mode);
            }
            else if(call_mode == 17)
            {
             transportType_media = 2;
             transportMode_media = 3;
             rtp_application_proto = 0;
             Log.d("ng", "Test CALL_MODE is " + call_mode);
            }
            else if(call_mode == 18)
            {
             transportType_media = 2;
             transportMode_media = 18;
             rtp_application_proto = 0;
             Log.d("ng", "Test CALL_MODE is " + call_mode);
            }
            else if(call_mode == 22)
            {
             transportType_media = 1;
             transportMode_media = 22;
             rtp_application_proto = 1;
             Log.d("ng", "Test CALL_MODE is " + call_mode);
            }
            else
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            Log.d("ng", "CALL_MODE is " + call_mode);
            break;

           case 53:
            terCallMode = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "TER_CALL_MODE is " + terCallMode);
            // Accepted terminating modes are 9 to 18 and 22; for example, 20 sets stopProcess and
            // posts message 24.
            if(!((terCallMode >= 9 && terCallMode <= 18) || terCallMode == 22))
            {
             stopProcess = true;
             Message.obtain(MainActivity.handler_, 24).sendToTarget();
            }
            break;

           case 54:
            diff_ip = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "DIFF_IP_FOR_SEND_RECV is " + diff_ip);
            break;

           case 55:
            payload_random = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "PAYLOAD_RANDOM is " + payload_random);
            break;

           case 56:
            org_payload_frame_count = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ORG_PAYLOAD_FRAME_COUNT is " + org_payload_frame_count);
            break;

           case 57:
            org_send_packet_multiplier = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ORG_SEND_PACKET_MULTIPLIER is " + org_send_packet_multiplier);
            break;

           case 58:
            ter_payload_frame_count = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "TER_PAYLOAD_FRAME_COUNT is " + ter_payload_frame_count);
            break;

           case 59:
            ter_send_packet_multiplier = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "TER_SEND_PACKET_MULTIPLIER is " + ter_send_packet_multiplier);
            break;

           case 60:
            payload_jumble = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "PAYLOAD_JUMBLE is " + payload_jumble);
            // From here to attribute 72 an out-of-range value only posts message 25. The value is
            // still stored and later sent with the RTP settings.
            if(payload_jumble < 0 || payload_jumble > 3)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 61:
            seq_pos = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "SEQUENCE_POSITION is " + seq_pos);
            if(seq_pos < 1 || seq_pos > 4)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 62:
            seq_inc = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "SEQUENCE_INCREMENT is " + seq_inc);
            if(seq_inc < 1 || seq_inc > 3)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 63:
            pay_enc = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "PAYLOAD_ENCRYPTION is " + pay_enc);
            if(pay_enc < 0 || pay_enc > 3)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 64:
            pay_enc_key = new String(providedData,indexData2,attrLength);
            Log.d("ng", "PAYLOAD_ENCRYPTION_KEY received");
            if(pay_enc_key == null)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 65:
            rtp_header = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "RTP_HEADER is " + rtp_header);
            if(rtp_header < 0 || rtp_header > 2)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 66:
            rtp_header_key = new String(providedData,indexData2,attrLength);
            Log.d("ng", "RTP_HEADER_KEY is " + rtp_header_key);
            if(rtp_header_key == null)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 67:
            rtp_header_max_len = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "RTP_HEADER_MAX_LEN is " + rtp_header_max_len);
            // Maximum lengths must be within 0 to 128; in header and footer mode 2 they set how
            // far the keys are padded before sendRTPSettings.
            if(rtp_header_max_len < 0 || rtp_header_max_len > 128)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 68:
            rtp_footer = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "RTP_FOOTER is " + rtp_footer);
            if(rtp_footer < 0 || rtp_footer > 2)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 69:
            rtp_footer_key = new String(providedData,indexData2,attrLength);
            Log.d("ng", "RTP_FOOTER_KEY is " + rtp_footer_key);
            if(rtp_footer_key == null)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 70:
            rtp_footer_max_len = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "RTP_FOOTER_MAX_LEN is " + rtp_footer_max_len);
            if(rtp_footer_max_len < 0 || rtp_footer_max_len > 128)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 71:
            pac_enc = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "PACKET_ENCRYPTION is " + pac_enc);
            if(pac_enc < 0 || pac_enc > 3)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 72:
            pac_enc_key = new String(providedData,indexData2,attrLength);
            Log.d("ng", "PACKET_ENCRYPTION_KEY received");
            if(pac_enc_key == null)
             Message.obtain(MainActivity.handler_, 25).sendToTarget();
            break;

           case 73:
            org_jitter_buffer = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ORG_JITTER_BUFFER is " + org_jitter_buffer);
            break;

           case 74:
            orgMediaChildCount = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ORG_NUMOFPORTS is " + orgMediaChildCount);
            break;

           case 75:
            orgPacketPerPort = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ORG_PACKET_PER_PORT is " + orgPacketPerPort);
            break;

           case 76:
            randomPacketPerOrgChild = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_RANDOM_PACKET_PER_ORGCHILD is " + randomPacketPerOrgChild);
            break;

           case 77:
            terMediaChildCount = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "TER_NUMOFPORTS is " + terMediaChildCount);
            break;

           case 78:
            terPacketPerPort = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "TER_PACKET_PER_PORT is " + terPacketPerPort);
            break;

           case 79:
            randomPacketPerTerChild = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "CONFIG_RANDOM_PACKET_PER_TERCHILD is " + randomPacketPerTerChild);
            break;

           case 80:
            attrKamType = packet_structure.twoByteToInt(providedData,indexData2);
            if(attrKamType < 0 || attrKamType > 2)
             attrKamType = 0;
            Log.d("ng", "ATTR_TYPE_KAM_TYPE is " + attrKamType);
            break;

           case 81:
            attrKamMinLen = packet_structure.twoByteToInt(providedData,indexData2);
            // The minimum is capped at 900 and the maximum at 1000, with 0 replaced by the
            // defaults. If the minimum ends up above the maximum, setSettingsAgain swaps them.
            if(attrKamMinLen > 900)
             attrKamMinLen = 900;
            if(attrKamMinLen == 0)
             attrKamMinLen = 40;
            Log.d("ng", "ATTR_TYPE_KAM_MIN_LEN is " + attrKamMinLen);
            break;

           case 82:
            attrKamMaxLen = packet_structure.twoByteToInt(providedData,indexData2);
            if(attrKamMaxLen > 1000)
             attrKamMaxLen = 1000;
            if(attrKamMaxLen == 0)
             attrKamMaxLen = 80;
            Log.d("ng", "ATTR_TYPE_KAM_MAX_LEN is " + attrKamMaxLen);
            break;

           case 100:
            // The data is a list of 8-byte address entries that getBackIpString turns into text,
            // which is then handed to FileManager.storeData.
            byte[] configIp = new byte[attrLength];
            System.arraycopy(providedData, indexData2, configIp, 0, attrLength);
            configProvIp = getBackIpString(configIp);
            Log.d("ng", "CONFIG_PROVISIONING_STRING is " + configProvIp);
            FileManager fm = new FileManager(MainActivity.conProv);
            fm.storeData(configProvIp);
            break;

           case 200:
            // Proxy attributes fill slot provProxyCounter of the proxy arrays. Unlike the
            // signalling ports, the proxy ports are not range-checked here.
            tp_mode_proxy[provProxyCounter] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_TRANSPORT_PROTOCOL is " + tp_mode_proxy[provProxyCounter]);
            break;

           case 201:
            bs_sig_app_mode_proxy[provProxyCounter] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_APPLICATION_PROTOCOL is " + bs_sig_app_mode_proxy[provProxyCounter]);
            break;

           case 202:
            provProxyIp[provProxyCounter] = new String(providedData,indexData2,attrLength);
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_RELAY_IP is " + provProxyIp[provProxyCounter]);
            if(provProxyIp[provProxyCounter] == null)
            {
             stopProcess = true;
             Message.obtain(MainActivity.handler_, 24).sendToTarget();
            }
            break;

           case 203:
            bs_sig_range_proxy[provProxyCounter] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT_RANGE_FLAG is " + bs_sig_range_proxy[provProxyCounter]);
            break;

           case 204:
            bs_sig_port_start_proxy[provProxyCounter] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT1 is " + bs_sig_port_start_proxy[provProxyCounter]);
            break;

           case 205:
            bs_sig_port_end_proxy[provProxyCounter] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT2 is " + bs_sig_port_end_proxy[provProxyCounter]);
            break;

           case 206:
            bs_sig_port3_proxy[provProxyCounter] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT3 is " + bs_sig_port3_proxy[provProxyCounter]);
            break;

           case 207:
            bs_sig_port4_proxy[provProxyCounter] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT4 is " + bs_sig_port4_proxy[provProxyCounter]);
            break;

           case 208:
            bs_sig_port5_proxy[provProxyCounter] = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT5 is " + bs_sig_port5_proxy[provProxyCounter]);
            break;

           case 209:
            // priority closes the attribute group of one alternate proxy
            bs_sig_priority_proxy[provProxyCounter] = packet_structure.twoByteToInt(providedData,indexData2);
            // Once any proxy group closes, storeBsIpPort appends the proxy entries after the
            // signalling entries in each list.
            provProxyAlterFlag = true;
            Log.d("ng", "ATTR_TYPE_ALTERNATE_PROV_PROXY_PRIORITY is " + bs_sig_priority_proxy[provProxyCounter]);
            provProxyCounter++;
            break;

           case 210:
            sigAttemptCount = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "ATTR_TYPE_HIT_ON_ALTERNATE_PROV_PROXY is " + sigAttemptCount);
            break;

           case 1297:
            bs_med_rtp_sin_send_single_rec = packet_structure.twoByteToInt(providedData,indexData2);
            Log.d("ng", "BYTESAVER_MEDIA_RTP_SINGLE_SEND_SINGLE_RECEIVE is " + bs_med_rtp_sin_send_single_rec);
            break;
          }
         }
         break;
     
     case 1024:
    	 // Message 13 is posted before the error attributes are read. Then 21, 32 or 22 is posted
    	 // for each error type found, and unknown types are passed over.
    	 Message myMTest = Message.obtain(MainActivity.handler_, 13);
   		myMTest.sendToTarget(); 
         Log.d("ng", "Provisioning Response CONFIGURATION_RESPONSE_ID_ERROR_DETAILS" );
         
         while(indexParse<message_length)
         {
          if(!fitsIn(providedData, indexParse, 4))
           break;
          int errorType = packet_structure.twoByteToInt(providedData,indexParse);
          Log.d("ng", "Attribute Type is " + errorType);
          indexParse+=2;
          int errorLength = packet_structure.twoByteToInt(providedData,indexParse);
        
          indexParse+=2;
          int indexData = indexParse;
          if(!fitsIn(providedData, indexData, Math.max(errorLength, 2)))
           break;
          indexParse+=errorLength;
          switch(errorType)
          {
           case 1280:
            err_inv_opcode = packet_structure.twoByteToInt(providedData,indexData);
            Log.d("ng", "ERROR_INVAILD_OPCODE is " + err_inv_opcode );
            Message m1 = Message.obtain(MainActivity.handler_, 21);
             m1.sendToTarget();
            
            break;
            
           case 1281:
        	   clientInvalid = packet_structure.twoByteToInt(providedData,indexData);
            Log.d("ng", "ATTR_TYPE_INVALID_OPCODE_CORR_TO_CLIENT_ID is " + clientInvalid );
            // Message 32 is posted only when the value is exactly 1; any other value is just
            // stored.
            if(clientInvalid == 1){
            Message m_ = Message.obtain(MainActivity.handler_, 32);
                      m_.sendToTarget();
            }
            break;
            
           case 1283:
            err_inv_client = packet_structure.twoByteToInt(providedData,indexData);
            Log.d("ng", "ERROR_INVALID_REQUEST is " + err_inv_client );
            Message m2 = Message.obtain(MainActivity.handler_, 22);
             m2.sendToTarget();
            
            break;
                
          }
         }
         break;

     case 513:
    	 // A switch response turns isBsEnabled off, and the shared tail calls makeBsEnable(0).
    	 isBsEnabled = false;
    	 Log.d("ng", "Provisioning Response id:CONFIGURATION_RESPONSE_ID_SWITCH_DETAILS" );
         while(indexParse<message_length)
         {
          if(!fitsIn(providedData, indexParse, 4))
           break;
          int switchVarType = packet_structure.twoByteToInt(providedData,indexParse);
          Log.d("ng", "Attribute Type is " + switchVarType);
          indexParse+=2;
          int switchVarLength = packet_structure.twoByteToInt(providedData,indexParse);
          indexParse+=2;
          int indexData1 = indexParse;
          if(!fitsIn(providedData, indexData1, Math.max(switchVarLength, 2)))
           break;
          indexParse+=switchVarLength;
          // The switch IP goes into bss_ip[k] without moving k, so it fills the slot of the group
          // still open; the guard stops a k of 10 from indexing past the array.
          if(switchVarType == 1 && k >= bss_ip.length)
           continue;
          switch(switchVarType)
          {
           case 1:
        	   bss_ip[k] =  new String(providedData,indexData1,switchVarLength);
        	   Log.d("ng", "SWITCH_IP: " + bss_ip[k]);
            break;
            
           case 2:
           switch_port = packet_structure.twoByteToInt(providedData,indexData1);
            Log.d("ng", "SWITCH_PORT: " + switch_port);
            break;
            

           case 3:
        	 balance_ip = new String(providedData,indexData1,switchVarLength);
              Log.d("ng", "BYTESAVER_BALANCE_SERVER_IP is" + balance_ip);
        	   if(balance_ip== null)
         		 {
         			 Message message2 = Message.obtain(MainActivity.handler_, 23);
               		 message2.sendToTarget();	
         		 }
        	 break;
            
           case 4:
        	  bs_bal_server_port = packet_structure.twoByteToInt(providedData,indexData1);
           Log.d("ng", "BYTESAVER_BALANCE_SERVER_PORT is " + bs_bal_server_port);
        	   if(bs_bal_server_port < 1 || bs_bal_server_port > 65535)
   	    		 {
   	    			 Message message2 = Message.obtain(MainActivity.handler_, 23);
   	          		 message2.sendToTarget();	
   	    		 }
            break;
            
           case 5:
        	   balanceProtocol = packet_structure.twoByteToInt(providedData,indexData1);
            Log.d("ng", "BALANCE_PROTOCOL is " + balanceProtocol);
        	   if(balanceProtocol < 1 || balanceProtocol > 4)
   	    		 {
   	    			 Message message2 = Message.obtain(MainActivity.handler_, 23);
   	          		 message2.sendToTarget();	
   	    		 }
            break;

            
           case 6:
            silenceSuppression = packet_structure.twoByteToInt(providedData,indexData1);
            Log.d("ng", "CONFIG_SILENCE_SUPPRESSION is " + silenceSuppression);
            break;
            
           case 7:
             {
              ivr = new String(providedData,indexData1,switchVarLength);
              Log.d("ng", "ivr: " + ivr);
             }
            break;

        case 8:
                frameCount = packet_structure.twoByteToInt(providedData,indexData1);
                // A frame count of 3 gives a 60 ms ptime; zero or a negative value leaves the
                // previous ptime.
                if(frameCount>0)
                encodingPtime = frameCount * 20;
                Log.d("ng", "CONFIG_FRAME_COUNT is " + frameCount);
                break;
               
                
           case 12:
            brandName = new String(providedData,indexData1,switchVarLength);
            Log.d("ng", "BRAND_NAME is " + brandName);
            break;
          
          case 13:
        	  header = new String(providedData,indexData1,switchVarLength);
            Log.d("ng", "HEADER is " + header);
            break;
            
           case 14:
        	   footer = new String(providedData,indexData1,switchVarLength);
            Log.d("ng", "FOOTER is " + footer);
            break;
           }
         }
         // Messages 13 and 12 are posted here only while stopProcess is false, and this path does
         // not set stopProcess itself.
         if(!stopProcess){
         Message mT = Message.obtain(MainActivity.handler_, 13);
       	 mT.sendToTarget(); 
         Message mf = Message.obtain(MainActivity.handler_, 12);
       	 mf.sendToTarget(); 
         }
         break;

        case 517:
        	// Message 13 is posted first. Attribute 1 then posts 35, and any other attribute
        	// aborts the whole response, just as an unknown message id would.
        	Message mCheck = Message.obtain(MainActivity.handler_, 13);
        	mCheck.sendToTarget();
            while(indexParse<message_length)
            {
             if(!fitsIn(providedData, indexParse, 4))
              break;
             int checkVarType = packet_structure.twoByteToInt(providedData,indexParse);
             Log.d("provlog", "Attribute Type is " + checkVarType);
             indexParse+=2;
             int checkVarLength = packet_structure.twoByteToInt(providedData,indexParse);
             indexParse+=2;
             int indexData3 = indexParse;
             if(!fitsIn(providedData, indexData3, Math.max(checkVarLength, 2)))
              break;
             indexParse+=checkVarLength;
             switch(checkVarType)
             {
              case 1:
               configCheckFailed = packet_structure.twoByteToInt(providedData,indexData3);
               Log.d("provlog", "CONFIG_DIALER_CHECKSUM_FAILED is " + configCheckFailed );
               Message.obtain(MainActivity.handler_, 35).sendToTarget();
               break;

              default:
               Transport_Type.provInfo = null;
               Message.obtain(MainActivity.handler_, 15).sendToTarget();
               Log.d("ng", "Invalid Message Type" );
               return;
             }
            }
          break;      

        case 515:
        	
        Log.d("provlog", "Provisioning Response CONFIG_RESPONSE_BRAND_EXPIRED" );
            while(indexParse<message_length)
            {
             if(!fitsIn(providedData, indexParse, 4))
              break;
             int brandVarType = packet_structure.twoByteToInt(providedData,indexParse);
             Log.d("provlog", "Attribute Type is " + brandVarType);
             indexParse+=2;
             int brandVarLength = packet_structure.twoByteToInt(providedData,indexParse);
             indexParse+=2;
             int indexData1 = indexParse;
             // Only the declared length is checked here, because the one attribute handled is read
             // as a string.
             if(!fitsIn(providedData, indexData1, brandVarLength))
              break;
             indexParse+=brandVarLength;
             switch(brandVarType)
             {
             
              case 12:
               
               brandName = new String(providedData,indexData1,brandVarLength);
               Log.d("provlog", "BRAND_NAME is " + brandName);
               break;              
             }
            }
            break;
                    
        default:
         Transport_Type.provInfo = null;
         Message m1 = Message.obtain(MainActivity.handler_, 15 );
		 m1.sendToTarget();
         Log.d("ng", "Invalid Message Type" );
         return;
        }
      
        // This shared tail runs for every message id that did not return. The ptime and the IVR
        // string are applied even when no attribute set them, so the defaults 40 and "101" are
        // used in that case.
        SettingsTunnel.setEncoderPtime(encodingPtime);
        SharedPreferences sharedPreferencesTest = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
	     SharedPreferences.Editor editorTest = sharedPreferencesTest.edit();
	     editorTest.putString("pref_key_ivr", ivr);
	     editorTest.commit();
      
        // The server lists are built only when attribute 15 was exactly 1 and the tunnel version
        // is 5 or higher. Otherwise the four list keys get the string NULL, which replaces lists
        // saved from an earlier response.
        if(attrProvProxyFlag != 1 || tunnelVersion<5)
        {
        	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
     	    editorTest = sharedPreferences.edit();
     	    editorTest.putString(MainActivity.portStore,"NULL");
     	    editorTest.putString(MainActivity.InterProto,"NULL");
     	    editorTest.putString(MainActivity.protoStore,"NULL");
     	    editorTest.putString(MainActivity.appProtoStore,"NULL");
     	    editorTest.commit();
        }
        else
        {
        	storeBsIpPort();
        }
         
        	// Only a configuration response reaches the RTP, global and loudness settings. 515
        	// just posts message 13, and the switch, checksum and error responses call
        	// makeBsEnable(0).
        	if(message_id == 512)
         	{
         	int rtp_len_send = 0;
         	int rtp_len_rec = 0;
         	// Header mode 1 reports the key's own length, and mode 2 reports the configured
         	// maximum, the key (none counts as empty) left-padded with '0' up to it. Any other mode
         	// leaves the length at 0. The footer follows the same rule.
         	if(rtp_header_key != null && rtp_header==1)
         	{
         		rtp_len_send = rtp_header_key.length();
         	}
         	if (rtp_header==2) {
                if (rtp_header_key == null)
                    rtp_header_key = "";
                // For a maximum length of 6 and the key "AB", this loop prepends four zeros,
                // giving "0000AB". A key already at or above the maximum is left as it is, while
                // the reported length is still the maximum.
                for (int i = rtp_header_key.length(); i < rtp_header_max_len; i++) {
                    rtp_header_key = "0" + rtp_header_key;
                }
                rtp_len_send = rtp_header_max_len;
            }
         	if(rtp_footer_key != null && rtp_footer==1)
         	{
         		rtp_len_rec = rtp_footer_key.length();
         	}
                if (rtp_footer==2) {
                if (rtp_footer_key == null)
                    rtp_footer_key = "";
                for (int i = rtp_footer_key.length(); i < rtp_footer_max_len; i++) {
                    rtp_footer_key = "0" + rtp_footer_key;
                }
                rtp_len_rec = rtp_footer_max_len;
         	}
         	// A key that never arrived is passed as null with a length of 0.
         	int pac_enc_key_len = 0;
         	if(pac_enc_key==null)
          		pac_enc_key_len=0;
          	else
          		pac_enc_key_len = pac_enc_key.length();
         	int pay_enc_key_len = 0;
         	if(pay_enc_key==null)
  	    		pay_enc_key_len=0;
  	    	else
  	    		pay_enc_key_len = pay_enc_key.length();
         	SettingsTunnel.sendRTPSettings(payload_random, org_payload_frame_count, ter_payload_frame_count, payload_jumble, seq_pos, seq_inc, pay_enc, rtp_header, rtp_footer,
                pac_enc, rtp_header_key, rtp_len_send, rtp_footer_key, rtp_len_rec, pac_enc_key,pac_enc_key_len,pay_enc_key,pay_enc_key_len,
                org_send_packet_multiplier,ter_send_packet_multiplier,org_jitter_buffer);
         	
         SettingsTunnel.makeBsEnable(1);
         // setSettingsAgain is given this instance, while storeBsIpPort above read
         // Transport_Type.provInfo instead.
         setSettingsAgain(this);
             
                 // Loudness factors: level 9 gives 1 + 5/10 = 1.5, level 1 gives 0.7, and the
                 // default 4 gives 1.0. The division is done in double because the levels are
                 // doubles.
                 sharedPreferencesTest = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
                 // levels arrive on a 1..9 scale with 4 as neutral
                 SettingsTunnel.setLoudnessValue(1 + ((loudMic - 4) / 10), 1 + ((loudSpeak - 4) / 10));
                    
                        // Jitter analysis follows the debug preference and is passed as 1 or 0.
                        int jitterValue = sharedPreferencesTest.getBoolean("pref_key_debug",false) ? 1 : 0;
                        SettingsTunnel.setJitterAnalysis(jitterValue);
         
         // After the first applied configuration, stopProcess stays true, so later configuration
         // and switch responses no longer post messages 13 and 12 at this point.
         if(!stopProcess){
        	 stopProcess = true;
        	 Message mT1 = Message.obtain(MainActivity.handler_, 13);
        	 mT1.sendToTarget(); 
          Message mf = Message.obtain(MainActivity.handler_, 12);
        	 mf.sendToTarget(); 
          }
        }
        else if(message_id  == 515)
        {
        	Message m1 = Message.obtain(MainActivity.handler_, 13);
            m1.sendToTarget();
        }
         else{SettingsTunnel.makeBsEnable(0);
         }
    }
    }
   } 
  
    /**
     * True when length bytes starting at index lie inside data. Writing index <= data.length -
     * length avoids an overflow of index + length, and a negative length or index fails. Example:
     * with 10 bytes, index 8 and length 2 pass, but index 9 fails.
     */
    private static boolean fitsIn(byte[] data, int index, int length) {
        return length >= 0 && index >= 0 && index <= data.length - length;
    }

    public String getBackIpString(byte[] ipArr){
	int len = ipArr.length;
	int ind =0;
	int byte1,byte2,byte3,byte4,port1,port2,proType,proFamily;
	String ip = "";
	int port;
	String finalStr = "";
	// each entry: 4 address bytes, 2 port bytes, protocol, priority
	for(ind=0; ind + 8 <= len;){
		 ip = "";
	 byte1 = ipArr[ind++]&0xFF;
	 ip = ip + byte1;
	 byte2 = ipArr[ind++]&0xFF;
	 ip = ip +"."+byte2;
	 byte3 = ipArr[ind++]&0xFF;
	 ip = ip +"."+byte3;
	 byte4 = ipArr[ind++]&0xFF;
	 ip = ip +"."+byte4;
	 
	 // High byte shifted left by 8 and ORed with the low byte: 0x13 and 0xC4 give 4864 + 196 =
	 // 5060.
	 port1 = (ipArr[ind++]&0xFF)<<8;
	 port2 = (ipArr[ind++]&0xFF);
     
     port = port1 | port2;
     
     proType = ipArr[ind++];
     
     proFamily = ipArr[ind++];
     
     
     finalStr = finalStr + ip + ":" + port + ":" + proType + ":" + proFamily + ";";
	}
	
	return finalStr;
} 
    
    
    public void storeBsIpPort()
    {
    	try {
        	SharedPreferences sharedPreferencesTest = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
   	     SharedPreferences.Editor editorTest = sharedPreferencesTest.edit();
   	     editorTest.putInt(MainActivity.sigAttempt, sigAttemptCount);
   	     IncomingInformation obj = Transport_Type.provInfo;
   	     int he = 1; // Highest priority
   	    int checkVal = 1;
   	    boolean testFlag;
   	    StringBuilder str = new StringBuilder();
   	    hash1.removeAll(hash1);
   	 while (checkVal<=obj.k) {
            testFlag=false;
            for (int i = 0; i < obj.k; i++) {
                if (obj.bs_sig_priority[i] == he) {
                    hash1.add(String.valueOf(i));
                    str.append(obj.bss_ip[i]);
                    str.append(";");
                    testFlag=true;
                    checkVal++;
                    he++;
                }
                else if (obj.bs_sig_priority[i] < he && hash1.add(String.valueOf(i))) {
                    str.append(obj.bss_ip[i]);
                    str.append(";");
                    checkVal++;
                }
            }
            if (!testFlag) {
            	he++;
                str.append("0.0.0.0");
                str.append(";");
            }
        }
   	 
   	// hash1 holds the indexes of the servers already in the list, so a server of a priority that
   	// was passed is added once. It is static and emptied before every list.
   	hash1.removeAll(hash1);
   	 if(obj.provProxyAlterFlag)
        {
         he = 1;
         checkVal = 1;
     	 // The proxies are ordered the same way from priority 1, using bs_sig_priority_proxy and
     	 // provProxyCounter.
     	 while (checkVal<=obj.provProxyCounter) {
                testFlag=false;
                for (int i = 0; i < obj.provProxyCounter; i++) {
                    if (obj.bs_sig_priority_proxy[i] == he) {
                        hash1.add(String.valueOf(i));
                        str.append(obj.provProxyIp[i]);
                        str.append(";");
                        testFlag=true;
                        checkVal++;
                        he++;
                    }
                    else if (obj.bs_sig_priority_proxy[i] < he && hash1.add(String.valueOf(i))) {
                        str.append(obj.provProxyIp[i]);
                        str.append(";");
                        checkVal++;
                    }
                }
                if (!testFlag) {
                	he++;
                    str.append("0.0.0.0");
                    str.append(";");
                }
            }
        }
   	 
       Log.d("ng", " FILL IP  " + str.toString());
       // Proxy entries follow the signalling entries in the same string, with no separator between
       // the two parts other than the usual semicolon.
       editorTest.putString(MainActivity.InterProto,str.toString());   	 
   	/* store ports **/
       
     he = 1;
     // Each port entry starts with the range flag. With flag 1 it holds start and end, as
     // "1:5000:5010;". With any other flag, every port from start to port5 that lies in 1 to 65534
     // is written with a trailing colon, as "0:5060:5070:;". Ports of 0 or 65535 are left out, and
     // a missing priority writes "0;".
     StringBuilder str1 = new StringBuilder();
   checkVal = 1;
   hash1.removeAll(hash1);
	 while (checkVal<=obj.k) {
          testFlag=false;
          for (int i = 0; i < obj.k; i++) {
              if (obj.bs_sig_priority[i] == he) {
                  hash1.add(String.valueOf(i));
                  str1.append(obj.bs_sig_range[i]);
                  str1.append(":");
                  checkVal++;
                  if(obj.bs_sig_range[i]==1){
                	  if(obj.bs_sig_port_start[i]>0 && obj.bs_sig_port_start[i]<65535){
                	  str1.append(obj.bs_sig_port_start[i]);
                	  str1.append(":");
                	  }
                	  if(obj.bs_sig_port_end[i]>0 && obj.bs_sig_port_end[i]<65535){
                	  str1.append(obj.bs_sig_port_end[i]);}
                  }else{
                	  if(obj.bs_sig_port_start[i]>0 && obj.bs_sig_port_start[i]<65535){
                    	  str1.append(obj.bs_sig_port_start[i]);
                    	  str1.append(":");
                      }
                      if(obj.bs_sig_port_end[i]>0 && obj.bs_sig_port_end[i]<65535){
                      	  str1.append(obj.bs_sig_port_end[i]);
                          str1.append(":");
                      }
                      if(obj.bs_sig_port3[i]>0 && obj.bs_sig_port3[i]<65535){
                    	  str1.append(obj.bs_sig_port3[i]);
                    	  str1.append(":");
                      }
                      if(obj.bs_sig_port4[i]>0 && obj.bs_sig_port4[i]<65535){
                    	  str1.append(obj.bs_sig_port4[i]);
                    	  str1.append(":");
                      }
                      if(obj.bs_sig_port5[i]>0 && obj.bs_sig_port5[i]<65535){
                    	  str1.append(obj.bs_sig_port5[i]);
                    	  str1.append(":");
                      }
                	  
                  }
                  str1.append(";");
                  testFlag=true;
                  he++;
              }
              else if (obj.bs_sig_priority[i] < he && hash1.add(String.valueOf(i))) {
            	  str1.append(obj.bs_sig_range[i]);
                  str1.append(":");
                  checkVal++;
                  if(obj.bs_sig_range[i]==1){
                	  if(obj.bs_sig_port_start[i]>0 && obj.bs_sig_port_start[i]<65535){
                	  str1.append(obj.bs_sig_port_start[i]);
                	  str1.append(":");
                	  }
                	  if(obj.bs_sig_port_end[i]>0 && obj.bs_sig_port_end[i]<65535){
                	  str1.append(obj.bs_sig_port_end[i]);
                	  }
                  }else{
                	  if(obj.bs_sig_port_start[i]>0 && obj.bs_sig_port_start[i]<65535){
                    	  str1.append(obj.bs_sig_port_start[i]);
                    	  str1.append(":");
                      }
                      if(obj.bs_sig_port_end[i]>0 && obj.bs_sig_port_end[i]<65535){
                      	  str1.append(obj.bs_sig_port_end[i]);
                          str1.append(":");
                      }
                      if(obj.bs_sig_port3[i]>0 && obj.bs_sig_port3[i]<65535){
                    	  str1.append(obj.bs_sig_port3[i]);
                    	  str1.append(":");
                      }
                      if(obj.bs_sig_port4[i]>0 && obj.bs_sig_port4[i]<65535){
                    	  str1.append(obj.bs_sig_port4[i]);
                    	  str1.append(":");
                      }
                      if(obj.bs_sig_port5[i]>0 && obj.bs_sig_port5[i]<65535){
                    	  str1.append(obj.bs_sig_port5[i]);
                    	  str1.append(":");
                      }
                	  
                  }
                  str1.append(";");
                  
              }
          }
          if (!testFlag) {
          	he++;
              str1.append("0");
              str1.append(";");
          }
      }
   	 hash1.removeAll(hash1);
       
       if(obj.provProxyAlterFlag)
       {
       he = 1;
      checkVal = 1;
   	 while (checkVal<=obj.provProxyCounter) {
              testFlag=false;
              for (int i = 0; i < obj.provProxyCounter; i++) {
                  if (obj.bs_sig_priority_proxy[i] == he) {
                      hash1.add(String.valueOf(i));
                      str1.append(obj.bs_sig_range_proxy[i]);
                      str1.append(":");
                      checkVal++;
                      if(obj.bs_sig_range_proxy[i]==1){
                    	  if(obj.bs_sig_port_start_proxy[i]>0 && obj.bs_sig_port_start_proxy[i]<65535){
                    	  str1.append(obj.bs_sig_port_start_proxy[i]);
                    	  str1.append(":");
                    	  }
                    	  if(obj.bs_sig_port_end_proxy[i]>0 && obj.bs_sig_port_end_proxy[i]<65535){
                    	  str1.append(obj.bs_sig_port_end_proxy[i]);
                    	  }
                      }else{
                    	  if(obj.bs_sig_port_start_proxy[i]>0 && obj.bs_sig_port_start_proxy[i]<65535){
                        	  str1.append(obj.bs_sig_port_start_proxy[i]);
                        	  str1.append(":");
                          }
                          if(obj.bs_sig_port_end_proxy[i]>0 && obj.bs_sig_port_end_proxy[i]<65535){
                          	  str1.append(obj.bs_sig_port_end_proxy[i]);
                              str1.append(":");
                          }
                          if(obj.bs_sig_port3_proxy[i]>0 && obj.bs_sig_port3_proxy[i]<65535){
                        	  str1.append(obj.bs_sig_port3_proxy[i]);
                        	  str1.append(":");
                          }
                          if(obj.bs_sig_port4_proxy[i]>0 && obj.bs_sig_port4_proxy[i]<65535){
                        	  str1.append(obj.bs_sig_port4_proxy[i]);
                        	  str1.append(":");
                          }
                          if(obj.bs_sig_port5_proxy[i]>0 && obj.bs_sig_port5_proxy[i]<65535){
                        	  str1.append(obj.bs_sig_port5_proxy[i]);
                        	  str1.append(":");
                          }
                    	  
                      }
                      str1.append(";");
                      testFlag=true;
                      he++;
                  }
                  else if (obj.bs_sig_priority_proxy[i] < he && hash1.add(String.valueOf(i))) {
                	  str1.append(obj.bs_sig_range_proxy[i]);
                      str1.append(":");
                      checkVal++;
                      if(obj.bs_sig_range_proxy[i]==1){
                    	  if(obj.bs_sig_port_start_proxy[i]>0 && obj.bs_sig_port_start_proxy[i]<65535){
                    	  str1.append(obj.bs_sig_port_start_proxy[i]);
                    	  str1.append(":");
                    	  }
                    	  if(obj.bs_sig_port_end_proxy[i]>0 && obj.bs_sig_port_end_proxy[i]<65535){
                    	  str1.append(obj.bs_sig_port_end_proxy[i]);
                    	  }
                      }else{
                    	  if(obj.bs_sig_port_start_proxy[i]>0 && obj.bs_sig_port_start_proxy[i]<65535){
                        	  str1.append(obj.bs_sig_port_start_proxy[i]);
                        	  str1.append(":");
                          }
                          if(obj.bs_sig_port_end_proxy[i]>0 && obj.bs_sig_port_end_proxy[i]<65535){
                          	  str1.append(obj.bs_sig_port_end_proxy[i]);
                              str1.append(":");
                          }
                          if(obj.bs_sig_port3_proxy[i]>0 && obj.bs_sig_port3_proxy[i]<65535){
                        	  str1.append(obj.bs_sig_port3_proxy[i]);
                        	  str1.append(":");
                          }
                          if(obj.bs_sig_port4_proxy[i]>0 && obj.bs_sig_port4_proxy[i]<65535){
                        	  str1.append(obj.bs_sig_port4_proxy[i]);
                        	  str1.append(":");
                          }
                          if(obj.bs_sig_port5_proxy[i]>0 && obj.bs_sig_port5_proxy[i]<65535){
                        	  str1.append(obj.bs_sig_port5_proxy[i]);
                        	  str1.append(":");
                          }
                    	  
                      }
                      str1.append(";");
                      
                  }
              }
              if (!testFlag) {
              	he++;
                  str1.append("0"); 
                  str1.append(";");
              } 
          }
       }
       
       Log.d("ng", " Port store  " + str1.toString());
      
   	 editorTest.putString(MainActivity.portStore,str1.toString());
   	 
   /****store protocol related info**/
   	 
   	 he = 1;
     // Transport modes in the same priority order, with "0;" where a priority is missing, so entry
     // n matches entry n of the IP and port lists.
     StringBuilder str2 = new StringBuilder();
   checkVal = 1;
   hash1.removeAll(hash1);
	 while (checkVal<=obj.k) {
          testFlag=false;
          for (int i = 0; i < obj.k; i++) {
              if (obj.bs_sig_priority[i] == he) {
                  hash1.add(String.valueOf(i));
                  str2.append(obj.tp_mode[i]);
                  str2.append(";");
                  checkVal++;
                  testFlag=true;
                  he++;
              }
              else if (obj.bs_sig_priority[i] < he && hash1.add(String.valueOf(i))) {
            	  str2.append(obj.tp_mode[i]);
                  str2.append(";");
                  checkVal++;
              }
          }
          if (!testFlag) {
          	he++;
              str2.append("0");
              str2.append(";");
          }
      }
       
     hash1.removeAll(hash1);
     
     if(obj.provProxyAlterFlag)
     {
     he = 1;
    checkVal = 1;
 	 while (checkVal<=obj.provProxyCounter) {
            testFlag=false;
            for (int i = 0; i < obj.provProxyCounter; i++) {
                if (obj.bs_sig_priority_proxy[i] == he) {
                    hash1.add(String.valueOf(i));
                    checkVal++;
                    str2.append(obj.tp_mode_proxy[i]);
                    str2.append(";");
                    testFlag=true;
                    he++;
                }
                else if (obj.bs_sig_priority_proxy[i] < he && hash1.add(String.valueOf(i))) {
                	str2.append(obj.tp_mode_proxy[i]);
                    str2.append(";");
                    checkVal++;
                }
            }
            if (!testFlag) {
            	he++;
                str2.append("0");
                str2.append(";");
            }
        }
     }
 	 
    Log.d("ng", " Protocol   " + str2.toString());
    editorTest.putString(MainActivity.protoStore,str2.toString());
    
    /*Application Protogol store**/
    
	 he = 1;
    // Application modes, built the same way as the transport modes above.
    StringBuilder str3 = new StringBuilder();
  checkVal = 1;
  hash1.removeAll(hash1);
	 while (checkVal<=obj.k) {
         testFlag=false;
         for (int i = 0; i < obj.k; i++) {
             if (obj.bs_sig_priority[i] == he) {
                 hash1.add(String.valueOf(i));
                 str3.append(obj.bs_sig_app_mode[i]);
                 checkVal++;
                 str3.append(";");
                 testFlag=true;
                 he++;
             }
             else if (obj.bs_sig_priority[i] < he && hash1.add(String.valueOf(i))) {
            	 str3.append(obj.bs_sig_app_mode[i]);
                 str3.append(";");
                 checkVal++;
             }
         }
         if (!testFlag) {
         	he++;
             str3.append("0");
             str3.append(";");
         }
     }
    hash1.removeAll(hash1);
    
    if(obj.provProxyAlterFlag)
    {
    he = 1;
   checkVal = 1;
	 while (checkVal<=obj.provProxyCounter) {
		 Log.d("ng", "App  " + obj.provProxyCounter + "  he  " + he);
           testFlag = false;
           for (int i = 0; i < obj.provProxyCounter; i++) {
               if (obj.bs_sig_priority_proxy[i] == he) {
                   hash1.add(String.valueOf(i));
                   checkVal++;
                   str3.append(obj.bs_sig_app_mode_proxy[i]);
                   str3.append(";");
                   testFlag=true;
                   he++;
               }
               else if (obj.bs_sig_priority_proxy[i] < he && hash1.add(String.valueOf(i))) {
               	str3.append(obj.bs_sig_app_mode_proxy[i]);
                   str3.append(";");
                   checkVal++;
               }
           }
           if (!testFlag) {
           	he++;
               str3.append("0");
               str3.append(";");
           }
       }
    }
    hash1.removeAll(hash1);
    
       Log.d("ng", "App Protocol " + str3.toString());
   	 
	editorTest.putString(MainActivity.appProtoStore,str3.toString());
   	 // One commit writes the attempt count and all four lists together.
   	 editorTest.commit();
   	 
		} catch (Exception e) {
			Log.e("ng", "BS storing init exception:"+Log.getStackTraceString(e));
			SharedPreferences sharedPreferencesTest = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
   	     SharedPreferences.Editor editorTest = sharedPreferencesTest.edit();
    	     editorTest.putString(MainActivity.portStore,"NULL");
    	     editorTest.putString(MainActivity.InterProto,"NULL");
    	     editorTest.putString(MainActivity.protoStore,"NULL");
    	     editorTest.putString(MainActivity.appProtoStore,"NULL");
    	     editorTest.commit();
		}
   	 
    }
    

/**
 * Looks for the first signalling server whose IP, encryption key and type, five ports, modes and
 * child settings all equal the values saved under the preference keys read below. Strings are
 * compared without case, and a null encryption key counts as a match. Returns that index, or k
 * when none matches or k is 0. Missing preferences default to a single space for strings and 11
 * for numbers.
 */
@SuppressWarnings("unused")
public int checkSettings() {
            
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
        String ip = sharedPreferences.getString("nameKey", " ");
        String sig_enc_key = sharedPreferences.getString("enc_key", " ");
        int sig_port_start = sharedPreferences.getInt("bs_sig_port_start",11);
        int sig_port_end = sharedPreferences.getInt("bs_sig_port_end",11);
        int sig_port3 = sharedPreferences.getInt("bs_sig_port3",11);
        int sig_port4 = sharedPreferences.getInt("bs_sig_port4",11);
        int sig_port5 = sharedPreferences.getInt("bs_sig_port5",11);
        int sig_enc_type = sharedPreferences.getInt("enc_type",11);
        int sig_app_mode = sharedPreferences.getInt("bs_sig_app_mode",11);
        int sig_signallingChildCount = sharedPreferences.getInt("signallingChildCount",11);
        int sig_signallingPacketsPerChild = sharedPreferences.getInt("signallingPacketsPerChild",11);
        int sig_signallingMode = sharedPreferences.getInt("signallingMode",11);
        int sig_tp_mode = sharedPreferences.getInt("tp_mode",11);
                
                Log.d("ng", "IP=  "+ip+" sig_enc_key "+sig_enc_key + sig_port_start +"   "+sig_port_end+"   "+sig_port3+"   "+sig_port4+"   "+sig_port5+"   "+sig_enc_type+"   "+sig_app_mode+"   "+sig_signallingChildCount+"   "+sig_signallingPacketsPerChild+"   "+sig_signallingMode+"   "+sig_tp_mode);
        for(int i=0;i<k;i++){
            if(bss_ip[i].compareToIgnoreCase(ip) == 0 && 
                    (enc_key[i] == null ||  enc_key[i].compareToIgnoreCase(sig_enc_key)==0) &&
                    sig_port_start == bs_sig_port_start[i] && sig_port_end == bs_sig_port_end[i] &&
                    sig_port3 == bs_sig_port3[i] && sig_port4 == bs_sig_port4[i] 
                    && sig_port5 == bs_sig_port5[i] && sig_enc_type == enc_type[i] &&
                    sig_app_mode == bs_sig_app_mode[i] && sig_signallingChildCount == signallingChildCount[i]
                    && sig_signallingPacketsPerChild == signallingPacketsPerChild[i] 
                    && sig_signallingMode == signallingMode[i] 
                    && sig_tp_mode == tp_mode[i])
              return i;
            
        }
        return k;
    }
    
    /**
     * To process the incoming byte stream for balance response
     */
    public void processBalanceInformation(byte [] balanceInfo, int balanceProvidedDataLength)
    {
        // Same header layout as processInformation: message id, length, then attributes from
        // offset 4, each bounded by fitsIn. Only message id 3 is handled, and nothing here touches
        // the provisioning fields.
        int decodedLen = ProvisioningProxy.decrypt 
             (balanceInfo, balanceProvidedDataLength);
        if(decodedLen<=0)
           {
          Log.d("ng", "Not decoded");
         }
     
         else
         {
            int indexParse = 0;
            int message_id = packet_structure.twoByteToInt(balanceInfo,indexParse);
            indexParse+=2;
            
            int message_length = packet_structure.twoByteToInt(balanceInfo,indexParse);
             Log.d("ng", "Balance Response Message Length received: " + message_length);
              indexParse = 4;
              if(message_length<=4)
              {
               Log.d("ng", "Balance Response Packet Length:4. Ignoring Packet");
              }
              else
              { 
           switch(message_id)
           {
                // Attribute 5 carries the balance text. Any other attribute type ends the call and
                // keeps what was parsed before it.
                case 3:
                 Log.d("ng", "Balance Response CONFIGURATION_BALANCE" );
                while(indexParse<message_length)
                {
                 if(!fitsIn(balanceInfo, indexParse, 4))
                  break;
                 int config_type = packet_structure.twoByteToInt(balanceInfo,indexParse);
                 indexParse+=2;
                 int config_length = packet_structure.twoByteToInt(balanceInfo,indexParse);
                 indexParse+=2;
                 int index_data = indexParse;
                 if(!fitsIn(balanceInfo, index_data, config_length))
                  break;
                 indexParse+=config_length;
                 switch(config_type)
                 {
                   case 5:
                    balance = new String(balanceInfo,index_data,config_length);
                    Log.d("ng", "PIN: " + balance );
                    if(balance!=null)
                    {
                    	// The balance is saved, and stopBalanceRequest set, only when nothing is
                    	// stored yet or the stored text differs ignoring case. Message 11 is
                    	// posted in either case.
                    	if(MainActivity.sharedpreferences.getString(MainActivity.storeBalance, "").equalsIgnoreCase("") ||
                    			!balance.equalsIgnoreCase(MainActivity.sharedpreferences.getString(MainActivity.storeBalance, ""))){
                    		SharedPreferences.Editor editorTest;
                    		editorTest = MainActivity.sharedpreferences.edit();
                    		editorTest.putString(MainActivity.storeBalance, balance);
                    		editorTest.commit();
                    		stopBalanceRequest = true;
                    	}
                    
                    Message t = Message.obtain(MainActivity.handler_, 11);
                      t.sendToTarget();                      
                    }                   
                    break;
                    
                   default:
                    Log.d("ng", "Invalin PIN ATTRIBUTE: ");
                    return;
                 }
                    
                }
                return;
            
             default:
              Log.d("ng", "Wrong response for balance" );
              return;
            
           }
       }
       
      }
    }
    
    /**
     * Applies one signalling server's settings to SettingsTunnel. It picks the first server whose
     * priority equals priorityCounter and then raises the counter. When no server matches, ctr
     * keeps its previous value, which after an earlier call is one past the server used then, and
     * a value at or past k wraps to 0. Example with priorities 1 and 2: the first call uses server
     * 0 and leaves ctr at 1, the next uses server 1, and a third finds no priority 3, so ctr 2
     * wraps to 0. Defaults are written back into ob's arrays before they are sent.
     */
    public void setSettingsAgain(IncomingInformation ob){
    	  	for(int i=0;i<ob.k;i++){
            if(ob.bs_sig_priority[i]==priorityCounter)
            {
            	ob.ctr = i;	
            	break;
            }
        }
         
    	  	priorityCounter++;
        	if(ob.ctr >= ob.k)
          		ob.ctr=0;
        Log.d("ng", "KArara "+tunnelVersion);
        SettingsTunnel.set_tunnel_version(tunnelVersion);

        Log.d("ng", "KArara 2 "+tunnelVersion);
        // Signalling mode 18 with no child count gets 64 children, and a packets-per-child value
        // below 1 becomes 1.
        if(ob.signallingMode[ob.ctr]==18 && ob.signallingChildCount[ob.ctr]==0)
            ob.signallingChildCount[ob.ctr]= 64;
        
        if(ob.signallingPacketsPerChild[ob.ctr]<=0)
            ob.signallingPacketsPerChild[ob.ctr]= 1;
        
    	// Keep-alive lengths that arrive reversed, such as a minimum of 100 and a maximum of 60,
    	// are swapped to 60 and 100.
    	if(ob.attrKamMaxLen < ob.attrKamMinLen){
    		int t = ob.attrKamMaxLen;
    		ob.attrKamMaxLen = ob.attrKamMinLen;
    		ob.attrKamMinLen = t;
    		
    	}
    	Log.d("ng", "Dummy " + ob.attrKamMinLen + "  " + ob.attrKamMaxLen + "   " + ob.attrKamType );
        
        SettingsTunnel.sendGlobalSettings(ob.signallingChildCount[ob.ctr], ob.orgMediaChildCount, ob.terSignalChildCount, ob.terMediaChildCount, 
        							ob.signallingPacketsPerChild[ob.ctr], ob.orgPacketPerPort, ob.terPacketPerPort, ob.terPacketPerPortSignal, ob.terCallMode,
        							ob.packetReceivePerChildCount[ob.ctr], ob.childKeepAliveDuration[ob.ctr], ob.attrKamMinLen, ob.attrKamMaxLen, ob.attrKamType);
     
        SettingsTunnel.sendModesSettings(ob.tp_mode[ob.ctr], ob.signallingMode[ob.ctr], 1, ob.bs_sig_app_mode[ob.ctr], 
                ob.transportType_media,ob.transportMode_media,ob.rtp_enc_enabled,ob.rtp_application_proto, ob.bss_ip[ob.ctr], ob.bs_sig_port_start[ob.ctr], ob.diff_ip);  
        
        /*ports change*/
        
        if(ob.bs_sig_port_start[ob.ctr]==0)
        	ob.bs_sig_port_start[ob.ctr] = ob.bs_sig_port_end[ob.ctr];
        // A zero start or end port copies the other, so a single configured port fills both. The
        // range call below then passes the lower port first.
        if(ob.bs_sig_port_end[ob.ctr]==0)
        	ob.bs_sig_port_end[ob.ctr] = ob.bs_sig_port_start[ob.ctr];
        // Passing ports range
        if(bs_sig_range[ob.ctr]==1){
        	if(ob.bs_sig_port_start[ob.ctr]<=ob.bs_sig_port_end[ob.ctr])
        		SettingsTunnel.setPortsRangeOn(ob.bs_sig_port_start[ob.ctr],ob.bs_sig_port_end[ob.ctr]);
        	else
        		SettingsTunnel.setPortsRangeOn(ob.bs_sig_port_end[ob.ctr],ob.bs_sig_port_start[ob.ctr]);
        }else {
        	SettingsTunnel.setPortsRangeOff(ob.bs_sig_port_start[ob.ctr],ob.bs_sig_port_end[ob.ctr],ob.bs_sig_port3[ob.ctr],ob.bs_sig_port4[ob.ctr],ob.bs_sig_port5[ob.ctr]);
        }
    	
    	/* new signalling settings*/
    	   
    	if(ob.perPortRegCount[ob.ctr]<=0)
    		ob.perPortRegCount[ob.ctr]= 0;
    	// The registration interval falls back to 30, and the port selection to 1 when it lies
    	// outside 1 to 2.
    	if(ob.regInterval[ob.ctr]<=0)
    		ob.regInterval[ob.ctr]= 30;
    	if(ob.portSelection[ob.ctr]<1 ||ob.portSelection[ob.ctr]>2)
    		ob.portSelection[ob.ctr]= 1;
    	SettingsTunnel.setNewSigSettings(ob.perPortRegCount[ob.ctr], ob.regInterval[ob.ctr], ob.portSelection[ob.ctr]);
    	
    	// Dummy packet settings are sent only when the flag is exactly 1. The interval defaults to
    	// 25 and the lengths to 200 and 300, capped at 900 and 1000.
    	if(ob.dummyPacketFlag[ob.ctr]==1){
    		if(ob.dummyInterval[ob.ctr]<=0)
    			ob.dummyInterval[ob.ctr] = 25;
    		if(ob.dummyPacketLengthStart[ob.ctr]<=0)
    			ob.dummyPacketLengthStart[ob.ctr] = 200;
    		if(ob.dummyPacketLengthStart[ob.ctr]>900)
    			ob.dummyPacketLengthStart[ob.ctr] = 900;
    		if(ob.dummyPacketLengthEnd[ob.ctr]<=0)
    			ob.dummyPacketLengthEnd[ob.ctr] = 300;
    		if(ob.dummyPacketLengthEnd[ob.ctr]>1000)
    			ob.dummyPacketLengthEnd[ob.ctr] = 1000;
    		
    		SettingsTunnel.setDummySettings(ob.dummyInterval[ob.ctr], ob.dummyPacketLengthStart[ob.ctr],ob.dummyPacketLengthEnd[ob.ctr]);
        }
    	
    	// ctr is left one past the server just applied, which is where the next call continues
    	// when no priority matches.
    	ob.ctr++;
            }
 
}
