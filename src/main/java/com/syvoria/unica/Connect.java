/*
 * Links a native protocol engine to the app's screens: jConnect opens a plain, TLS or relay
 * socket, the native methods move bytes through jInternalRecv and jInternalSend, and the public
 * callbacks below write panel state into AppState.systemData. Nearly every callback posts its work
 * to handler, so model and views change on that handler's thread. The private connected flag is
 * true from a successful connect result until setEndData. While it is true, most callbacks update
 * only the model and skip view refreshes. Relay modes first run a framed JSON handshake that
 * renews the session id and merges the relay's device list into numbered preference files.
 */
package com.syvoria.unica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import java.nio.charset.StandardCharsets;
import com.google.android.gms.iid.InstanceID;
import app.net.model.ServerRequest;
import app.net.model.ServerResponse;

public class Connect {
	private Context context;
	private MainActivity activity;
	/**
	 * Slot number of the device_data_ preference file the native calls work on; handleResponse
	 * sets it to the new slot before calling Gm8Crypt.
	 */
	public int DeviceIndex;
    /**
     * Direct buffers filled by jstrToC, one ISO-8859-1 byte per character; handleResponse resets
     * UserBB and PasswdBB to empty ones for each slot it adds.
     */
    public ByteBuffer UserBB;
    public ByteBuffer PasswdBB;
    public ByteBuffer PinBB;
    public String User;
    public String Passwd;
	public String auxName;
	public String auxText;
	public String ReqValue;
	public String ReqOrder;
	public int imageCounter;
	/**
	 * Chooses the path jConnect takes and whether handleResponse reacts to cookie and welcome
	 * replies; startSensaleQuery sets it to QUERY_MVSNET before its thread starts.
	 */
	public  ConnectionMode connectionMode;
	public  String Ip;
	public  int port;
	public  String userId;
	public  String sessionId;
	public  String connectTo;
	public  String Tok;
	public  String Pin;
	/**
	 * Reset to 0, together with empty credentials, for every slot added from the relay list before
	 * Gm8Crypt runs.
	 */
	public  int TokMode;
	/**
	 * Twelve-character identifier built in the constructor; showUsPw accepts credential replies
	 * only when their mac argument equals it. It stays null if none of the sources yields a value.
	 */
	public  String Mac;
	public  int Code;
	/**
	 * Set by the constructor when setup throws and by showUsPw when a reply's mac does not match;
	 * a matching reply clears it.
	 */
	public  boolean hasError;
	/**
	 * Set by timeoutTask so the next setEndData refreshes the home pager instead of opening the
	 * home page; cleared only once that refresh has actually happened.
	 */
	public  boolean refreshPending;
	/**
	 * Counts reconnects started by timeoutTask; on RES_OK, resConnected shows a connected message
	 * only when it is above zero, then resets it.
	 */
	public  int retryCount;
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * this object; nearly all callbacks route model and view work through it.
	 */
	public  Handler handler = new Handler();
	public  String FilePathImage;
	private Socket socket;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	public int Luser;
	/**
	 * Last I/O failure code from the relay path, jInternalRecv or jInternalSend (113, 161 or 163);
	 * jConnect clears it and jGetError reports it.
	 */
	public int errorCode;
	/**
	 * True between a RES_OK connect result and setEndData; while true, callbacks store state but
	 * skip refreshing the visible fragment.
	 */
	private boolean connected;

	/**
	 * Retry step: counts the attempt, marks the home view for refresh and asks
	 * taskFragment.connectDevice(false) to reconnect. resConnected on RES_OK and setEndData remove
	 * it from handler, and resDisconnected on RES_OK drops every pending handler callback.
	 */
	final Runnable timeoutTask = new Runnable () {
		public void run() {
			retryCount++;
			refreshPending = true;
			activity.taskFragment.connectDevice(false);
		}
	};
	
	/**
	 * Derives Mac from the first source that applies: emulator builds, the stored instance-ID
	 * mode, the stored unique-ID mode, then the Wi-Fi MAC. Any exception marks hasError, shows the
	 * no-WiFi toast with a trailing " 0", finishes the activity and returns before Pin,
	 * imageCounter and refreshPending are set.
	 */
	Connect(Context ctx, MainActivity act) {
		context = ctx;
		activity = act;
		hasError = false;
		ReqValue = "";
		ReqOrder = "";
		
		try 
		{
			SharedPreferences sharedPref = ctx.getSharedPreferences("device_data_", Context.MODE_PRIVATE);

			if (sharedPref != null)
			{
	    		// Build fingerprints containing "generic" get a fixed 12-character value instead
	    		// of a device identifier.
	    		if(Build.FINGERPRINT.contains("generic"))
	    		{
	    			Mac = "78A873417247";
	    		}	    		
	    		else if(sharedPref.contains("mode_crypt_instance_id"))	    		
	    		{
	    			// The mode is chosen by the mere presence of the key mode_crypt_instance_id in
	    			// the preferences, not by its value.
	    			Mac = InstanceID.getInstance(ctx).getId();	    			
	    			if (Mac.length() > 12) Mac = Mac.substring(0, 12);
	    			// %12s left-pads a shorter id with spaces, which then become 'F': "abc123"
	    			// becomes "      abc123" and then "FFFFFFabc123". Any space already inside the
	    			// id also turns into 'F'.
	    			String s = String.format("%12s", Mac);
	    			Mac = s.replace(' ', 'F'); 
	    		}	    		
	    		else if(sharedPref.contains("mode_crypt_unique_id"))
	    		{
	    			// Same truncate-to-12-and-pad rule as the instance-ID case, applied to
	    			// CommonUtils.getUniqueId.
	    			Mac = CommonUtils.getUniqueId(ctx);
	    			if (Mac.length() > 12) Mac = Mac.substring(0, 12);
	    			String s = String.format("%12s", Mac);
	    			Mac = s.replace(' ', 'F'); 
	    		}	    		
	    		else
	    		{
	    			// Fallback when neither mode key is stored: the current Wi-Fi connection's MAC
	    			// with its colons removed, so "aa:bb:cc:dd:ee:ff" gives "aabbccddeeff". Mac
	    			// stays null if the manager, its connection info or the address is null.
	    			WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    	    	
	    	        if (wifi != null) 
		        	{
	    	        	WifiInfo winfo = wifi.getConnectionInfo();
	    		     
			        	if (winfo != null)
			        	{
			        		Mac = winfo.getMacAddress();
			        		if(Mac != null) 
			        		{
			        			Mac = Mac.replace(":", "");  // remove ":" characters
			        		}
			        	}
		        	}	    			
	    		}
	    		
			} 
			else 
			{
	        	Toast.makeText(context,  "Connect Error: Cannot get Shared Preferences", Toast.LENGTH_LONG).show();
	        	return;
			}
		}
		catch ( Exception e )
		{
			hasError = true;
			String noWifi = activity.getString(R.string.noWiFi);
			Toast.makeText(context, noWifi+" 0", Toast.LENGTH_LONG).show();
			activity.finish();
			return;
		}
    	
    	
		Pin = "";
		imageCounter = 0;
		refreshPending = false;
	}


