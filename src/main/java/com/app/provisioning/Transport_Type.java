/*
 * Picks a provisioning server and starts a sender thread that passes the request bytes to it.
 * Addresses come either from the built-in tables add (UDP only) and addElse (entries of the form
 * host:port;type), or from records read once from a file into arrData (type 1) and arrDataElse
 * (all other types). sendInformation chooses the source. The file-based methods pick entries at
 * random without repeats, tracked in hash1/hash2 and their counters, and fall back to the built-in
 * tables once every entry has been used. Each send method returns 1 without sending once provInfo
 * is set, and first turns a pending Timer.timeOut into message 13 for MainActivity.handler_.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.zahinTel.MainActivity;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Random;

/**
 * Almost all selection state is static, so it is shared by every instance, including the fresh
 * instances the fallback paths create.
 */
public class Transport_Type
{
	/**
	 * Transport codes, matched against the number after the last ';' of an entry.
	 */
	static final int UDP = 1;
	static final int TCP = 2;
	static final int SSL = 3;
	static final int HTTP = 4;
	static final int HTTPS = 5;
	/**
	 * Only slots 0 to 12 are filled, and sendProvisioningRequestUdp draws from exactly that range;
	 * the other slots stay null.
	 */
	String[] add = new String[150];
	/**
	 * Slots 0 to 38 are filled in groups of three per host: index % 3 == 0 is TCP (2), 1 is SSL on
	 * port 443 (3), 2 is HTTP (4), so nextInt(39) only ever lands on a filled slot.
	 */
	String[] addElse = new String[150];
	String addDns[];
	int maxProto = 0, minProto = 0;
	byte info[];
	String ip;
	public static long current = 0;
	int port;
	int max = 0, min = 0;
	Random r;
	Random randomGenerator;
	long time;
	public static int ipNumber;
	static int setCount;
	public static int balanceThreadRunning = 0;
	public static int balanceSlotRestart = 0;
	public static IncomingInformation provInfo = null;
	static int once = 1;
	public static final String shIpnumber = "shIpNum";
	public static int startIpNumber;
	static int mode = 0;
	static int modeElse = 0;
	public static boolean onceDone;
	public static boolean showInit;
	public static boolean networkOff = false;
	public static String networkReasonSet = "Unexpected error. Please restart the app";
	public static int countIndex = 0;
	public static int countIndexElse = 0;
	static boolean elseModeOn;
	static boolean updateDetails;
	static boolean updateDetailsUdp;
	/**
	 * Entries built from the file as host:port;type. A 101st record of one kind overflows the
	 * array; the exception is caught and logged in sendInformation, and that call sends nothing.
	 */
	static String[] arrData = new String[100];
	static String[] arrDataElse = new String[100];
	/**
	 * Indices already picked, stored as strings, so no file entry is tried twice; nothing in this
	 * class clears either set.
	 */
	static HashSet<Integer> hash = new HashSet<Integer>();
	/**
	 * Set to 1 for each set group that received at least one record; sendData only logs it.
	 */
	static int[] valCount = new int[100];
	private static final String CHAR_LIST = "1234567890"; 
	public static boolean onceList = false;
	static HashSet<String> hash1 = new HashSet<String>();
	static HashSet<String> hash2 = new HashSet<String>();
	
