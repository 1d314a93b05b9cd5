/*
 * Sends JSON requests to a remote keymaster service and turns its answers into changes on the
 * shared AppState.instance.accounts list. Each request method fills a KeymasterRequest, serializes
 * it, and starts a new KeymasterTask whose path selects the endpoint and whose index names the
 * account entry concerned. The task POSTs on a background thread and hands the raw reply, or the
 * exception message, to the presenter's ResultCallback. handleKeymasterResponse is meant to be
 * called from that callback: it moves to the UI thread, branches on the path and the reply's
 * result field, edits the entry at the same index, and can chain further requests, e.g. register,
 * then checkotp, then verify, then gettoken.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.net.model.KeymasterRequest;
import app.net.model.KeymasterResponse;

/**
 * One callback is shared by every task this presenter starts, so all replies arrive at the same
 * place and are told apart by path and index.
 */
public class PhoneListPresenter {

	/**
	 * May be null, in which case tasks still run but their replies are dropped, since
	 * doInBackground checks for null.
	 */
	private ResultCallback callback;
	
    /**
     * onResult is invoked from AsyncTask.doInBackground, so it runs on a worker thread;
     * implementations must switch to the UI thread before touching views, as
     * handleKeymasterResponse does with runOnUiThread.
     */
    interface ResultCallback {
    	/**
    	 * path is the request's path and role the role passed at request time; error is empty on
    	 * success and carries the exception message when the
    	 * exchange failed, in which case result is null.
    	 */
    	public void onResult(String result, String role, String path, int index, String error);
    }
    
    public PhoneListPresenter(ResultCallback callback) {
    	this.callback = callback;
    }

	/**
	 * Unlike the accid-only requests below, this one does not check for an empty accid;
	 * handleKeymasterResponse has no branch for the clientauth path, so its reply reaches only the
	 * callback.
	 */
	public void authorizeClient(String accid, String clientid, int index, boolean authorized) {
		KeymasterRequest keymasterRequest = new KeymasterRequest();
		keymasterRequest.accid = accid;
		keymasterRequest.clientid = clientid;
		keymasterRequest.authorized = authorized;
		String post_dic = keymasterRequest.toJson();
    	
		PhoneListPresenter.KeymasterTask keymasterTask = new PhoneListPresenter.KeymasterTask(post_dic, "", "clientauth", index, callback);
    	keymasterTask.execute((Void) null);
	}
	
	public void listClients(String accid, int index) {
		// An empty accid returns without starting a task, so no callback fires; accid must not be
		// null or isEmpty throws.
		if (accid.isEmpty())
			return;
		KeymasterRequest keymasterRequest = new KeymasterRequest();
		keymasterRequest.accid = accid;
		String post_dic = keymasterRequest.toJson();
    	
		PhoneListPresenter.KeymasterTask keymasterTask = new PhoneListPresenter.KeymasterTask(post_dic, "", "clientlist", index, callback);
    	keymasterTask.execute((Void) null);
	}
	
	/**
	 * Called from the verify branch of handleKeymasterResponse when the stored token is missing or
	 * near expiry; the gettoken branch there stores the returned token.
	 */
	public void requestToken(String accid, int index) {
		if (accid.isEmpty())
			return;
		KeymasterRequest keymasterRequest = new KeymasterRequest();
		keymasterRequest.accid = accid;
		String post_dic = keymasterRequest.toJson();
    	
		PhoneListPresenter.KeymasterTask keymasterTask = new PhoneListPresenter.KeymasterTask(post_dic, "", "gettoken", index, callback);
    	keymasterTask.execute((Void) null);
	}
	
	public void sendMaintenanceRequest(String accid, String vigEmail, String cliEmail, String maintenanceRequest, int index) {
		KeymasterRequest keymasterRequest = new KeymasterRequest();
		keymasterRequest.accid = accid;
		keymasterRequest.vigEmail = vigEmail;
		keymasterRequest.cliEmail = cliEmail;
		String post_dic = keymasterRequest.toJson();
		
		// The maintenance type is appended as an extra path segment, e.g. "reset" gives the
		// endpoint path "maintenance/reset".
		PhoneListPresenter.KeymasterTask keymasterTask = new PhoneListPresenter.KeymasterTask(post_dic, "", "maintenance/"+maintenanceRequest, index, callback);
		keymasterTask.execute((Void) null);
	}
	