	// ritorna 1 se la risposta e' accettata, 2 in caso di errore
	private int handleResponse(String s, byte[] b) {
		// Names other than cookie.json and welcome.json leave status at 1, so an unrecognised
		// reply counts as accepted.
		int status = 1;
		if(s.equals("cookie.json") ) {
			status = 1;
			// cookie.json must carry auth3. Its newSid is written both to the mvsNetSid preference
			// and to sessionId, so the next request built from sessionId uses the renewed value.
			final ServerResponse a = ServerResponse.fromStream(new ByteArrayInputStream(b));
			if(null == a.auth3) {
				status = 2;
			} else {
				SharedPreferences prefs = context.getSharedPreferences("device_data_", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("mvsNetSid", a.auth3.newSid);
				edit.commit();
				sessionId = a.auth3.newSid;
			}
			// Only in DEVICE_MVSNET mode, after the cookie the input side is rewrapped in
			// QueuedInputStream with a 30 s read timeout; jInternalRecv later reads that stream.
			// An IOException here sets errorCode 163 but leaves status unchanged.
			if (connectionMode == ConnectionMode.DEVICE_MVSNET) {
				try {
					errorCode = 0;
					socket.setSoTimeout(30000);
					inputStream = new DataInputStream(new QueuedInputStream(socket.getInputStream()));
				} catch (IOException e1) {
					errorCode = 163;
				}
			}
			
		}

		// welcome.json is accepted only when result equals "OK". Otherwise the server's result
		// text is shown in a toast, posted through handler, in both relay modes.
		if(s.equals("welcome.json")) {
			final ServerResponse a = ServerResponse.fromStream(new ByteArrayInputStream(b));
			if (a.result.equals("OK"))
			{
				status = 1; 
			}
			else
			{
				status = 2;
				if(connectionMode == ConnectionMode.QUERY_MVSNET || connectionMode == ConnectionMode.DEVICE_MVSNET) {
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(activity, a.result, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			// Merges the relay's device list into the device_data_N files in three passes: add
			// unknown entries, build the list of files to keep, then rewrite slots 0..kept-1 and
			// clear the rest up to 49.
			if(a.sensaleList != null) 
			{				
				int i, j;
				for(i=0; i< a.sensaleList.length; i++) 
				{
					boolean found = false;
					// An entry counts as known only when one existing slot has both the same code
					// (keyCode preference) and the same device_id.
					for( j=0; j < AppState.userList.size(); j++)
					{
						String devdata = "device_data_" + j;
						SharedPreferences sharedPref = context.getSharedPreferences(devdata, Context.MODE_PRIVATE);
						String codperR = sharedPref.getString(context.getString(R.string.keyCode), "");
						String idR = sharedPref.getString("device_id", "");
						if(a.sensaleList[i].codper.equals(codperR) &&
								a.sensaleList[i].id.equals(idR) )
						{
							found = true;
							break;
						}
					}
					
					if(!found) 
					{
						// Fifty slots is the limit; once userList holds 50 names, the remaining
						// relay entries are not added.
						if(AppState.userList.size() == 50) 
						{
							break;
						}
						
						// A new entry takes the next slot number, equal to the current userList
						// size, and is marked Tunnel so the keep pass below can tell relay entries
						// from the others.
						String devdata = "device_data_" + AppState.userList.size();
						SharedPreferences sharedPref = context.getSharedPreferences(devdata, Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putString(context.getString(R.string.keyModel), "Unknown");
						edit.putString(context.getString(R.string.keyLocation), a.sensaleList[i].descr);
						edit.putString(context.getString(R.string.keyCode), a.sensaleList[i].codper); 
						edit.putString("device_id", a.sensaleList[i].id);
						edit.putString(context.getString(R.string.keyCommunication), "Tunnel");
						edit.putInt("userlen", 0);
						edit.commit();
						
						// The shared Connect fields are set for the new slot before the native
						// Gm8Crypt call. Then userList and passwords each grow by one, so their
						// size keeps matching the number of filled slots.
						AppState.connect.DeviceIndex = AppState.userList.size();						
		        		AppState.connect.TokMode = 0;
	
		        		AppState.connect.User = "";
		        		AppState.connect.Passwd = "";
		    			AppState.connect.UserBB = AppState.connect.jstrToC("");     	
		    			AppState.connect.PasswdBB = AppState.connect.jstrToC(""); 	
		 				
		        		AppState.connect.Gm8Crypt();
		        		AppState.userList.add("");
		        		AppState.passwords.add("");
					}
				}

				// Keeps every non-Tunnel slot, and a Tunnel slot only while the relay still lists
				// its code and id. Slots 0 Tunnel listed, 1 local and 2 Tunnel no longer listed
				// give prefList [slot 0, slot 1].
				List <SharedPreferences> prefList = new ArrayList<SharedPreferences>();

				for(i=0; i<AppState.userList.size(); i++) 
				{
					String devdata = "device_data_" + i;
					final SharedPreferences sharedPref = context.getSharedPreferences(devdata, Context.MODE_PRIVATE);
					String codperR = sharedPref.getString(context.getString(R.string.keyCode), "");
					String idR = sharedPref.getString("device_id", "");
					String protString = sharedPref.getString(context.getString(R.string.keyCommunication), "");
					if(protString.equals("Tunnel")) {
						// A Tunnel slot is added once per matching relay entry, so duplicate relay
						// entries add it more than once.
						for(j=0; j<a.sensaleList.length; j++) {
							if(a.sensaleList[j].codper.equals(codperR) &&
									a.sensaleList[j].id.equals(idR) )
							{
								prefList.add(sharedPref);
							}
						}
					}
					else {
						prefList.add(sharedPref);
					}
				}
				
				// Pairs the i-th kept file with slot file device_data_i through
				// DeviceListFragment.replacePreferences, in slot order.
				for(i = 0; i < prefList.size(); i++) {
					String devdata = "device_data_" + i;
					SharedPreferences sp2 = context.getSharedPreferences(devdata, Context.MODE_PRIVATE);
					DeviceListFragment.replacePreferences(prefList.get(i), sp2);
				}
				
				// Slots from the kept count up to 49 are cleared, so with two kept files slots 2
				// to 49 end up empty.
				for(i=prefList.size(); i<50; i++) {
					String devdata = "device_data_" + i;
					SharedPreferences sharedPref = context.getSharedPreferences(devdata, Context.MODE_PRIVATE);
					sharedPref.edit().clear().commit();
				}
				
				prefList.clear();
			}
		}
		
		return status;
	}

	/**
	 * Opens the TLS connection used by both relay paths and replaces the shared socket and stream
	 * fields. Passing nulls to init gives the platform's default trust store and no client key.
	 */
	private void connectTls()
			throws IOException,
			KeyManagementException,
			NoSuchAlgorithmException
	{
		InetAddress serverAddr = InetAddress.getByName(Ip);

		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, null);
		SSLSocketFactory sf = sc.getSocketFactory();
		socket = sf.createSocket();
		// the relay's certificate must name the address it is reached by
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From Android N the handshake itself checks the host name through HTTPS endpoint
			// identification, so the parameter has to be set before the first handshake.
			SSLParameters sp = ((SSLSocket) socket).getSSLParameters();
			sp.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) socket).setSSLParameters(sp);
		}
		// Read timeout is 30 s and connect timeout 10 s.
		socket.setSoTimeout(30000);
		socket.connect(new InetSocketAddress(serverAddr, port), 10000);
		// Before N the name is checked after the fact: getSession forces the handshake, and the
		// default HostnameVerifier must accept Ip or SSLPeerUnverifiedException aborts the
		// connection.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !HttpsURLConnection.getDefaultHostnameVerifier().verify(Ip, ((SSLSocket) socket).getSession()))
			throw new SSLPeerUnverifiedException(Ip);
		// Plain input stream here; DEVICE_MVSNET rewraps it in QueuedInputStream only after the
		// cookie reply.
		inputStream = new DataInputStream(socket.getInputStream());
		outputStream = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Reads a length-prefixed body: four big-endian length bytes, then that many bytes, so 00 00
	 * 01 2C yields a 300-byte array. A short stream ends in EOFException and a negative length in
	 * NegativeArraySizeException.
	 */
	private byte[] readFrame() throws IOException
	{
		byte h[] = new byte[4];
		inputStream.readFully(h, 0, h.length);
		int l = ByteBuffer.wrap(h).getInt();
		byte fb[] = new byte[l];
		inputStream.readFully(fb, 0, fb.length);
		return fb;
	}

	/**
	 * Reads a name record: a zero marker byte, a one-byte length, then that many UTF-8 bytes. A
	 * non-zero marker returns null after consuming only that byte. The length byte is signed, so
	 * only names up to 127 bytes can be read.
	 */
	private String readString() throws IOException
	{
		byte a = inputStream.readByte();
		if(a != 0) return null;
		byte b = inputStream.readByte();
		byte c[] = new byte[b];
		inputStream.readFully(c, 0, c.length);
		return new String(c, StandardCharsets.UTF_8);
	}
	
	/**
	 * Writes the request in the layout the readers expect: marker 0, name length 10 (the size of
	 * "hello.json"), the name, a four-byte length, then the JSON. writeBytes sends one byte per
	 * char (its low eight bits), so the length taken from the char count equals the bytes sent,
	 * and chars above 255 lose their high bits.
	 */
	private void sendRequest(final String requestJson) throws IOException
	{
		outputStream.write(0);
		outputStream.write(10);
		String hello = "hello.json";
		outputStream.writeBytes(hello);
		outputStream.writeInt(requestJson.length());
		outputStream.writeBytes(requestJson);
		outputStream.flush();
	}

	/**
	 * Reports a failed connection: status off, message shown, no current device and the cloud
	 * tunnel closed for index -1. Only when AppState.clearSelectionOnError is set does it also
	 * post clearing the device-list selection and showing the empty page.
	 */
	private void setErrorRes(int idmess) {
		activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
		activity.showMessage(activity.getString(idmess), Toast.LENGTH_SHORT);
		AppState.deviceIndex = -1;
		activity.cloudCloseTunnel(-1);
		if(!AppState.clearSelectionOnError) return;
		handler.post(new Runnable()
		{
			public void run()
			{
				activity.deviceListFragment.uncheckSelection();
				activity.openPage(Screen.EMPTY, null);
			}
		});
	}

	/**
	 * Used for timeout-like results. While AppState.reconnecting is set, it posts openDevice for
	 * the current device instead of reporting, so deviceIndex is kept and no message appears.
	 */
	private void setErrorResTimeout(int idmess) {		
		activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
		if(AppState.reconnecting)
		{
			// in riconnessione si riprova invece di segnalare l'errore
			handler.post(new Runnable()
			{
				public void run()
				{
					activity.openDevice(AppState.deviceIndex);
				}
			});
		}
		else setErrorRes(idmess);
	}

	/**
	 * Opens the connection for the current mode and returns 0 on success or an error code. The
	 * code is 113 when the socket cannot be set up, 162 for a TLS setup failure or a refused relay
	 * reply, and 161 for an I/O failure during the relay exchange. Later I/O failures are kept in
	 * errorCode for jGetError.
	 */
	public int jConnect() {	
		errorCode = 0;
		int result = 0;
		if(AppState.connect.connectionMode == ConnectionMode.DEVICE_MVSNET) {
			boolean tlsConnected = false;
			try {
				connectTls();
				tlsConnected = true;
			} catch(IOException e) {
				result = 113;
			} catch (NoSuchAlgorithmException e) {
				result = 162;
			} catch (KeyManagementException e) {
				result = 162;
			}
			// Relay handshake: send uid, sid and target, then read two name-and-frame replies. The
			// second is read only when the first is accepted, and a refusal of either gives 162.
			if(tlsConnected) {
				try {
					ServerRequest request = new ServerRequest();
					ServerRequest.AuthInfo authInfo = new ServerRequest.AuthInfo();
					request.auth3 = authInfo;
					authInfo.uid = userId;
					authInfo.sid = sessionId;
					request.sensaleConnectTo = connectTo;

					String requestJson = request.toJson();
					
					sendRequest(requestJson);
					// Both replies pass through handleResponse, so a cookie reply here renews
					// sessionId and, in this mode, also rewraps the input stream.
					String presentation = readString();
					byte serverData[] = readFrame();
					int loginResult = handleResponse(presentation, serverData);
					if(loginResult == 1) {
						presentation = readString();
						serverData = readFrame();
						int encryptionResult = handleResponse(presentation, serverData);
						if(encryptionResult == 2) {
							result = 162;
						} else {
							result = 0;
						}
					} else if(loginResult == 2) {
						result = 162;
					} else {
						result = 0;
					}
				} catch(IOException e) {
					result = 161;
				}
			}
		}
		else {
			// Direct modes: DEVICE_CLOUD uses a client-authenticated TLS socket built from two raw
			// resources, a trust certificate and a key certificate under alias "default"; every
			// other mode uses a plain Socket.
			InetAddress serverAddr;
			TlsSocketFactory tlf;
			try {
				serverAddr = InetAddress.getByName(Ip);
				if(AppState.connect.connectionMode == ConnectionMode.DEVICE_CLOUD) {
					TlsSocketFactory.Builder tlsBuilder = new TlsSocketFactory.Builder();
					tlsBuilder.setTrustCertificate(context.getResources().openRawResource(R.raw.cubitca2069));
					tlsBuilder.setKeyCertificate(context.getResources().openRawResource(R.raw.mysicep));
					tlsBuilder.setKeyAlias("default");
					tlf = new TlsSocketFactory(tlsBuilder);
					socket = tlf.createSocket();
				}
				else {
					socket = new Socket();
				}
				// The 32 s read timeout and TCP keep-alive apply to both socket kinds.
				socket.setSoTimeout(32000);
				socket.setKeepAlive(true);
				
				// Connect timeout is 500 ms while AppState.reconnecting is set and 30 s otherwise,
				// so a failed reconnect attempt returns quickly.
				int timeout = AppState.reconnecting ? 500 : 30000;

				socket.connect(new InetSocketAddress(serverAddr, port), timeout);
				
				// Input goes through QueuedInputStream and output is the raw socket stream;
				// jInternalRecv and jInternalSend later use both fields.
				inputStream = new DataInputStream(new QueuedInputStream(socket.getInputStream()));
				outputStream = new DataOutputStream(socket.getOutputStream());
			} catch (final UnknownHostException e) {
				result = 113;
				handler.post(new Runnable() {
					public void run() {
					}
				});
			} catch (SocketException e) {
				result = 113;
			} catch (IOException e) {
				result = 113;
				
				handler.post(new Runnable() {
					public void run() {
					}
				});
			} catch (KeyStoreException e) {
				result = 113;

				handler.post(new Runnable() {
					public void run() {
					}
				});
			} catch (NoSuchAlgorithmException e) {
				result = 113;

				handler.post(new Runnable() {
					public void run() {
					}
				});
			} catch (CertificateException e) {
				result = 113;

				handler.post(new Runnable() {
					public void run() {
					}
				});
			} catch (KeyManagementException e) {
				result = 113;

				handler.post(new Runnable() {
					public void run() {
					}
				});
			} catch (UnrecoverableKeyException e) {
				result = 113;

				handler.post(new Runnable() {
					public void run() {
					}
				});
			} catch (Exception e) {
				result = 113;

				handler.post(new Runnable() {
					public void run() {
					}
				});
			}
		}
		
		return result;
	}

	/**
	 * Flushes and closes output, then input, then the socket, skipping null fields; IOException
	 * and NetworkOnMainThreadException are swallowed. The fields keep their references, and a
	 * later jConnect replaces them.
	 */
	public void jDisconnect() {
		try
		{
			if (outputStream != null) {
				 outputStream.flush();
				 outputStream.close();
			}
			
			if (inputStream != null) {
				 inputStream.close();
			}
			
			if(socket != null) {
			    socket.close();
			}			
		}
		catch (IOException e)
		{
		}
		catch (NetworkOnMainThreadException e)
		{
		}
	}	

	/**
	 * Builds a direct buffer, the kind JNI code can address without copying, with capacity equal
	 * to the char count. ISO-8859-1 encodes each char as one byte, so "abc" fills 61 62 63, and
	 * chars outside Latin-1 become '?'. Position returns to 0 with limit at capacity, so readers
	 * see the whole string; "" gives an empty buffer.
	 */
	public ByteBuffer jstrToC(final String s)
	{
		// serve a passare da String a C char[n], si usa per UserBB e PasswdBB
		ByteBuffer b = ByteBuffer.allocateDirect(s.length());
		try
		{
			b.put(s.getBytes("ISO-8859-1"));
		}
		catch (final UnsupportedEncodingException e)
		{ }

		b.position(0);
		return b;
	}

	/**
	 * Copies bb from its current position to its limit into a heap array sized to the limit and
	 * decodes it as ISO-8859-1. The copy moves bb's position to its limit. If bb did not start at
	 * 0, the unfilled tail stays as NUL chars. An empty buffer returns "" without moving bb.
	 */
	public String iso8859_1toUTF8(ByteBuffer bb) {
		try {
			
			if(bb.limit() == 0) {
				return "";
			}
			ByteBuffer bb1 = ByteBuffer.allocate(bb.limit());
			bb1.put(bb);
			bb1.position(0);
			return new String(bb1.array(), "ISO-8859-1");
		} catch (UnsupportedEncodingException ex) {
			return "???";
		}		
	}	
	
	public int jGetError() {
		return errorCode;
	}

	/**
	 * Polling read: returns null at once when available() reports nothing, so it does not block on
	 * an idle socket. Otherwise one read of up to size bytes comes back in a direct buffer sized
	 * to the bytes read; size 512 with 40 bytes waiting gives a 40-byte buffer. End of stream and
	 * IOException also return null, and IOException sets errorCode 161.
	 */
	public ByteBuffer jInternalRecv(int size) {
		ByteBuffer bb = null;
		try {
			if(inputStream.available() > 0) {
				byte[] buf = new byte[size];
				int l = inputStream.read(buf, 0, size);
				if (l != -1) {
					bb = ByteBuffer.allocateDirect(l);
					bb.put(buf, 0, l);
					bb.position(0);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = 161;
		}
		return bb;
	}
	
	/**
	 * Sends bb from its current position to its limit and leaves its position at the limit; a
	 * buffer with limit 0 is ignored. Failures set errorCode instead of throwing, so callers learn
	 * of them only through jGetError.
	 */
	public void jInternalSend(ByteBuffer bb) {
		if (bb.limit() == 0) 
		{
			return;
		}
			
        byte barray[] = new byte[bb.remaining()];
        bb.get(barray);
         
		try {
		    outputStream.write(barray);
		} 
		catch (UnknownHostException e) {
			errorCode = 113;
		}
		catch (IOException e) {
			errorCode = 161;
		}
	}

	/**
	 * Entry points implemented in native code. handleResponse shows how they take input from the
	 * public fields, setting DeviceIndex, TokMode, User, Passwd, UserBB and PasswdBB before it
	 * calls Gm8Crypt.
	 */
	public native void stopThread();
	public native void reqConn();
	public native void reqAnnulla();
	public native void reqDisconn();
	public native void intMain();	
	public native void changeOutput();
	public native void changeScenari();	
	public native void enableInput();
	public native void enableInputRf();
	public native void armArea();
	public native void cancMemArea();
	public native void changeMotore();
	public native void changeEvProg();
	public native void changeSmoke();
	public native void Gm8Crypt();
	public native void Gm8Decrypt();

	public native void historyRequest();
	public native void historyRequestImage();
	public native void historyRequestImageIndex();
	public native void historyRequestNext();
	
	public native void requestImmImage2();

	public native void setLocUsrTastDelete();
	public native void setUsrTastDelete();
	public native void setUsrTastDefault();
	public native void setLocUsrTastDefault();
	public native void setUsrRemAccDefault();
	public native void setUsrRemAccDelete();
	public native void setTagCancel();
	public native void setUsrTagCanc();
	public native void setUsrTag();
	
	public native void setUserNameInDevice();
	public native void setUserPwInDevice();
	public native void setTestManut();
	public native void setTestSensorWalk();
	public native void setTestSiren();

	public native void setLocUsrTagSet();
	
	public native void setLocUsrRadiocomSet();
	public native void setUsrRadiocomSet();

	public native void setLocUsrOnDemandSet();
		
	public native void usrAbilSet();
	
		// callback
	public void setAreaStato(final int i, final int j) 
	{
        // Area numbers 1..15 map to areas[0..14] and other numbers are ignored. For the area
        // awaiting a command, j 0 reports failure, and any other j on the force-arm page reports
        // armed and goes back. The pending mark is cleared either way.
        handler.post(new Runnable() 
        {
            public void run() 
            {
	    		if(i > 0 && i <= 15)
	    		{
	    			AppState.systemData.areas[i-1].status = SystemData.AreaStatus.fromCode(j);
					// Only this area's row is redrawn, and only on the first home tab.
					if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
						activity.homeFragment.refreshAreas(null, i - 1);
	    			
	    			if(AppState.pendingAreaIndex == i-1)
	    			{
						if(j == 0)
							Toast.makeText(context, AppState.systemData.areas[i - 1].name + " - " + activity.getString(R.string.commandFail), Toast.LENGTH_LONG).show();
						else if(AppState.currentPage == Screen.FORCE_INS)
							Toast.makeText(context, AppState.systemData.areas[i - 1].name + " - " + activity.getString(R.string.homeAreaArmed), Toast.LENGTH_LONG).show();
						
		    			if(AppState.currentPage == Screen.FORCE_INS)
		    			{		    				
		    				if (activity != null)
		    				{	    				
								activity.onBackPressed();
		    				}
		    			}	    			
	    				AppState.pendingAreaIndex = -1; 
	    			}
	    		}
	    	}
	    });		
	}	
	
	public void setAreaAccessibile(final int i, final int j) 
	{
        // Shows or hides both the area button idArea{n} and its descriptor idArea{n}d, found by
        // resource name; area 3 uses idArea2 and idArea2d. If the button is absent, or the state
        // is neither AREA_ACCESS_NO nor AREA_ACCESS_YES, nothing on screen changes.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 15)
	    		{
	    			AppState.systemData.areas[i-1].accessState = SystemData.AreaAccessState.fromCode(j);
					if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					{	
		    			if(i <= 15)
		    			{
		    				String ida = "idArea" + (i - 1);
		    				int res = CommonUtils.getResourceId(activity, ida, "id");
			    
				            Button b;
				            b = (Button)activity.findViewById(res);
		
			    			if(b == null) 
			    			{
			    				return;
			    			}		    				
		    				
		    				ida = ida + 'd';		    				
		    			    res = CommonUtils.getResourceId(activity, ida, "id");  // es. idArea0d e' il descrittore del bottone
		    			    View d = activity.findViewById(res);
		    			    
		    			    int vis = View.VISIBLE;
		    			    switch(AppState.systemData.areas[i-1].accessState)
		    			    {
		    			    case AREA_ACCESS_NO: vis = View.GONE; break;
		    			    case AREA_ACCESS_YES: vis = View.VISIBLE; break;
		    			    default: return;
		    			    }
			    				
		    			    b.setVisibility(vis);
		    			    d.setVisibility(vis);
		    			}
	    			}
	    		}
	
	    	}
	    });		
	}

	public void setAreaNome(final int i, final String j) 
	{
        // The button text changes only when button idArea{n} exists on the first home tab after
        // loading.
        handler.post(new Runnable() 
        {
            public void run() 
            {
		    	if(i > 0 && i <= 15)
		    	{
		    		AppState.systemData.areas[i-1].name = j;			// sempre fatto x avere dati aggiornati
		    		
					if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					{	
		    			if(i <= 15)
		    			{
		    				String ida = "idArea" + (i - 1);
		    				int res = CommonUtils.getResourceId(activity, ida, "id");
			    
				            Button b;
				            b = (Button)activity.findViewById(res);
		
			    			if(b == null) 
			    			{
			    				return;
			    			}		    				
		    				
				            b.setText(AppState.systemData.areas[i-1].name);
		    			}
					}						    			
		    	}
	    	}
	    });		
	}
	
	public void setAreaListaMemAllarmi(final int i, final String j) 
	{
        // Appends one alarm-memory line. For areas 1..15, exitTime serves as the write cursor into
        // messages; number 0 writes into messageBuffer at writeIndex. The matching End callback
        // turns the cursor into the line count.
        handler.post(new Runnable() 
        {
            public void run() 
            {
		    	if(i > 0 && i <= 15)
		    	{
		    		AppState.systemData.areas[i-1].messages[AppState.systemData.areas[i-1].exitTime] = j;
		    		AppState.systemData.areas[i-1].exitTime++;
		    	}
		    	else if(i == 0)
		    	{
		    		AppState.systemData.messageBuffer.lines[AppState.systemData.messageBuffer.writeIndex] = j;
		    		AppState.systemData.messageBuffer.writeIndex++;
		    	}
		    	
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.refreshAreas(null, -1);
	    	}
	    });			
	}
	
	public void setAreaListaMemAllarmiEnd(final int i) 
	{
        // Closes a line batch: the cursor becomes the stored count and restarts at 0 for the next
        // batch, so three lines for area 2 give areas[1].entryTime 3 and exitTime 0. For number 0
        // the count goes to readIndex. The alarm-memory page receives i-1, so number 0 passes -1.
        handler.post(new Runnable() 
        {
            public void run() 
            {
		    	if(i > 0 && i <= 15)
		    	{
		    		AppState.systemData.areas[i-1].entryTime = AppState.systemData.areas[i-1].exitTime;		
		    		AppState.systemData.areas[i-1].exitTime = 0;
		    	}
				else if(i == 0) 
				{
					AppState.systemData.messageBuffer.readIndex = AppState.systemData.messageBuffer.writeIndex;
					AppState.systemData.messageBuffer.writeIndex = 0;
				}

				if (!connected && AppState.currentPage == Screen.MEM_ALARM_AREA) {
					activity.memAlarmAreaFragment.setArea(i-1);
				}
				
				if(!connected && AppState.currentPage == Screen.HOME)
					activity.homeFragment.refreshAreas(null, -1);
		    }
		});			
	}
		
	public void setImgSize(final int i, final int j) 
	{
        // Only j, the size, is used, and only while the photo page is open.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				if(AppState.currentPage == Screen.PHOTO)
					activity.photoFragment.startDownload(j);
	    	}
		});			
	}	
	
	public void setInNome(final int i, final String j) 
	{
        // Wired inputs 1..104 occupy zones[0..103]. The name callback also stamps the description
        // "wired" and the input number, and the whole zone list is refreshed.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 104)
	    		{
	    			AppState.systemData.zones.get(i-1).label = j;
	    			AppState.systemData.zones.get(i-1).description = "wired";
	    			AppState.systemData.zones.get(i-1).number = i;

	    			if(!connected && AppState.currentPage == Screen.ZONES)
	        			activity.zonesFragment.refreshZones();
	    		}
	    	}
		});					
	}

	public void setInAbilitato(final int i, final int j) 
	{
        // Calls activity.onScenarioCancelled before redrawing the single zone row.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 104)
	    		{
	    			AppState.systemData.zones.get(i-1).enable = SystemData.ZoneEnableState.fromCode(j);
	    			if(!connected && AppState.currentPage == Screen.ZONES)
	    			{
	    				activity.onScenarioCancelled();
	        			activity.zonesFragment.refreshZone(i-1);
	    			}
	    		}
	    	}
		});					
	}

	public void setInAccessibile(final int i, final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 104)
	    		{
	    			AppState.systemData.zones.get(i-1).access = SystemData.ZoneAccessState.fromCode(j);
	    			if(!connected && AppState.currentPage == Screen.ZONES)
	        			activity.zonesFragment.refreshZones();
	    		}
	    	}
		});					
	}

	public void setInAttivo(final int i, final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 104)
	    		{
	    			AppState.systemData.zones.get(i-1).active = SystemData.ZoneActiveState.fromCode(j);
	    			if(!connected && AppState.currentPage == Screen.ZONES)
	        			activity.zonesFragment.refreshZone(i-1);
	    		}
	    	}
		});					
	}

	public void setInStato(final int i, final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 104)
	    		{
	    			AppState.systemData.zones.get(i-1).level = SystemData.ZoneLevelState.fromCode(j);
	    			if(!connected && AppState.currentPage == Screen.ZONES)
	        			activity.zonesFragment.refreshZone(i-1);
	    		}
	    	}
		});					
	}
	
	public void setInAreeAssegnate(final int i, final String j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				if(i > 0 && i <= 104)
				{
		    		AppState.systemData.zones.get(i-1).alias = j;
		    		if(!connected && AppState.currentPage == Screen.ZONES)
		        		activity.zonesFragment.refreshZone(i-1);
				}
	    	}
	    });					
	}

	public void setRfNome(final int i, final String j) 
	{
        // RF inputs 1..63 follow the wired block at zones[104..166], so RF input 1 is zones[104].
        // number keeps the RF-local number, not the list position.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 63)
	    		{
	    			AppState.systemData.zones.get(i+104-1).label = j;
	    			AppState.systemData.zones.get(i+104-1).description = "RF";
	    			AppState.systemData.zones.get(i+104-1).number = i;
	    			if(!connected && AppState.currentPage == Screen.ZONES)
	        			activity.zonesFragment.refreshZones();
	    		}
	    	}
		});					
			
	}

	public void setRfAbilitato(final int i, final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 63)
	    		{
	    			AppState.systemData.zones.get(i+104-1).enable = SystemData.ZoneEnableState.fromCode(j);
	    			if(!connected && AppState.currentPage == Screen.ZONES)
	    			{
	    				activity.onScenarioCancelled();
	        			activity.zonesFragment.refreshZone(i-1+104);
	    			}
	    		}
	    	}
		});							
	}

	public void setRfAccessibile(final int i, final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	
	    		if(i > 0 && i <= 104)
	    		{
	    			AppState.systemData.zones.get(i+104-1).access = SystemData.ZoneAccessState.fromCode(j);
	    			if(!connected && AppState.currentPage == Screen.ZONES)
	        			activity.zonesFragment.refreshZones();
	    		}
	    	}
		});					
	}

	public void setRfAttivo(final int i, final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 63)
	    		{
	    			AppState.systemData.zones.get(i+104-1).active = SystemData.ZoneActiveState.fromCode(j);
	    			if(!connected && AppState.currentPage == Screen.ZONES)
	        			activity.zonesFragment.refreshZone(i-1+104);
	    		}
	    	}
		});							
	}

	// forzatura
	public void setForzaIns(final int i, final int j) 
	{
        // A force-arm request ends any pending area command, stores j for the force page and opens
        // that page at list position i-1, unless the initial load is still running.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		AppState.pendingAreaIndex = -1; 
	    		AppState.forceInsValue = j;
	    		if(!connected)
	    		{
		    		Bundle arg = new Bundle();
		    		arg.putInt("position", i -1);
					activity.openPage(Screen.FORCE_INS, arg);
	    		}
	    	}
		});			
	}

	public void setRfStato(final int i, final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 63)
	    		{
	    			AppState.systemData.zones.get(i+104-1).level = SystemData.ZoneLevelState.fromCode(j);
	    			if(!connected && AppState.currentPage == Screen.ZONES)
	        			activity.zonesFragment.refreshZone(i-1+104);
	    		}
	    	}
		});						
	}

	
	public void setRfAreeAssegnate(final int i, final String j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				if(i > 0 && i <= 63)
				{
		    		AppState.systemData.zones.get(i+104-1).alias = j;
		    		if(!connected && AppState.currentPage == Screen.ZONES)
		        		activity.zonesFragment.refreshZone(i-1+104);
				}
	    	}
		});									
	}

	public void setRfPresTelecam(final int i, final int j) 
	{
        // Camera state for RF input i at zones[i+103]; the whole zone list is refreshed.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 63)
	    		{
	    			AppState.systemData.zones.get(i+104-1).camera = SystemData.CameraState.fromCode(j);

	    			if(!connected && AppState.currentPage == Screen.ZONES)
	        			activity.zonesFragment.refreshZones();
	    		}
	    	}
		});								
	}

	public void setOutNome(final int i, final String j) 
	{
        // Outputs 1..104 are stored through SystemData. On the second home tab (index 1), the
        // outputs page view tagged -99 is rebuilt as a whole.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 104)
	    		{
    				AppState.systemData.setOutputText(i,j);
					if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 1)
					{
    	    	        View v;
	    				
    	    	        v = activity.homeFragment.getViewPager().findViewWithTag(-99);
    	    	        activity.homeFragment.setupOutputsPage(v);
			    	}
	    		}
	    	}
		});							
	}

	public void setOutAbilitato(final int i, final int j) 
	{
        // Same rebuild rule as the output name callback, for the enable state.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 104)
	    		{
    				AppState.systemData.setOutputEnable(i,j);
    				
					if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 1)
					{
    	    	        View v;
	    				
    	    	        v = activity.homeFragment.getViewPager().findViewWithTag(-99);
    	    	        activity.homeFragment.setupOutputsPage(v);
			    	}
	    		}
	    	}
		});								
	}

	public void setOutStato(final int i, final int j) 
	{
        // On the outputs list page, only the icon of output i is updated.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 104)
	    		{
    				AppState.systemData.setOutputState(i,j);
    				if(!connected && AppState.currentPage == Screen.OUTPUTS_LIST)
    					activity.outputsListFragment.updateOutputImage(i);
	    		}
	    	}
		});								
	}

	public void setZoneEscluse(final int j) 
	{
        // Status flags like this one always update the model, but they update the home icon only
        // on the first home tab after loading.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.excludedZonesState = SystemData.ExcludedZonesState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
				{	
					activity.homeFragment.updateExcludedZonesIcon(null);
				}
	    	}
		});					
	}

	public void setAreaMemAllarmi(final int i, final int j) 
	{
	}

	public void setUsrAccRemView(final int i, final int j) 
	{
        // Model only; no screen is refreshed here.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		AppState.systemData.setUserRemoteAccess(i, SystemData.UserRemoteAccessState.fromCode(j));
	    	}
		});							
	}

	public void setUsrCodTastView(final int i, final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		AppState.systemData.setUserCodeKeypad(i, SystemData.UserCodeKeypadState.fromCode(j));
	    	}
		});					
	}

	public void setRichAssistenza(final int j)
	{
        // Skipped entirely, model included, when the app's package name equals the one compared
        // here.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				if(context.getPackageName().equals("com.syvoria.unica02")) return;
				
				AppState.systemData.assistanceState = SystemData.AssistanceState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.updateAssistanceIcon(null);
	    	}
		});					
	}	

	public void setPresenzaRete(final int j)
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.powerState = SystemData.PowerState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.updatePowerIcon(null);
	    	}
		});							
	}
	
	public void setStatoGsm(final int j)
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.gsmState = SystemData.GsmState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.updateGsmIcon(null);
	    	}
		});							
	}

	public void setLivelloBatteria(final int j) 
	{
        // Battery state follows the same store-then-maybe-redraw pattern as the other home icons.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.batteryState = SystemData.BatteryState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.updateBatteryIcon(null);
	    	}
		});							
		
	}

	public void setMotoriNome(final int i, final String j) 
	{
        // Only i > 0 is checked here; any upper bound is left to SystemData.setMotorText.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0)
	    		{
	    			AppState.systemData.setMotorText(i,j);
	    		}
	    	}
		});							
	}

	public void setScenariNome(final int i, final String j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0)
	    		{
	    			AppState.systemData.setScenarioName(i,j);
	    		}
	    	}
		});											
	}

	public void setScenariStato(final int i, final int j) 
	{
        // Scenarios 1..16. On the home page, states 1 and 2 show a running or executed message
        // with the scenario's name, and other states show nothing; this message appears even
        // during the initial load.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 16)
	    		{
	    			AppState.systemData.setScenarioState(i,j);
	    			if(!connected && AppState.currentPage == Screen.SCENARIOS_LIST)
	    			{
		    			activity.scenariosListFragment.refreshScenarioStates(i);
	    			}
	    			
	    			if(AppState.currentPage == Screen.HOME)
	    			{
		    			SystemData.Scenario s = AppState.systemData.findScenario(i);	    				
		    			
		    			switch(j)
		    			{
		    			case 0:	break;
		    			case 1: activity.showMessage(s.name + ":\n" + context.getString(R.string.msgRunningScenario), Toast.LENGTH_SHORT); break;
		    			case 2: activity.showMessage(s.name + ":\n" + context.getString(R.string.msgExecutedScenario), Toast.LENGTH_SHORT); break;	    			
		    			}
	    			}
	    		}
	    	}
		});											
	}

	public void setScenariDurata(final int i, final int j) 
	{
        // Countdown value for scenario i; the list redraws only that scenario's countdown.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0 && i <= 16)
	    		{
	    			AppState.systemData.setScenarioValue(i,j);
	    			if(!connected && AppState.currentPage == Screen.SCENARIOS_LIST)
	    			{
		    			activity.scenariosListFragment.refreshCountdowns(i);
	    			}
	    		}
	    	}
		});											
	}

	public void setEvProgNome(final int i, final String j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0)
	    		{
	    			AppState.systemData.setEventProgramText(i,j);
	    		}
	    	}
		});									
	}

	public void setFumogenoNome(final int i, final String j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(i > 0)
	    		{
	    			AppState.systemData.setSmokeGenText(i,j);
	    		}
	    	}
		});									
	}

	public void setUserTagStatus(final int j, final int k) 
	{
        // Refreshes the user detail view whenever that fragment exists, whatever page is current,
        // then calls activity.onScenarioCancelled.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		AppState.systemData.setUserTag(j, SystemData.UserTagRegisteredState.fromCode(k));			
	    		if(activity.userDetailFragment != null)
	    		{
	    			activity.userDetailFragment.refresh(null);
	    			activity.onScenarioCancelled();
	    		}
			}
		});									
	}

	public void setUserStatus(final int j, final int k) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		AppState.systemData.setUserEnable(j, SystemData.UserEnableState.fromCode(k));
	    		if(activity.userDetailFragment != null)
	    			activity.userDetailFragment.refresh(null);
			}
		});									
	}
	
	public void setUserNameById(final int j, final String k) 
	{
        // Only ids above 0 are stored.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		if(j > 0)
	    		{
	    			AppState.systemData.setUserName(j, k);
	    		}
			}
		});							
	}
	
	public void setUserPosition(final int j, final int k)
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		AppState.systemData.setUserIndex(j, k);
			}
		});									
	}
	
	public void setUserRadiocomStatus(final int j, final int k) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
	    		AppState.systemData.setUserRadiocom(j, SystemData.UserRadiocomState.fromCode(k));
	    		if(activity.userDetailFragment != null)
	    			activity.userDetailFragment.refresh(null);
			}
		});									
	}		

	public void setCreditoResiduo(final String s) 
	{
        // Stored as received text, without parsing.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
        		AppState.systemData.remainingCredit = s;
			}
		});									
	}

	public void setGiorniRimanenti(final String s) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
        		AppState.systemData.remainingDays = s;
			}
		});									
	}

	public void setDispDisabilitati(final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.disabledDevicesState = SystemData.DisabledDevicesState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.updateDisabledZonesIcon(null);
	    	}
		});									
	}

	public void setManutenzione(final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.maintenanceState = SystemData.MaintenanceState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.updateMaintenanceIcon(null);
	    	}
		});											
	}

	public void setMemAllarmi(final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.memoryAlarmState = SystemData.MemoryAlarmIconState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.updateMemAllIcon(null);
	    	}
		});											
	}

	public void setMessaggi(final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.messagesState = SystemData.MessagesState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.updateMessagesIcon(null);
	    	}
		});											
	}

	public void showUsPw(final int res, final String us, final String pw, final String mac) 
	{
		 // Runs on the caller's thread, not through handler. A reply carrying another Mac is
		 // refused: the slot or PIN is blanked, a toast names the slot as iddev=res+1, and the
		 // saved tokens of all 50 slots are cleared. On a match, res >= 0 selects a userList and
		 // passwords slot, which must already exist.
		 if(mac.equals(Mac)) 		 
		 {
			 if(res >= 0) 
			 {
				 AppState.userList.set(res, us);
				 AppState.passwords.set(res, pw);
			 }
			 else 
			 {
				 Pin = us;		// in questo caso la us è il pin
			 }	    		 
			 
			 hasError = false;
		 }
		 else
		 {
			hasError = true;			 
			if(res >= 0)
			{
				Toast.makeText(context, activity.getString(R.string.errDataUser)+" (iddev="+(res+1)+")", Toast.LENGTH_LONG).show();
				AppState.userList.set(res, "");
				AppState.passwords.set(res, "");
			}				
			else 
			{
				Toast.makeText(context, activity.getString(R.string.errDataPin), Toast.LENGTH_LONG).show();
				Pin = "";
			}				
			
			// Clears tokens for every slot, not just res, through posted saveToken calls.
			for(int i=0; i<50; i++) 
			{
				saveTokenString(i, "");				
			}
		 }	    		 
	}	
	
	public void setEndData(final int i) 
	{
		// Cancels the retry first, on the caller's thread, so it cannot fire after data has ended.
		handler.removeCallbacks(timeoutTask);
		
        handler.post(new Runnable()
        {
        	public void run()
	        {
        		activity.taskFragment.sortEntries();
    			// Clearing connected here is what lets later callbacks refresh views again.
    			connected = false;	        	        
	        	AppState.reconnecting = false;
				activity.showMessage("", Toast.LENGTH_SHORT);
				
				// The notification mark is reset in the current device's slot file.
				String data = "device_data_" + AppState.deviceIndex;
				SharedPreferences sp = context.getSharedPreferences(data, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("notification_mark", false);
				edit.commit();
				
				// A normal load opens the home page. After a timeout-driven reconnect the existing
				// pager is only refreshed, and refreshPending stays set if the home fragment or
				// its adapter is missing.
				if(!refreshPending)
					activity.openPage(Screen.HOME, null);
				else
				{
					if(activity.homeFragment != null && activity.homeFragment.getPagerAdapter() != null)
					{
						activity.homeFragment.getPagerAdapter().notifyDataSetChanged();
						refreshPending = false;
					}
				}
	        }
		});
	}
		
	public void usrPwEnable(final int i) 
	{
        // Code 1 means enabled and any other value disabled; the same rule holds for the flag
        // callbacks that follow.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.userPasswordEnabled = i == 1 ? true:false;
	    	}
		});							
	}

	public void usrCodTastEnable(final int i) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
		    	AppState.systemData.keypadCodeEnabled = i == 1 ? true:false;
	    	}
		});							
	}
	
	public void testSensorEnable(final int i) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
		    	AppState.systemData.sensorWalkEnabled = i == 1 ? true:false;
	    	}
		});							
	}

	public void testSensorWalkStatus(final int i) 
	{
        // Also redraws the utility view when that fragment exists.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.sensorWalkActive = i == 1 ? true:false;
				if (activity.utilityFragment != null) 
				{
					activity.utilityFragment.refresh(null);
				}
	    	}
		});							
	}
	
	public void testSirenEnable(final int i) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.sirenTestEnabled = i == 1 ? true:false;
	    	}
		});							
	}	
    
	public void testManEnable(final int i) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.maintenanceEnabled = i == 1 ? true:false;
	    	}
		});							
	}	

	public void testManStatus(final int i) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.maintActive = i == 1 ? true:false;
				if (activity.utilityFragment != null) 
				{
					activity.utilityFragment.refresh(null);
				}
	    	}
		});							
	}
	
	public void setAreaZoneAllarmate(final int i, final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				if(i > 0 && i <= 15)
				{
					AppState.systemData.areas[i-1].armedZonesState = SystemData.AreaArmedZonesState.fromCode(j);
					if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
						activity.homeFragment.refreshAreas(null, i - 1);
				}
	    	}
		});							
	}
	
	public void setConnessione(final int j) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.systemData.connectionState = SystemData.ConnectionState.fromCode(j);
				
				if(!connected && AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
					activity.homeFragment.updateConnectionIcon(null);
	    	}
		});							
	}

	public void setListaAnomalie(final String s) 
	{
        // Streaming list: pollCounter counts lines in the current batch, and the first line of a
        // batch clears the previous list. Skipped for the compared package name.
        handler.post(new Runnable() 
        {
			public void run() 
			{
				if(context.getPackageName().equals("com.syvoria.unica02")) return;
				
	    		if(AppState.systemData.pollCounter == 0) AppState.systemData.messages.clear();
	    		AppState.systemData.messages.add(s);
	    		AppState.systemData.pollCounter++;
	    	}
	    });						
	}

	public void setListaAnomalieEnd(final int k) 
	{
        // Ends a batch. An End with no lines also clears the list. The count moves to
        // systemData.retryCount, not this object's field, and pollCounter resets. Lines A, B then
        // End leave messages [A, B] with retryCount 2.
        handler.post(new Runnable() 
        {
			public void run() 
			{
				if(context.getPackageName().equals("com.syvoria.unica02")) return;
				
	    		if(AppState.systemData.pollCounter == 0) AppState.systemData.messages.clear();

				AppState.systemData.retryCount = AppState.systemData.pollCounter;
				
				AppState.systemData.pollCounter = 0;
				
				if(!connected)
					if(AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
						activity.homeFragment.refreshAreas(null, -1);
				
				if(!connected)
					if(AppState.currentPage == Screen.ANOMALIES)	
						((ArrayAdapter)activity.anomaliesFragment.getListAdapter()).notifyDataSetChanged();	    		

	    	}
	    });						
	}

	public void setListaInfo(final String s) 
	{
    	// Same batch scheme as the anomaly list, with errorCount as the line counter and
    	// phoneNumbers as the list.
    	handler.post(new Runnable() 
        {
            public void run() 
            {
	    		if(AppState.systemData.errorCount == 0) AppState.systemData.phoneNumbers.clear();
	    		AppState.systemData.phoneNumbers.add(s);
	    		AppState.systemData.errorCount++;										
	    	}
	    });						
	}

	public void setListaInfoEnd(final int j) 
	{
    	// The batch count moves to eventCounter; home, info and force-arm lists redraw only after
    	// the load.
    	handler.post(new Runnable() 
        {
            public void run() 
            {
	    		if(AppState.systemData.errorCount == 0) AppState.systemData.phoneNumbers.clear();
				AppState.systemData.eventCounter = AppState.systemData.errorCount;	
				AppState.systemData.errorCount = 0;
				
				if(!connected)
					if(AppState.currentPage == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0)
						activity.homeFragment.refreshAreas(null, -1);
				
				if(!connected)
					if(AppState.currentPage == Screen.INFO_ALARMED_ZONE)	
						((ArrayAdapter)activity.infoAlarmedZoneFragment.getListAdapter()).notifyDataSetChanged();

				if(!connected)
					if(activity.forceInsFragment != null)
						if(AppState.currentPage == Screen.FORCE_INS)	
							((ArrayAdapter)activity.forceInsFragment.getListAdapter()).notifyDataSetChanged();

	    	}
	    });						
	}

	
	public void setListaInfoForce(final String s) 
	{
    	// Same batch scheme again, with timeCounter as the counter and tags as the list.
    	handler.post(new Runnable() 
        {
            public void run() 
            {
	    		if(AppState.systemData.timeCounter == 0) AppState.systemData.tags.clear();
	    		AppState.systemData.tags.add(s);
	    		AppState.systemData.timeCounter++;										
	    	}
	    });						
	}

	public void setListaInfoForceEnd(final int j) 
	{
    	// Ends a tags batch: busy is set, the count moves to updateCounter, and a fresh adapter
    	// over tags is installed on the force-arm fragment whenever it exists.
    	handler.post(new Runnable() 
        {
            public void run() 
            {
            	AppState.systemData.busy = true;
		    	if(AppState.systemData.timeCounter == 0) 
		    	{
		    		AppState.systemData.tags.clear();
		    	}
				
				AppState.systemData.updateCounter = AppState.systemData.timeCounter;	
				AppState.systemData.timeCounter = 0;

				if(!connected)
					if(activity.forceInsFragment != null)
					{
						activity.forceInsFragment.setListAdapter(new AnomaliesListFragment.AnomaliesAdapter(activity, R.layout.anomalies_list_item, AppState.systemData.tags));
						((ArrayAdapter)activity.forceInsFragment.getListAdapter()).notifyDataSetChanged();
					}

	    	}
	    });						
	}

	public void setStoricoLinea(final int c, final String s) 
	{
    	// Fills the next history slot, so events must already hold at least 200 entries. Fields
    	// are tab-separated in the order description, source, detail, extra; missing ones stay
    	// empty and extras are dropped. "Alarm\tZone 3" gives description Alarm and source Zone 3,
    	// with detail and extra empty. Lines after the 200th are ignored.
    	handler.post(new Runnable() 
        {
            public void run() 
            {
            	if(AppState.systemData.eventCount < 200)
            	{
	            	AppState.systemData.events.get(AppState.systemData.eventCount).description = "";
	            	AppState.systemData.events.get(AppState.systemData.eventCount).source = "";
	            	AppState.systemData.events.get(AppState.systemData.eventCount).detail = "";
	            	AppState.systemData.events.get(AppState.systemData.eventCount).extra = "";
	            	AppState.systemData.events.get(AppState.systemData.eventCount).id = c;

	    			int i = 0;
	    			String fields[] = s.split("\t"); 
			    	
			    	for (String aField: fields) 
			    	{
			    		switch(i)
			    		{
			    		case 0: 
		    				AppState.systemData.events.get(AppState.systemData.eventCount).description = aField;
			    			break;
			    		case 1:
		    				AppState.systemData.events.get(AppState.systemData.eventCount).source = aField;
			    			break;	    			
			    		case 2: 
		    				AppState.systemData.events.get(AppState.systemData.eventCount).detail = aField;
			    			break;	    			
			    		case 3: 
		    				AppState.systemData.events.get(AppState.systemData.eventCount).extra = aField;
			    			break;	    			
			    		}
	    				i++;		    		
			    	}
	            	AppState.systemData.eventCount++;
            	}
	    	}
	    });						
	}

	public void setStoricoLineaEnd(final int c) 
	{
		// Warns only when exactly 200 events were stored.
		handler.post(new Runnable() 
        {
            public void run() 
            {
				if(AppState.systemData.eventCount == 200)
					Toast.makeText(context, R.string.maxEvent, Toast.LENGTH_SHORT).show();
	    	}
	    });						
	}
	
	public void setStoricoImmagini(final int i, final int j) 
	{
        // Sets time j on every loaded event whose id is i, so duplicate ids all receive it.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
    			for(int k=0; k<AppState.systemData.eventCount; k++)
    			{	
    				if(i == AppState.systemData.events.get(k).id)
    					AppState.systemData.events.get(k).time = j;
    			}
	    	}
		});							
	}

	public void setStoricoImmaginiEnd() 
	{
        // Without overflow, the history page opens unless systemData.active is set; with overflow,
        // the history already shown is refreshed instead.
        handler.post(new Runnable() 
        {
            public void run() 
            {       			
				if(AppState.systemData.eventsOverflow == false)
				{
					if (AppState.systemData.active) {return;}
					activity.onScenarioCancelled();
					activity.openPage(Screen.HIS_EVENT, null);
				}
				else
				{
					activity.refreshHistory();
				}
	    	}
	    });						
	}
	
	public void saveTokenString(final int index, final String tokenString) {
    	// Posts activity.saveToken, so tokens are written on the handler's thread in call order.
    	handler.post(new Runnable() 
        {
            public void run() 
            {
            	activity.saveToken(index, tokenString);
            }
           });					
	}

	/**
	 * Background query of the relay's device list: TLS connect, a "list" request carrying uid, sid
	 * and hardware name, then the welcome reply and, if it is accepted, a second reply, both
	 * handed to handleResponse. It uses the same socket and stream fields as jConnect, so the two
	 * must not run at once.
	 */
	public class SensaleQueryThread extends Thread {
		public void run() {
			try {
				connectTls();
				ServerRequest request = new ServerRequest();
				ServerRequest.AuthInfo authInfo = new ServerRequest.AuthInfo();
				request.auth3 = authInfo;
				authInfo.uid = userId;
				authInfo.sid = sessionId;
				authInfo.hwname = CommonUtils.getHardwareName();
				request.sensaleQuery = "list";
				String requestJson = request.toJson();
				sendRequest(requestJson);
				String welcome = readString();
				byte welcomeData[] = readFrame();
				int welcomeResult = handleResponse(welcome, welcomeData);
				
				if(welcomeResult == 1) {
					String sensaleList = readString();  // sensaleList.json
					byte sensaleListData[] = readFrame();
					handleResponse(sensaleList, sensaleListData);
				} else {
					// A refused welcome adds a connection-error toast to the server text that
					// handleResponse already posted in this mode.
					handler.post(new Runnable() {
						public void run() {		
							Toast.makeText(activity, activity.getString(R.string.connError), Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (final IOException e) {
				handler.post(new Runnable() {
					public void run() {
						
						Toast.makeText(activity, activity.getString(R.string.connError) 
								+ e.getLocalizedMessage(), Toast.LENGTH_LONG).show();							
					}
				});
			} catch (final NoSuchAlgorithmException e) {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(activity, activity.getString(R.string.connError) 
								+ e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				});	
			} catch (final KeyManagementException e) {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(activity, activity.getString(R.string.connError) 
								+ e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				});
			} finally {
				// Closes the streams and socket and posts initHomeFragment whether the query
				// worked or not.
				try {
					if(inputStream != null) 
						inputStream.close();
					if (outputStream != null) 
						outputStream.close(); 
					if (socket != null) 
						socket.close();
				} catch (final Exception e) { }
				handler.post(new Runnable() {
					public void run() {
						activity.initHomeFragment();
					}
				});
			}
		}
	}
	

	/**
	 * The mode is set before the thread starts, so handleResponse sees QUERY_MVSNET.
	 */
	public void startSensaleQuery() {
		AppState.connect.connectionMode = ConnectionMode.QUERY_MVSNET;
		(new SensaleQueryThread()).start();
	}

	/**
	 * Runs on the caller's thread and touches taskFragment directly.
	 */
	public void endedThreadOk(final int err) 
	{	
		activity.taskFragment.setThreadRunning(false);
	}

	public void comandoRiuscito(final int errorVal)
	{
		handler.post(new Runnable() 
        {
            public void run() 
            {		
				activity.showMessage(activity.getString(R.string.util_command_success), 4);
	    	}
		});			
	}

	public void setImagePercentage(final int i)
	{
       handler.post(new Runnable() 
        {
            public void run() 
            {		
				if(AppState.currentPage == Screen.PHOTO) 
					activity.photoFragment.updateDownloadProgress(i);
	    	}
		});		
	}
	
	public void setImmagineDatiReady(final int i)
	{
        // Resets the image counter before opening the photo page.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				imageCounter = 0;
				activity.openPage(Screen.PHOTO, null);
	    	}
		});		
		
	}
	
	// errori di vario tipo 
	public void errAssignedEvent() 
	{
        // Each of these error callbacks only posts a fixed toast.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				Toast.makeText(context, activity.getString(R.string.errAssignedEvent), Toast.LENGTH_LONG).show();
	    	}
		});		
	}	

	public void errAccessDenied() 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				Toast.makeText(context, activity.getString(R.string.errAccessDenied), Toast.LENGTH_LONG).show();
	    	}
		});		
	}	

	public void errGeneric() 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				Toast.makeText(context, activity.getString(R.string.errGeneric), Toast.LENGTH_LONG).show();
	    	}
		});		
	}

	public void errIllegalOperation() 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				Toast.makeText(context, activity.getString(R.string.errIllegalOperation), Toast.LENGTH_LONG).show();
	    	}
		});		
	}		

	public void errOutOfRange() 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				Toast.makeText(context, activity.getString(R.string.errOutOfRange), Toast.LENGTH_LONG).show();
	    	}
		});		
	}
	
	public void errComandoFallito(final int val) 
	{
        // Closes the progress display for val, then shows the failure message with the code; val 7
        // appends " (7)".
        handler.post(new Runnable() 
        {
            public void run() 
            {		
            	if(activity != null)
            	{
            		activity.closeProgressOnReply(val);
            	}
            	
				activity.showMessage(activity.getString(R.string.util_command_fail) + " (" + val + ")", 4);
	    	}
		});		
	}
	/**
	 * Runs on the caller's thread and marks the task fragment ready only if it exists.
	 */
	public void initLinAppOk(final int j) 
	{
		if(activity.taskFragment != null)
		{
			activity.taskFragment.setThreadReady(true);
		}
	}
	
	public void resEventSubmit(final int j) 
	{
		handler.post(new Runnable() 
        {
            public void run() 
            {		
	    	}
		});		
	}
	

	public void resUsrPw() 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				Toast.makeText(context, activity.getString(R.string.util_res_set_pw_ok), Toast.LENGTH_LONG).show();
			}
		});
	}

	public void resUsrNome(final String addr) 
	{
        // addr is appended directly after the resource text.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				Toast.makeText(context, activity.getString(R.string.util_res_set_user)+addr, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void resetParams() 
	{
        // Clears the request parameters on the handler's thread, after any work already posted.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
				AppState.connect.ReqValue = "";
				AppState.connect.ReqOrder = "";
			}
		});
	}
	
	public void setLocUsrAccessLevel(final int val) 
	{
        handler.post(new Runnable()
        {
            public void run() 
            {		
				AppState.systemData.userLevel = SystemData.UserLevel.fromCode(val);
	    	}
		});	
	}

	public void setLocUsrCommandEnable(final int val) 
	{
        handler.post(new Runnable()
        {
            public void run() 
            {		
            	AppState.systemData.commandsEnabled = (val == 1);
	    	}
		});		
	}	
	
	public void setLocUsrOnDemandStatus(final int val) 
	{
        // Any status report also marks the feature as enabled; val 1 means active.
        handler.post(new Runnable() 
        {
            public void run() 
            {		
            	AppState.systemData.onDemandActive = val == 1;
        		AppState.systemData.onDemandEnabled = Boolean.TRUE;
        		if (activity.utilityFragment != null) 
        		{
        			activity.utilityFragment.refresh(null);
        		}
	    	}
		});		
	}
	
	public void setLocUsrRadiocomStatus(final int val) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
            	AppState.systemData.radiocomActive = val == 1;
        		AppState.systemData.radiocomEnabled = Boolean.TRUE;
        		if (activity.utilityFragment != null) 
        		{
        			activity.utilityFragment.refresh(null);
        		}
	    	}
		});		
	}

	public void setLocUsrTagStatus(final int val) 
	{
        handler.post(new Runnable() 
        {
            public void run() 
            {		
            	AppState.systemData.tagActive = val == 1;
        		AppState.systemData.tagEnabled = Boolean.TRUE;
        		
        		if (activity.utilityFragment != null) 
        		{
        			activity.utilityFragment.refresh(null);
        			activity.onScenarioCancelled();
        		}
	    	}
		});		
	}
	
	/**
	 * Handles the connect result on the caller's thread and ignores unknown codes. RES_OK cancels
	 * the retry, resets retryCount and sets connected, which holds back view refreshes until
	 * setEndData. Timeout, cannot-connect and no-route results go through setErrorResTimeout, so
	 * they retry while AppState.reconnecting is set. The rest report through setErrorRes, and
	 * RES_ERR_NO_MSG only clears the message and status.
	 */
	public void resConnected(final int val)
	{
		final ResultCode resultCode = ResultCode.fromCode(val);
		if(resultCode == null)
		{
			return;
		}
		switch(resultCode)
		{
		case RES_OK:
			if(retryCount > 0) 
				activity.showMessage(activity.getString(R.string.comConnected), Toast.LENGTH_SHORT);
			handler.removeCallbacks(timeoutTask);
			retryCount = 0;
			activity.taskFragment.setConnectionStatus(ConnectionState.isConnected);
			connected = true;
			break;
		case RES_INTERFACE_UNK:
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			setErrorRes(R.string.comUnkInterface);
			break;
		case RES_ALREADY_CONNECTED:	
		case RES_ALREADY_DISCONNECTED:
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			setErrorRes(R.string.comAlreadyConnected);
			break;
		case RES_TIMEOUT:
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			setErrorResTimeout(R.string.comTimeOut);
			break;
		case RES_CANT_CONNECT:
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			setErrorResTimeout(R.string.comConnImpossible);
			break;
		case RES_ACCESS_DENIED:	
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			setErrorRes(R.string.comAccessDenied);
			break;
		case RES_NETWORK_UNREACHABLE:
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			setErrorRes(R.string.comNetworkUnreachable);
			break;
		case RES_NO_ROUTE_TO_HOST:
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			setErrorResTimeout(R.string.comRouteToHost);
			break;
		case RES_NO_CONNECTION:
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			setErrorRes(R.string.comConnAbsent);
			break;
		case RES_ERROR:  
			activity.showMessage("", Toast.LENGTH_SHORT);
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			setErrorRes(R.string.comUnkResult);
			break;
		case RES_ERR_NO_MSG:
			activity.showMessage("", Toast.LENGTH_SHORT);
			activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
			break;
		default:
			break;						
		}			
		
	}
	
	/**
	 * Status is set to not connected first, even for unknown codes. RES_OK closes the tunnel and
	 * removes every pending handler callback, including timeoutTask and queued view updates.
	 * RES_TIMEOUT posts an error dialog and tunnel close and disables photo paging. If an image
	 * download was under way (imageCounter above 0), it also resets the counter and shows a decode
	 * error.
	 */
	public void resDisconnected(final int val)
	{
		activity.taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
		final ResultCode resultCode = ResultCode.fromCode(val);
		if(resultCode == null)
		{
			return;
		}

		switch(resultCode)
		{
		case RES_OK:
			activity.cloudCloseTunnel(AppState.deviceIndex);
			handler.removeCallbacksAndMessages(null);
			break;
		case RES_TIMEOUT:
			activity.showMessage("", Toast.LENGTH_SHORT);
	        handler.post(new Runnable()
	        {
	        	public void run()
		        {
	        		showErrorDialog(activity, R.string.comConnTimeout);
	        		activity.cloudCloseTunnel(AppState.deviceIndex);
		        }
			});
	        
			if(AppState.currentPage == Screen.PHOTO) activity.photoFragment.getPager().setPagingEnabled(false);

			if(imageCounter > 0)
			{
				imageCounter = 0;
				if(AppState.currentPage == Screen.PHOTO) activity.photoFragment.showDecodeError(null);
			}
			
			break;
		case RES_ALREADY_DISCONNECTED:
			activity.closeCloudConnection();
			break;
		default:
			break;
		}
	}	
	
	 // mostra un avviso con il solo bottone di conferma
	 public void showErrorDialog(MainActivity contextActivity, int err) 
	 {
		 // The listener does nothing; the positive button dismisses the dialog on its own, as
		 // AlertDialog buttons do.
		 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		 {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		        }
		 };
		
		new AlertDialog.Builder(contextActivity)
        .setTitle(err)
        .setPositiveButton(contextActivity.getString(R.string.confirm_action_yes), dialogClickListener)
        .show();
	 }
}