	/**
	 * Number of distinct entries picked so far from arrData and arrDataElse; the pick loops rely
	 * on these equalling the sizes of hash1 and hash2.
	 */
	static int counterUdpProv = 0;
	static int counterUdpProvElse = 0;
	
	
	/**
	 * Every new instance fills both tables, which is why the fallback paths can simply create one
	 * and call it.
	 */
	public Transport_Type()
	{
		add[0] = "203.0.113.1:21288";
		add[1] = "203.0.113.2:53300";
		add[2] = "203.0.113.3:3306";
		add[3] = "203.0.113.4:3306";
		add[4] = "203.0.113.5:43268";
		add[5] = "203.0.113.6:36007";
		add[6] = "203.0.113.7:13572";
		add[7] = "203.0.113.8:18391";
		add[8] = "203.0.113.9:2033";
		add[9] = "203.0.113.10:13572";
		add[10] = "203.0.113.11:7033";
		add[11] = "203.0.113.12:13572";
		add[12] = "203.0.113.13:13572";
		
		addElse[0] = "203.0.113.1:52973;2"; 
		addElse[3] = "203.0.113.2:52973;2";
		addElse[6] = "203.0.113.3:52973;2"; 

		addElse[9] = "203.0.113.4:23111;2";
		addElse[12] = "203.0.113.5:52973;2"; //TCP
		addElse[15] = "203.0.113.6:5000;2"; 
		addElse[18] = "203.0.113.7:5000;2";

		addElse[21] = "203.0.113.8:5000;2";
		addElse[24] = "203.0.113.9:1448;2"; 
		addElse[27] = "203.0.113.10:5000;2";
		addElse[30] = "203.0.113.11:5000;2";

		addElse[33] = "203.0.113.12:5000;2";
		addElse[36] = "203.0.113.13:29403;2"; //TCP

		//for SSL
		addElse[1] = "203.0.113.1:443;3"; //SSL
		addElse[4] = "203.0.113.2:443;3"; //SSL
		addElse[7] = "203.0.113.3:443;3"; //SSL

		addElse[10] = "203.0.113.4:443;3"; //SSL
		addElse[13] = "203.0.113.5:443;3"; //SSl
		addElse[16] = "203.0.113.6:443;3"; //SSL

		addElse[19] = "203.0.113.7:443;3"; //SSl
		addElse[22] = "203.0.113.8:443;3"; //SSl
		addElse[25] = "203.0.113.9:443;3"; //SSL

		addElse[28] = "203.0.113.10:443;3"; //SSl
		addElse[31] = "203.0.113.11:443;3"; //SSl
		addElse[34] = "203.0.113.12:443;3"; //SSl

		addElse[37] = "203.0.113.13:443;3"; //SSl
		
		//http
		addElse[2] = "203.0.113.1:8081;4"; //HTTP
		addElse[5] = "203.0.113.2:8081;4"; //HTTP
		

		addElse[8] = "203.0.113.3:8081;4"; //HTTP
		addElse[11] = "203.0.113.4:8081;4"; //HTTP
		addElse[14] = "203.0.113.5:8081;4"; //HTTp
		addElse[17] = "203.0.113.6:80;4"; //HTTP
		
		addElse[20] = "203.0.113.7:80;4"; //HTTp
		addElse[23] = "203.0.113.8:80;4"; //HTTp
		addElse[26] = "203.0.113.9:80;4"; //HTTP
		

		addElse[29] = "203.0.113.10:80;4"; //HTTp
		addElse[32] = "203.0.113.11:80;4"; //HTTp
		addElse[35] = "203.0.113.12:80;4"; //HTTp

		addElse[38] = "203.0.113.13:80;4"; //HTTp
	}

	static int i = 0;
	