	/**
	 * Appends a fresh DeviceDetail before sending, and its position (size minus one) becomes the
	 * index that the response handler uses to find it again.
	 */
	public void sendRegistrationEmail(String email, String role)
    {
		// Entries with this email are removed before the new one is appended, so the fresh entry
		// is the only one for it and sits at the end of the list.
		AppState.instance.removeAccountsNamed(email);
		DeviceDetail ds = new DeviceDetail();
		// Defaults mark the entry as not yet verified; id holds the email, which the OTP dialog
		// later reads back from AppState.
		ds.index = 0;
		ds.state = 0;
		ds.label = "";
		ds.port = -1;
		ds.channelCount = 0;
		ds.id = email;
		ds.zoneList = new ArrayList<>();
		AppState.instance.accounts.add(ds);
		// For example, a list of two entries becomes three after the add, giving index 2.
		int index = AppState.instance.accounts.size()-1;
		
		KeymasterRequest keymasterRequest;
		PhoneListPresenter.KeymasterTask keymasterTask;
		String post_dic;
			keymasterRequest = new KeymasterRequest();
			keymasterRequest.email = email;
			// Only this registration path sends a device description.
			keymasterRequest.descr = CommonUtils.getDeviceDescription();
			keymasterRequest.role = role;
			post_dic = keymasterRequest.toJson();
			
        	// The role travels with the task so the response handler can hand it on to
        	// the OTP dialog.
        	keymasterTask = new PhoneListPresenter.KeymasterTask(post_dic, role, "register", index, callback);
        	keymasterTask.execute((Void)null);
    }

    /**
     * Reuses the existing entry at index rather than appending one; index must be in range or get
     * throws IndexOutOfBoundsException.
     */
    public void sendRegistrationEmailByInstaller(String vigEmail, String cliEmail, String role, int index)
    {
		// channelCount acts as the one-retry flag of the checkotp branch, so resetting it allows
		// one failed OTP attempt again.
		AppState.instance.accounts.get(index).channelCount = 0;
		// The client email is kept in ipAddress; cancelling the OTP dialog with role "tenant"
		// clears it.
		AppState.instance.accounts.get(index).ipAddress = cliEmail;
		
		KeymasterRequest keymasterRequest;
		keymasterRequest = new KeymasterRequest();
		// The account id sent is the entry's stored deviceName.
		keymasterRequest.accid = AppState.instance.accounts.get(index).deviceName;
		keymasterRequest.email = cliEmail;
		keymasterRequest.vigEmail = vigEmail;
		keymasterRequest.role = role;

		String post_dic = keymasterRequest.toJson();
		PhoneListPresenter.KeymasterTask keymasterTask;
		keymasterTask = new PhoneListPresenter.KeymasterTask(post_dic, role, "register", index, callback);
		keymasterTask.execute((Void)null);
    }
    
    /**
     * accid may be null, since the register flow opens the OTP dialog with a null accid; the role
     * rides along so a first invalid code can reopen the dialog with the same role.
     */
    public void checkOtp(String otp, String role, String email, String accid, int index) {
    	KeymasterRequest keymasterRequest = new KeymasterRequest();
		keymasterRequest.otp = otp;
		keymasterRequest.email = email;
		keymasterRequest.accid = accid;

    	String post_dic = keymasterRequest.toJson();
    	PhoneListPresenter.KeymasterTask keymasterTask = new PhoneListPresenter.KeymasterTask(post_dic, role, "checkotp", index, callback);
    	keymasterTask.execute((Void)null);
    }

    /**
     * handleKeymasterResponse has no branch for the unregister path, so the reply reaches only the
     * callback.
     */
    public void unregisterDevice(String accid, int index) {
	  	KeymasterRequest keymasterRequest = new KeymasterRequest();
	  	keymasterRequest.accid = accid;
	  	String post_dic = keymasterRequest.toJson();
    	
    	PhoneListPresenter.KeymasterTask keymasterTask = new PhoneListPresenter.KeymasterTask(post_dic, "", "unregister", index, callback);
    	keymasterTask.execute((Void)null);
    }
    