	/**
	 * The file is parsed only on the first call that finds it, because onceList then stays true;
	 * every later call takes the else branch and draws from the built-in UDP table.
	 */
	public void sendInformation(final byte [] info)
	{
		try{

			min = 0;
			max = 8;
			minProto = 0;
			maxProto = 4;
            int count = 0;
            int set = 1;
            int key = 0;
            int keyElse = 0;

            FileManager fm = new FileManager(MainActivity.conProv);

			if(fm.isFileExists(fm.appFile) && onceList == false)
			{
                updateDetails = true;
                updateDetailsUdp = true;

                onceList = true;


                Log.d("ng", " Going to Reading from file");
                String val = fm.getFileData();
                Log.d("ng", " String is " + val);

				// The final piece after the last ';' (empty when the file ends with ';') is skipped
				// by the loop bound, so records are expected to end with ';'.
				String[] records = val.split(";", -1); int once = 0;
				Log.d("ng", " String is good  " + records.length);

				for(int i = 0; i < (records.length) - 1; i++) {
					String[] split = records[i].split(":");

					String slabName = split[3];
					// The set number must be 1 to 9 digits, otherwise it counts as 0, which always
					// satisfies slab <= set.
					int slab = slabName.matches("[0-9]{1,9}") ? Integer.parseInt(slabName) : 0;

					// For sets 1, 1, 2, records 0 and 1 are stored with count 0. Record 2 has slab
					// 2 > 1, so set becomes 2 and count becomes 1, then it is re-read and stored,
					// which gives setCount 2.
					if(slab <= set) {
						valCount[count] = 1;
						once = 1;
						// Only the exact text 1 goes to the UDP list; every other type, including
						// text such as 01, goes to the else list.
						if(split[2].equalsIgnoreCase("1")) {
							arrData[key++] = split[0] + ":" + split[1] + ";" + split[2];
							Log.d("ng", " String is  222" + arrData[key - 1]);
						}
						else {
							arrDataElse[keyElse++] = split[0] + ":" + split[1] + ";" + split[2];
							Log.d("ng", " String is  222" + arrDataElse[keyElse - 1]);
						}
					}
					else {
						// A record of a later set advances the set number and i-- re-reads it.
						// Records grouped as set 1, then 2, and so on, are therefore taken in one
						// pass; a record of an earlier, zero or unreadable set joins the current one.
						set++;
						if(once != 0)
							count++;
						once = 0;
						i--;
					}

				}
                // These sizes bound the random picks and decide when the detail methods fall back.
                countIndex = key;
                countIndexElse = keyElse;
                Transport_Type.ipNumber = 0;
                setCount = count + 1;
                sendProvisioningRequestFromDetailsUdp(info);
			}
            else {
                updateDetails = false;
                updateDetailsUdp = false;
                sendProvisioningRequestUdp(info);
            }
		}
		catch(Exception e)
		{ Log.e("ng", "Exception: Tran dns"+Log.getStackTraceString(e));}
	}

	
	/**
	 * Only logs the marker for the current ipNumber and sends nothing.
	 */
	public void sendData(byte[] info){

		Log.d("ng", "sendData"+valCount[Transport_Type.ipNumber]);
	}


	/**
	 * A resolver thread is started only while provInfo is null, and each call starts a new one.
	 */
	public void sendDnsRequest(byte[] info)
	{
		try 
		{
			if(provInfo == null ){
				if(Timer.timeOut == true) {
					Timer.timeOut=false;
					showInit = true;
					Message m1 = Message.obtain(MainActivity.handler_,13);
					m1.sendToTarget();
				}


				Runnable resolver = new Resolver(info);
				Thread resolverThread = new Thread(resolver);
				resolverThread.start();
			}
		}
		catch (Exception e)
		{ Log.e("ng", "Exception:"+Log.getStackTraceString(e));}
	}
	
	
	/**
	 * Returns 1 if provisioning already arrived, -1 for a port outside 1 to 65534, and 0 once a
	 * thread is started or after the retry in the catch.
	 */
	public int sendProvisioningRequestUdp(byte[] info)
	{
		try{
			if(provInfo != null )
				return 1;

			if(Timer.timeOut == true) {
				Timer.timeOut = false;
				showInit = true;
				Message m1 = Message.obtain(MainActivity.handler_,13);
				m1.sendToTarget();
			}

	  		Random r = new Random();
	  		int index = r.nextInt(13);
	  		Log.d("ng", " index to :"+index);
	  		ip = add[index].substring(0,add[index].lastIndexOf(':') ) ;
	  		if(ip == null ){
	  		  Log.d("ng", "IP is null at index :"+index);
	  		  return -1;
	  		}
	  		port = Integer.parseInt(add[index].substring(add[index].lastIndexOf(':')+1,add[index].length())) ; 
		
	  		if(port <=0 || port >= 65535){
	  			Log.d("ng", "Invalid port :"+port);
	  			return -1;
	  		}
			Log.d("ng", "Got Provisioning Address:"+ip+":"+port);
			Log.d("ng", "Got Provisioning Transport type UDP");

			Runnable udp = new Send_Udp(info, ip, port, false, false, false);			
			Thread t_udp = new Thread(udp);
			t_udp.start();
		}catch(Exception e) {
            // Any exception leads to a new call with a fresh random pick before the error is
            // logged.
            sendProvisioningRequestUdp(info);
            Log.e("ng", "Exception:" + Log.getStackTraceString(e));
        }
		return 0;
	}

		
	/**
	 * Same contract as the UDP variant, but draws from addElse and starts whichever sender the
	 * entry's type names.
	 */
	public int sendProvisioningRequest(byte [] info)
	{
		try{
				if(provInfo != null ){
					return 1;
				  }
		
				if(Timer.timeOut == true) {
					Timer.timeOut = false;
					showInit = true;
					Message m1 = Message.obtain(MainActivity.handler_,13);
					m1.sendToTarget();
				}

				elseModeOn = true;

				int index = new Random().nextInt(39);
	  		  Log.d("ng", " index :"+index);
	  		  ip = addElse[index].substring(0,addElse[index].lastIndexOf(':') ) ;
	  		  if(ip == null ){
	  		  	Log.d("ng", "IP is null at index :"+index);
	  		  	return -1;
	  		  }
			  int start = addElse[index].lastIndexOf(';');
			  int transport_type = Integer.parseInt(addElse[index].substring(start+1, addElse[index].length()));
			  port = Integer.parseInt(addElse[index].substring(addElse[index].lastIndexOf(':')+1,start));
			  if(port <=0 || port >= 65535){
				Log.d("ng", "Invalid port :"+port);
	  			return -1;
			  }
			  Log.d("ng", "Got Provisioning Address:"+ip+":"+port);
			  
			  switch(transport_type){
				  case UDP:
						Log.d("ng", "Got Provisioning Transport type UDP");
						Runnable udp = new Send_Udp(info, ip, port, false, false, false);
						Thread t_udp = new Thread(udp);
						t_udp.start();
						break;
				  case TCP:
						Log.d("ng", "Got Provisioning Transport type TCP");
						Runnable tcp = new Send_Tcp(info, ip, port, false, false, false);
						Thread t_tcp = new Thread(tcp);
						t_tcp.start();
						break;
				  case SSL:
						Log.d("ng", "Got Provisioning Transport type SSL");
						Runnable ssl = new Send_SSL(info, ip, port, false, false, false);
						Thread t_ssl = new Thread(ssl);
						t_ssl.start();
						break;
				  case HTTP:
						Runnable http = new Send_Http(info, ip, port, false, false, false);
						Thread t_http = new Thread(http);
						t_http.start();
						Log.d("ng", "Got Provisioning Transport type HTTP");
						break;
				  // HTTPS only logs and returns 0 with no thread started; addElse holds no entries
				  // of this type.
				  case HTTPS:
					  	Log.d("ng", "Got Provisioning Transport type HTTPS");
					  	break;
				  default:
					  	Log.d("ng", "Invalid Provisioning transport type:"+transport_type);
					  	return -1;
	  		  
	  		  }
			}catch(Exception e) {
            sendProvisioningRequest(info);
            Log.e("ng", "Exception:" + Log.getStackTraceString(e));
        }
		return 0;
	}