    /**
     * The verify reply resets the entry's zone data and may chain to requestToken; an empty accid
     * sends nothing.
     */
    public void verifyDevice(final String accid, int index)
    {
		if (accid.isEmpty())
			return;
		
		KeymasterRequest keymasterRequest = new KeymasterRequest();
		keymasterRequest.accid = accid;
		String post_dic = keymasterRequest.toJson();
    	
		PhoneListPresenter.KeymasterTask keymasterTask = new PhoneListPresenter.KeymasterTask(post_dic, "", "verify", index, callback);
    	keymasterTask.execute((Void) null);
    }
    
    
    /**
     * Non-static, so each task holds a reference to its presenter; an AsyncTask can be executed
     * once, which is why every request method builds a new one.
     */
    public class KeymasterTask extends AsyncTask<Void, Void, Boolean> {
    	
    	private final String url;
    	private final String requestBody;
    	private ResultCallback callback;
    	private String role;
    	private String path;
    	/**
    	 * Position in AppState.instance.accounts, passed back to the callback unchanged.
    	 */
    	int index;
    	
    	KeymasterTask(String request, String role, String path, int index, ResultCallback callback) {
    		this.index = index;
    		this.path = path;
    		this.role = role;
    		// The host comes from the system property "keymaster.host" when set, else the built-in
    		// default; path "verify" becomes host + "/dahua/verify".
    		this.url = System.getProperty("keymaster.host", "https://keymaster.example:9043") + "/dahua/"+path;
    		requestBody = request;
    		this.callback = callback;
    	}
    	   	
    	/**
    	 * Reads one char at a time until read returns -1; the caller wraps the stream in a
    	 * BufferedReader, so each read comes from its buffer.
    	 */
    	private String readStream(Reader reader) throws IOException {
    		int read;
    		StringBuilder sb = new StringBuilder();
    		while ((read = reader.read()) != -1) {
    			sb = sb.append((char) read);
    		}
    		return sb.toString();
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		try {
    			String str = postJson(requestBody);
    			
    			if (callback != null) {
    				callback.onResult(str, role, path, index, "");
    			}
    		}catch(IOException e) {
    			if (this.callback != null) {
    				this.callback.onResult(null, role, path, index, e.getMessage());
    			}
    		}
    		return true;
    	}
    
    	/**
    	 * All request settings must precede getOutputStream, which connects; setting them after
    	 * the connection is made throws IllegalStateException.
    	 */
    	public String postJson(String data) throws IOException {

    		InputStream in = null;
    		OutputStream out = null;

            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();

            c.setDoOutput(true);
            c.setDoInput(true);

            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");

            // The connect step is bounded at 2.5 seconds, and each wait for the response at 10.
            c.setConnectTimeout(2500);
            c.setReadTimeout(10000);
            out = c.getOutputStream();
            // getBytes uses the platform default charset; InputStreamReader below decodes the
            // reply with the default too.
            byte[] outputInBytes = data.getBytes();
            out.write(outputInBytes);
            // Closing the output finishes the request body before the reply is read.
            out.close();
            in = c.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            try {
                String reader = readStream(br);
                return reader;
            } catch (IOException e) {
                // a response body that cannot be read is treated as empty
            } finally {
                in.close();
            }
    		// Reached only when reading the body failed, so the callback receives an empty string
    		// instead of an error.
    		return "";
    	}
    }
    