	/**
	 * Tries the UDP entries loaded from the file, one unused entry per call.
	 */
	public int sendProvisioningRequestFromDetailsUdp(byte[] info)
	{
		try{
			if(provInfo != null )
				return 1;

			if(Timer.timeOut == true) {
				Timer.timeOut = false;
				showInit = true;
				Message m1 = Message.obtain(MainActivity.handler_,13);
				m1.sendToTarget();
			}

			int ip_index = mode;
			Random randomGenerator = new Random();

            // Once every entry has been used, or none was loaded, the request goes to the built-in
            // UDP table and updateDetailsUdp is cleared, so this list is not used again.
            if(counterUdpProv >= countIndex) {
                Transport_Type tp = new Transport_Type();
                tp.sendProvisioningRequestUdp(info);
                updateDetailsUdp = false;
                return 1;
            }

            // Because the counter is below countIndex and hash1 holds exactly counter distinct
            // indices in range, an unused index exists and the loop ends.
            while(counterUdpProv < countIndex) {
                int index = randomGenerator.nextInt(countIndex);
                Log.d("ng", " index Udp :" + index);
                if (!hash1.add(String.valueOf(index)))
                    continue;
                else {
                    counterUdpProv++;
                    ip_index = index;
                    break;
                }
            }

			Log.d("ng", "IP is" + ipNumber + " " + ip_index);
			ip = arrData[ip_index].substring(0,arrData[ip_index].lastIndexOf(':') ) ;
			if(ip == null ){
	  		  	Log.d("ng", "IP is null at index :"+ip_index);
	  		  	return -1;
			}

		    int start = arrData[ip_index].lastIndexOf(';');
		    // The result is not kept, but a non-numeric type still throws and lands in the catch
		    // below.
		    Integer.parseInt(arrData[ip_index].substring(start + 1, arrData[ip_index].length()));
	  		port 		   = Integer.parseInt(arrData[ip_index].substring(arrData[ip_index].lastIndexOf(':')+1,start)) ; 
	  		
	  		if(port <=0 || port >= 65535){
	  			Log.d("ng", "Invalid port :"+port);
	  			return -1;
	  		}
			Log.d("ng", "Got Provisioning Address:"+ip+":"+port);
			Log.d("ng", "Got Provisioning Transport type UDP");

			Runnable udp = new Send_Udp(info, ip, port, false, false, false);
			Thread t_udp = new Thread(udp);
			t_udp.start();
		}catch(Exception e) {
            // The failed entry was counted as used when picked, so the recursive call moves on
            // and in the end reaches the fallback.
            sendProvisioningRequestFromDetailsUdp(info);
            Log.e("ng", "Exception:" + Log.getStackTraceString(e));
        }

		return 0;
	}

	
	/**
	 * The provInfo and timeout checks run outside the try, so only errors after them lead to a
	 * retry.
	 */
	public int sendProvisioningRequestFromDetailsElse(byte[] info)
	{

		if(provInfo != null )	 
			return 1;

		if(Timer.timeOut == true) {
			Timer.timeOut = false;
			showInit = true;
			Message m1 = Message.obtain(MainActivity.handler_,13);
			m1.sendToTarget();
		}



		try{
			elseModeOn = true;
			int ip_index = mode;
			Random randomGenerator = new Random();

			// Once every entry has been used, this falls back to the built-in mixed table and
			// clears updateDetails.
			if(counterUdpProvElse >= countIndexElse) {
				Transport_Type tp = new Transport_Type();
				tp.sendProvisioningRequest(info);
				updateDetails = false;
				return 1;
			}


				// The loop ends for the same reason as the UDP loop: fewer than countIndexElse
				// indices are in hash2.
				while(counterUdpProvElse < countIndexElse) {
					int index = randomGenerator.nextInt(countIndexElse);
					Log.d("ng", " index Else :" + index);
					if (!hash2.add(String.valueOf(index)))
						continue;
					else {
                        counterUdpProvElse++;
						ip_index = index;
						break;
					}
				}


		  Log.d("ng", "IP is"+ipNumber + " " +ip_index);
		  ip = arrDataElse[ip_index].substring(0,arrDataElse[ip_index].lastIndexOf(':') ) ;
		  if(ip == null ){
			  Log.d("ng", "IP is null at index :"+ip_index);
			  return -1;
	  		}
          int start = arrDataElse[ip_index].lastIndexOf(';');
		  // A type that parses to a code with no case here returns -1; that entry still counts as
		  // used.
		  int transport_type = Integer.parseInt(arrDataElse[ip_index].substring(start+1, arrDataElse[ip_index].length()));
		  port = Integer.parseInt(arrDataElse[ip_index].substring(arrDataElse[ip_index].lastIndexOf(':')+1,start)) ; 
	  		
	  		if(port <=0 || port >= 65535){
	  			Log.d("ng", "Invalid port :"+port);
	  			return -1;
	  		}
			Log.d("ng", "Got Provisioning Address:"+ip+":"+port);
			  
			  switch(transport_type){
				  case UDP:
						Log.d("ng", "Got Provisioning Transport type UDP");
						Runnable udp = new Send_Udp(info, ip, port, false, false, false);						
						Thread t_udp = new Thread(udp);
						t_udp.start();
						break;
				  case TCP:
						Log.d("ng", "Got Provisioning Transport type TCP");
						Runnable tcp = new Send_Tcp(info, ip, port, false, false, false);
						Thread t_tcp = new Thread(tcp);
						t_tcp.start();
						break;
				  case SSL:
						Log.d("ng", "Got Provisioning Transport type SSL");
						Runnable ssl = new Send_SSL(info, ip, port, false, false, false);
						Thread t_ssl = new Thread(ssl);
						t_ssl.start();
						break;
				  case HTTP:
						Runnable http = new Send_Http(info, ip, port, false, false, false);
						Thread t_http = new Thread(http);
						t_http.start();
						Log.d("ng", "Got Provisioning Transport type HTTP");
						break;
				  case HTTPS:
					  	Log.d("ng", "Got Provisioning Transport type HTTPS");
					  	break;
				  default:
					  	Log.d("ng", "Invalid Provisioning transport type:"+transport_type);
					  	return -1;
	  		  
	  		  }
		}catch(Exception e) {
            // The failed entry was counted as used when picked, so the next one is tried.
            sendProvisioningRequestFromDetailsElse(info);
            Log.e("ng", "Exception:" + Log.getStackTraceString(e));
        }
		return 0;
	}
	
	/**
	 * Starts at most one balance sender at a time. While balanceThreadRunning is 1 it only sets
	 * balanceSlotRestart, and the true flag passed to each sender marks it as a balance request.
	 * Exceptions are caught and logged here, even though the method declares them.
	 */
	public static void sendBalanceRequest(int protocol, byte[] balance_info, String BalanceIp, int BalancePort) throws SocketException, UnknownHostException {
		
		try{
			Log.d("ng", "Got Balance Address:"+BalanceIp+":"+BalancePort);
			switch(protocol){
				case UDP:
					Log.d("ng", "Got Balance Transport type UDP");
					if(balanceThreadRunning == 1){
						//Balance thread already running dont start it again, only flag it to restart
						Log.d("ng", "Hello 1");
						balanceSlotRestart = 1;
					}
					else{
						Runnable udp = new Send_Udp(balance_info, BalanceIp, BalancePort, true, false, false);
						Thread t_udp = new Thread(udp);
						t_udp.start();
					}
					break;
				case TCP:
					Log.d("ng", "Got Balance Transport type TCP");
					if(balanceThreadRunning == 1){
						//Balance thread already running dont start it again, only flag it to restart
						Log.d("ng", "Hello 1");
						balanceSlotRestart = 1;
					}
					else{
						Runnable tcp = new Send_Tcp(balance_info, BalanceIp, BalancePort, true, false, false);
						Thread t_tcp = new Thread(tcp);
						t_tcp.start();
					}
					break;
				case SSL:
					Log.d("ng", "Got Balance Transport type SSL");
					if(balanceThreadRunning == 1){
						//Balance thread already running dont start it again, only flag it to restart
						Log.d("ng", "Hello 1");
						balanceSlotRestart = 1;
					}
					else{
						Runnable ssl = new Send_SSL(balance_info, BalanceIp, BalancePort, true, false, false);
						Thread t_ssl = new Thread(ssl);
						t_ssl.start();
					}
					break;
				case HTTP:
					Log.d("ng", "Got Balance Transport type HTTP");
					if(balanceThreadRunning == 1){
						Log.d("ng", "Hello 1");
						balanceSlotRestart = 1;
					}
					else{
						Runnable http = new Send_Http(balance_info, BalanceIp, BalancePort, true, false, false);
						Thread t_http = new Thread(http);
						t_http.start();
					}
					break;
				// HTTPS and unknown codes start nothing.
				case HTTPS:
					Log.d("ng", "Got Provisioning Transport type HTTPS");
					break;
				default:
					break;
			  
				}
		}catch(Exception e){ Log.e("ng", "Exception:"+Log.getStackTraceString(e));}
	}
	
	
}