    /**
     * Does nothing when activity is null. presenter is used only to send follow-up requests, and
     * index must still point at the entry the original request used, because entries are read and
     * removed by position.
     */
    public static void handleKeymasterResponse(final PhoneListPresenter presenter, final String result, final String role, final String path, final int index, final MainActivity activity, final String activePhone, final String error) {

    	if (activity != null) {
    		activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// Any transport error, whatever the path, marks the entry as unknown: port -1,
    				// state 0, index 0, label "?".
    				if (error.length() > 0) {
    					DeviceDetail ds = AppState.instance.accounts.get(index);
    					
    					// State 0 with index 1 is the combination the verify "support" branch
    					// sets, so its work list and onsite zone are dropped here.
    					if (ds.index == 1 && ds.state == 0) {
        					AppState.instance.accounts.get(index).zoneList.clear();
        					AppState.instance.accounts.get(index).selectedZone = null;
    					}
    					ds.port = -1;
    					ds.state = 0;
    					ds.index = 0;
    					ds.label = "?";
    					
    					String accId = ds.deviceName;
    					// Only entries that already have an accid in deviceName are selected; a
    					// registration still waiting for its accid stops here.
    					if (accId != null) {
    						if (!accId.isEmpty()) {
    							AppState.instance.selectDeviceList(index);
    						}
    					}
    					return;
    				}
    				
    				if (result != null) {
    					KeymasterResponse keymasterResponse = KeymasterResponse.fromJson(result);

    					// A reply that fromJson cannot turn into a response with a result is
    					// ignored with no message.
    					if (keymasterResponse != null && keymasterResponse.result != null) {
    						// Looked up by tag and may be null; it is refreshed only while
    						// visible.
    						SetupFragment setupFragment = (SetupFragment) activity.getSupportFragmentManager().findFragmentByTag("setupFrag");
      						
      						if (path.equals("register")) {
      							if (keymasterResponse.result.equals("otpsent")) {
      								// The email comes from the entry's id, set when the
      								// registration entry was made; accid is passed as null.
      								showOtpDialog(presenter, role, activity, AppState.instance.accounts.get(index).id, null, index);
      							} else if (keymasterResponse.result.equals("pending")) {
      								AppState.instance.accounts.get(index).label = "pending";
      								// The accid from the reply is saved before the pending notice,
      								// so the entry persists even if the dialog is dismissed.
      								AppState.instance.accounts.get(index).deviceName = keymasterResponse.accid;
    								AppState.instance.accounts.get(index).state = 0;
    								AppState.instance.accounts.get(index).index = 0;
    								
    								AppState.instance.saveAccounts();
    								if (setupFragment != null && setupFragment.isVisible()) {
    									setupFragment.updateAccountList();
    								}
    								
    								AlertDialog.Builder helpView = new AlertDialog.Builder(activity);
    								helpView.setTitle(R.string.sn_verification_pending1);
    								helpView.setMessage(R.string.sn_verification_pending2);
    								helpView.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int arg1) {
    			      					activity.onScenarioCancelled();
    			      					activity.refreshAccountList();
    									}
    								});
    								AlertDialog help = helpView.create();
    								help.show();
    							} else if (keymasterResponse.result.equals("email_not_found")) {
    								// Each of these three outcomes deletes the entry that the
    								// registration appended, then refreshes the list and shows a
    								// specific message.
    								AppState.instance.removeAccount(index);
    								activity.refreshAccountList();
    								activity.showMessage(activity.getString(R.string.titMailNotFound), 0);
    							}  else if (keymasterResponse.result.equals("account registrato per altri usi")) {
    								AppState.instance.removeAccount(index);
    								activity.refreshAccountList();
    								activity.showMessage(activity.getString(R.string.titAccountRegisterd), 0);
    							} else if (keymasterResponse.result.equals("Invalid Addresses")) {
    								AppState.instance.removeAccount(index);
    								activity.refreshAccountList();
    								activity.showMessage(activity.getString(R.string.wrongEmailFormat), 0);
								} else {
    								// Any other result keeps the entry and shows the server's text
    								// as the message.
    								activity.refreshAccountList();
   									activity.showMessage(keymasterResponse.result, 0);
   								}
    						}
    						
      						if (path.equals("checkotp")) {
      							if (keymasterResponse.result.equals("OK")) {
    								// channelCount goes back to 0 so a later OTP round starts with
    								// its retry unused.
    								AppState.instance.accounts.get(index).channelCount = 0;
    								AppState.instance.accounts.get(index).deviceName = keymasterResponse.accid;
    								
    								AppState.instance.saveAccounts();

    								if (CommonUtils.isNetworkAvailable(activity)) {
    									presenter.verifyDevice(keymasterResponse.accid, index);
    								} else {
    									Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
    								}
    								
    								// Shown whether or not the verify request could be started.
    								Toast.makeText(activity, activity.getString(R.string.email_register_ok), Toast.LENGTH_SHORT).show();
    								activity.refreshAccountList();
      							} else {
      								if (keymasterResponse.result.equals("otp_invalid")) {
        								// The first invalid code sets the flag to 1 and reopens
        								// the dialog; a second one finds 1 and removes the entry.
        								// E.g. 0, then 1 and retry, then removal.
        								if (AppState.instance.accounts.get(index).channelCount != 1) {
        									AppState.instance.accounts.get(index).channelCount = 1;
        									activity.showMessage(activity.getString(R.string.otp_verification_fail2), 0);
        									showOtpDialog(presenter, role, activity, AppState.instance.accounts.get(index).id, null, index);
        								} else {
        									AppState.instance.removeAccount(index);
        									activity.showMessage(activity.getString(R.string.otp_verification_fail), 0);
        								}
      								} else if (keymasterResponse.result.equals("otp_expired")) {
      									AppState.instance.removeAccount(index);
    									activity.showMessage(activity.getString(R.string.otp_verification_expired), 0);
      								} else {
      									// Results other than OK, otp_invalid and otp_expired also
      									// remove the entry and show the server text.
      									AppState.instance.removeAccount(index);
      									activity.showMessage(keymasterResponse.result, 0);
      								}
      							}
      						}
      						
    						if (path.equals("gettoken")) {
     							if (keymasterResponse.result.equals("OK") && !keymasterResponse.token.isEmpty()) {
     								// deviceSerial keeps the token and deviceType its expiry,
     								// which the verify branch later compares with the current time
     								// in seconds.
     								AppState.instance.accounts.get(index).deviceSerial = keymasterResponse.token;
     								AppState.instance.accounts.get(index).deviceType = keymasterResponse.token_expire;
     								
     								AppState.instance.selectDeviceList(index);
     							} else if (keymasterResponse.result.equals("accid_not_found")) {
     								// The entry is flagged first, then processNextStep runs, so
     								// the step sequence sees the flag.
     								AppState.instance.markForRemoval(index);
     								AppState.instance.processNextStep();
     								Toast.makeText(activity, R.string.accid_access_fail, Toast.LENGTH_LONG).show();
     							} else {
     								activity.showMessage(keymasterResponse.result, 0);
     							}
      						}
      						
    						if (path.equals("verify")) {
    							// Zone data is reset before any branch, creating the list when it
    							// is null, so every verify outcome starts from an empty list.
    							AppState.instance.accounts.get(index).selectedZone = null;
    							if (AppState.instance.accounts.get(index).zoneList != null)
    								AppState.instance.accounts.get(index).zoneList.clear();
    							else
    								AppState.instance.accounts.get(index).zoneList = new ArrayList<>();
      							if (keymasterResponse.result.equals("accid_not_found")) {
      								AppState.instance.markForRemoval(index);
      								AppState.instance.processNextStep();
      								Toast.makeText(activity, R.string.accid_access_fail, Toast.LENGTH_LONG).show();
      							}
      							else if (keymasterResponse.result.equals("pending")) {
      								AppState.instance.accounts.get(index).label = "pending";
    								AppState.instance.accounts.get(index).state = 0;
    								AppState.instance.accounts.get(index).index = 0;
    								// A pending account advances the step sequence without
    								// requesting a token.
    								AppState.instance.processNextStep();
      							}
    							else if (keymasterResponse.result.equals("OK")) {
    								AppState.instance.accounts.get(index).zoneList.clear();
	    							AppState.instance.accounts.get(index).selectedZone = null;
    								// port takes listrev, state the adduser flag and index the
    								// addcam flag, each flag stored as 1 or 0.
    								AppState.instance.accounts.get(index).port = keymasterResponse.listrev;
      								AppState.instance.accounts.get(index).state = keymasterResponse.adduser ? 1 : 0;
      								AppState.instance.accounts.get(index).index = keymasterResponse.addcam ? 1 : 0;
      								AppState.instance.accounts.get(index).label = "OK";
    							} else if (keymasterResponse.result.equals("suspended")) {
    								AppState.instance.accounts.get(index).state = keymasterResponse.adduser ? 1 : 0;
    								AppState.instance.accounts.get(index).index = keymasterResponse.addcam ? 1 : 0;
    								AppState.instance.accounts.get(index).label = "suspended";
    							} else if (keymasterResponse.result.equals("support")) {
		    						// Without a work list the zone list stays empty from the reset
		    						// above; state 0 with index 1 marks this support mode.
		    						if (keymasterResponse.worklist != null) {
		    							AppState.instance.accounts.get(index).zoneList.clear();
    									AppState.instance.accounts.get(index).zoneList.addAll(keymasterResponse.worklist);
		    						}
		    						AppState.instance.accounts.get(index).selectedZone = keymasterResponse.onsite;
    								AppState.instance.accounts.get(index).state = 0;
    								AppState.instance.accounts.get(index).index = 1;
    								AppState.instance.accounts.get(index).label = "OK";
    							}
    							
      							if (setupFragment != null && setupFragment.isVisible())
      								setupFragment.updateAccountList();
      							activity.refreshAccountList();
     							
    							// "onsite" has no branch above, so such an entry keeps only the
    							// reset zone data but still goes through the token check.
    							if (keymasterResponse.result.equals("OK") || keymasterResponse.result.equals("support") || keymasterResponse.result.equals("onsite") || keymasterResponse.result.equals("suspended")) {
    								if (AppState.instance.accounts.get(index).deviceType > 0) {
    									// deviceType holds the expiry in epoch seconds; with 1000
    									// s left the list is selected at once, with 200 s left a
    									// new token is requested.
    									long currentTime = System.currentTimeMillis() / 1000;
    									long timeToExpire = AppState.instance.accounts.get(index).deviceType - currentTime;
    									if (timeToExpire >= 300) {
    										AppState.instance.selectDeviceList(index);
    									} else {
    										if (!CommonUtils.isNetworkAvailable(activity)) {
    											activity.showMessage(activity.getString(R.string.noInternetConnection), 0);
    										} else {
    											presenter.requestToken(AppState.instance.accounts.get(index).deviceName, index);
    										}
    									}
    								} else {
    									// No stored expiry, so a token is requested whenever the
    									// network is available.
    									if (!CommonUtils.isNetworkAvailable(activity)) {
    										activity.showMessage(activity.getString(R.string.noInternetConnection), 0);
    									} else {
    										presenter.requestToken(AppState.instance.accounts.get(index).deviceName, index);
    									}
    								}
     							}
     						}
     						
     						// getlic replies only produce a long toast: two mapped messages, else
     						// the server text.
     						if (path.equals("getlic")) {
     							Toast toast;
	     						if (keymasterResponse.result.equals("accid_not_found")) {
    								toast = Toast.makeText(activity, R.string.sn_verification_fail2, Toast.LENGTH_LONG);
    							} else if (keymasterResponse.result.equals("devicesn_invalid") || keymasterResponse.result.equals("devicesn_not_found")) {
    								toast = Toast.makeText(activity, R.string.sn_verification_fail, Toast.LENGTH_LONG);
    							} else
     								toast = Toast.makeText(activity, keymasterResponse.result, Toast.LENGTH_LONG);
      							toast.show();
      						}
      					}
    				}

    			}
    		});
    	}
    }

	/**
	 * The dialog cannot be dismissed by touching outside it; either button ends it. activity must
	 * be a MainActivity, because the OK handler casts it.
	 */
	public static void showOtpDialog(final PhoneListPresenter presenter, final String role, final Activity activity, final String email, final String accid, final int index) {

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setMessage(R.string.otpMail);
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);

		alert.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Non-digits are stripped, so "12 34-5" is sent as "12345".
				String otpcode = input.getText().toString().replaceAll("[^\\d]", "");

				if (!CommonUtils.isNetworkAvailable(activity)) {
					Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
					return;
				}
				MainActivity mainActivity = (MainActivity) activity;
				// The progress view is shown only after the network check passes, just before the
				// request starts.
				mainActivity.showBlankProgress();

				presenter.checkOtp(otpcode, role, email, accid, index);
			}
		});
		alert.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// A tenant keeps its entry with the client email cleared; any other role loses the
				// entry and the selection.
				if (role.equals("tenant"))
					AppState.instance.accounts.get(index).ipAddress = "";
				else {
					AppState.instance.removeAccount(index);
					AppState.instance.selectedIndex = -1;
				}
			}
		});
		final AlertDialog dialog = alert.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

}
