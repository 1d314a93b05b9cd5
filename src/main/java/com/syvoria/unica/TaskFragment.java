/*
 * A fragment kept across configuration changes that builds the app-wide shared state in onCreate.
 * That state includes AppState.connect, AppState.instance, the system data, the config bundle and
 * the server error table. It also controls the connection thread. startConnectThread runs
 * AppState.connect.intMain on a new thread and waits for the thread to call setThreadReady(true).
 * stopConnectThread and disconnectDevice poll the volatile flags that the connection code changes
 * through setThreadRunning and setConnectionStatus. connectDevice marks the state as connecting
 * and asks Connect to connect. The static helpers choose the selected device and reorder
 * AppState.systemData.outputs. onCreate must run before the connect and disconnect methods,
 * because they rely on the objects it creates.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

import app.net.model.ServerRequest2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

// Retained fragment that keeps the connection thread and the shared device data.
public class TaskFragment extends Fragment {

	/**
	 * Must be implemented by the host activity; it supplies the main activity, the files directory
	 * and the progress display.
	 */
	public interface TaskCallbacks {
		MainActivity getMainActivity();
	    File getFilesDir();
	    void showProgress(String msg, int style, boolean cancelable, int cancelAction, int cancelValue);
	}

	/**
	 * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
	 */
	private TaskCallbacks callbacks;

	// variabili sul dispositivo da controllare
	public static int currentDeviceId;							// id del dispositivo corrente
	static DeviceSettings deviceInfo;								// informazioni sul dispositivo corrente del database
	static ConfigValues configValues;

	static ConfigBundle configBundle;

	public static Screen currentScreen;
	public static Screen previousScreen;
	static String pollDelay;
	static boolean ready;

	static int selectedDeviceType;
	static int selectedArea;
	static int selectedDevice;
	static int selectedChannel;
	static String message;												// message e id a callback
	static SystemData systemData;
	static int deviceStatus;
	static int focusIndex;
	static String filesDirPath;							// path sistema dei files

	static long startTime;

	static String delayText;
	static int spareCode;
	public static String spareText;
	static String spareLabel;
	public static int spareC;

	static int spareA;
	static int spareB;

	static ArrayList<String> entries;
	static ArrayList<String> pendingEntries;
	static TextTriple zoneData;
	static OutSmsButtonData smsButtonData;
	public static ServerRequest2.CfgFile videoAccount;
	public static VideoAccountManager videoAccountManager;

	static boolean cancelled;

	// the photo on show and its download, the next history page
	static int photoId, photoSubId, photoIndex, totPhotoNum, photoBytesTotal, photoBytesReceived, imageFileId;
	static String historyNextOrder;


	static Connect  connect;
	public MqttHelper helper;

	/**
	 * Maps cloud error codes to string resource ids; it is filled in onCreate. SparseIntArray.get
	 * returns 0 for a code that is not in the table.
	 */
	static SparseIntArray errorMessages;


	private volatile boolean threadRunning;		// true while the connection thread runs
	private volatile ConnectionState connectionStatus;							// STatus of the connection thread
	/**
	 * Called by the connection code. The field is volatile so that the polling loop in
	 * disconnectDevice sees the change.
	 */
	public void setConnectionStatus(ConnectionState connStatus) {
		this.connectionStatus = connStatus;
	}
	private volatile boolean threadReady;				// flag becoming true when the thread has completed its initialization
	public void setThreadReady(boolean threadReady) {this.threadReady = threadReady;}
	/**
	 * Kept so that stopConnectThread can interrupt the thread if it does not stop in time.
	 */
	private Thread connectThread;						// connection thread
	public void setThreadRunning(boolean threadRunning) {this.threadRunning = threadRunning;}

	/**
	 * Polls every 50 ms. The count reaches 20 and the 21st check throws, so the thread gets about
	 * 1.05 s to call setThreadReady(true). A timeout or any other exception shows a toast ending
	 * in " 1" and finishes the activity.
	 */
	public void startConnectThread() {
		// start a new thread
		try {
			// Reset first, so that a true value left by an earlier thread cannot end the wait too
			// early.
			threadReady = false;

			Runnable connectCode = new Runnable() {
				@Override
				public void run() {
					// Uses AppState.connect, so onCreate must have created it before this runs.
					AppState.connect.intMain();
				}
			};

			connectThread = new Thread(connectCode);
			connectThread.start();

			// attendi inizializzazione thread
			int count = 0;
			while (!threadReady) {
				Thread.sleep(50);
				if (count < 20) {
					count++;
				} else {
					throw new Exception("Thread creation timeout");
				}
			}

			// stopConnectThread acts only when this flag is true, so a failed start leaves nothing
			// to stop.
			threadRunning = true;
		}
		catch (Exception e) {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.sms_generic_fail) + " 1", Toast.LENGTH_SHORT).show();
			threadReady = false;
			getActivity().finish();
		}
	}	// end startConnectThread



	public TaskFragment() {
	}

	/**
	 * Replaces AppState.videoSettings with a new config that has an empty zone mapping list and an
	 * empty master account.
	 */
	public static void initVideoSettings() {
		AppState.videoSettings = new ServerRequest2.CfgFile();
		AppState.videoSettings.zone_video_mapping_array = new ArrayList<>();
		AppState.videoSettings.master_video_account = "";
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		if (activity instanceof Activity) {
			Activity act = (Activity) activity;
			try {
				callbacks = (TaskCallbacks) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(act.toString() + " must implement TaskCallbacks");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// se modello android non costante ai precedenti --aggiorna modello--
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		// Checks the files device_data_0 to device_data_49 and skips empty ones. A model value
		// outside the seven listed names is rewritten to "Unica", and commit writes it
		// synchronously.
		for (int i = 0; i < 50; i++) {
			String prefSt = "device_data_" + i;
			prefs = getActivity().getSharedPreferences(prefSt,Context.MODE_PRIVATE);

			Map<String, ?> allEntries = prefs.getAll();
			if (allEntries.isEmpty()) continue;		// se è vuoto passa al successivo

			String devData = prefs.getString(getString(R.string.keyModel), "");
			if (!CommonUtils.isEqual(devData, "Unica") && !CommonUtils.isEqual(devData, "One") && !CommonUtils.isEqual(devData, "SELENE")&&
					!CommonUtils.isEqual(devData, "VEGA/HUB") && !CommonUtils.isEqual(devData, "Dogma") && !CommonUtils.isEqual(devData, "Icon") &&
					!CommonUtils.isEqual(devData, "Unknown")) {

				editor = prefs.edit();
				editor.putString(getString(R.string.keyModel), "Unica");
				editor.commit();  //--- memorizza
			}
		}


		// seleziona che ritentino a connettersi e non vengano distrutti durante la rotazione
		setRetainInstance(true);

		// -1 marks that no focus or device status is known yet; connectDevice resets both the same
		// way.
		focusIndex = -1;

		deviceStatus = -1;
		delayText = Integer.toString(10);
		cancelled = false;

		// photoDir ends with a separator so file names can be appended directly. mkdir creates
		// only the last directory level. If it fails, the return skips the rest of onCreate and
		// the shared objects stay unset.
		AppState.photoDir = callbacks.getFilesDir().getAbsolutePath() + File.separator;
		File dir = new File(AppState.photoDir);
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.noDir, Toast.LENGTH_LONG).show();
				getActivity().finish();
				return;
			}
		}

		threadRunning = false;	// no thread running at startup
		connectionStatus = ConnectionState.isNotConnected;	// thread not connected to the device

		AppState.systemData = new SystemData();
		configBundle = new ConfigBundle();
		AppState.selectedDevice = new DeviceSettings();
		zoneData = new TextTriple();

		// Connect is given the application context, which outlives the activity recreated on
		// rotation.
		AppState.connect = new Connect(getActivity().getApplicationContext(), callbacks.getMainActivity());
		AppState.instance = new VideoAccountManager(callbacks.getMainActivity());
		initVideoSettings();

		entries = new ArrayList<>();
		pendingEntries = new ArrayList<>();

		// Without arguments, Code, Ip, User and Passwd keep whatever values Connect already holds.
		Bundle intentExtras = getArguments();

		if (intentExtras != null) {
			AppState.connect.Code = intentExtras.getInt("code", 0);
			AppState.connect.Ip = intentExtras.getString("ip");
			AppState.connect.User = intentExtras.getString("user");
			AppState.connect.Passwd = intentExtras.getString("password");
		}

		// The codes are grouped: 400s for request format, 420s for unknown items, 430s for user
		// and device authorisation, 440s for sequence and resources, 500s for server faults.
		errorMessages = new SparseIntArray();
		errorMessages.put(400, R.string.err_cloud_json);
		errorMessages.put(401, R.string.err_cloud_missing_field);
		errorMessages.put(402, R.string.err_cloud_not_valid_value);
		errorMessages.put(403, R.string.err_cloud_null_field);

		errorMessages.put(420, R.string.err_cloud_unknown_panel);
		errorMessages.put(421, R.string.err_cloud_unknown_app);
		errorMessages.put(422, R.string.err_cloud_unknown_object);
		errorMessages.put(423, R.string.err_cloud_not_found_item);

		errorMessages.put(430, R.string.err_cloud_unknown_user);
		errorMessages.put(431, R.string.err_cloud_wrong_password);
		errorMessages.put(432, R.string.err_cloud_unauthorized_user);
		errorMessages.put(433, R.string.err_cloud_expired_otp);
		errorMessages.put(434, R.string.err_cloud_invalid_otp);
		errorMessages.put(435, R.string.err_cloud_unauthorized_device);

		errorMessages.put(440, R.string.err_cloud_incorrect_sequence);
		errorMessages.put(441, R.string.err_cloud_allocated_resource);
		errorMessages.put(452, R.string.err_cloud_fcc_area_query);

		errorMessages.put(500, R.string.err_cloud_internal_server_error);
		errorMessages.put(501, R.string.err_cloud_not_enough_resource);
		errorMessages.put(502, R.string.err_cloud_unavailable_service);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a detached fragment holds no reference to the old activity. Code running
		// afterwards must check for null, as disconnectDevice does.
		callbacks = null;
	}



	/**
	 * Asks the connection thread to stop, then waits for setThreadRunning(false) in 500 ms steps.
	 * After 20 retries, about 10.5 s, the thread is interrupted and treated as stopped. This
	 * blocks the calling thread.
	 */
	public void stopConnectThread() {

		// Does nothing unless startConnectThread completed, or the connection code has since set
		// the flag back to true.
		if (threadRunning) {

			AppState.connect.stopThread();

			int countWait = 0;
			while (threadRunning) {
				// An interrupt of this waiting thread is swallowed and the loop keeps waiting.
				try {
					Thread.sleep(500);
					if (countWait < 20) {
						countWait++;
					} else {
						connectThread.interrupt();
						threadRunning = false;
						break;
					}
				} catch (InterruptedException e) {}
			}
		}
	}	// end stopConnectThread


	/**
	 * User or password text longer than 31 characters ends the method with a toast before any
	 * state changes. noMsg suppresses the progress display.
	 */
	public void connectDevice(boolean noMsg) {
		final String str;

		if (AppState.connect.User.length() > 31) {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
			return;
		}
		if (AppState.connect.Passwd.length() > 31) {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
			return;
		}

		// Richiesta di connessione
		if (AppState.connect.retryCount > 0) str = getString(R.string.waitingReConnection) + " " + AppState.connect.retryCount + "/5";
		else str = getString(R.string.waitingConnection);

		deviceStatus = -1;
		focusIndex = -1;
		connectionStatus = ConnectionState.isConnecting;

		if (!noMsg) callbacks.showProgress(str, 0, false, 3, 0);

		// The converted credentials are stored in UserBB and PasswdBB before reqConn is called.
		AppState.connect.UserBB = AppState.connect.jstrToC(AppState.connect.User);
		AppState.connect.PasswdBB = AppState.connect.jstrToC(AppState.connect.Passwd);


		AppState.connect.reqConn();			// connetti alla periferica


	}	// end connectDevice

	/**
	 * First the pending timeoutTask is cancelled and retryCount is zeroed. When connected or
	 * connecting, it polls every 100 ms for the connection code to leave isDisconnecting. After
	 * about 2.1 s it forces jDisconnect and closes the tunnel itself. A negative idDev skips
	 * closing the tunnel. The call blocks its caller.
	 */
	public void disconnectDevice(int idDev) {

		AppState.connect.handler.removeCallbacks(AppState.connect.timeoutTask);
		AppState.connect.retryCount = 0;

		if (connectionStatus == ConnectionState.isConnected || connectionStatus == ConnectionState.isConnecting) {
			connectionStatus = ConnectionState.isDisconnecting;
			AppState.connect.reqDisconn();						// disconnessione da periferica
			int countWait = 0;
			while (connectionStatus == ConnectionState.isDisconnecting) {
				try {
					Thread.sleep(100);
					if (countWait < 20) {
						countWait++;
					} else {
						AppState.connect.jDisconnect();
						connectionStatus = ConnectionState.isNotConnected;
						if (callbacks != null) if (idDev >= 0) callbacks.getMainActivity().cloudCloseTunnel(idDev);		// ora si puo chiudere il tunnel
						AppState.connect.handler.removeCallbacksAndMessages(null);
						return;
					}
				} catch (InterruptedException e) {}
			}
		} else {
			AppState.connect.jDisconnect();
			if (callbacks != null) if (idDev >= 0) callbacks.getMainActivity().cloudCloseTunnel(idDev);		// ora si puo chiudere il tunnel
		}
		// Reached when the connection code changed the status in time, or after the immediate
		// disconnect. In the first case this method does not close the tunnel.
		AppState.connect.handler.removeCallbacksAndMessages(null);

	}	// end disconnectDevice()


	public ConnectionState getConnectionStatus() {
		return connectionStatus;
	}

	/**
	 * The type defaults to 1. A negative selection keeps that default. Otherwise the first 200
	 * events are searched for a matching deviceId; for example, selection 5 matching an event of
	 * type 2 gives selectedDeviceType 2.
	 */
	static void setDeviceSelection(int selection, int setting, int swi, String toastMessage) {

		selectedDeviceType = 1;	// 1->area, 2->channel
		selectedArea = setting;
		selectedChannel = swi;
		selectedDevice = selection;
		message = toastMessage;
		if (selection < 0) return;
		for (int j = 0; j < 200; j++) {		// check if is channel
			if (selectedDevice == AppState.systemData.events.get(j).deviceId) {
				selectedDeviceType = AppState.systemData.events.get(j).deviceType;
				break;
			}
		}
		return;
	}

	/**
	 * Returns a new list of the outputs of the given type in their current order. The list is
	 * empty when none match.
	 */
	public static ArrayList<SystemData.Output> findEntriesByType(SystemData.EventType eventType) {

		ArrayList<SystemData.Output> stepList = new ArrayList<>();
		for (int i = 0; i < AppState.systemData.outputs.size(); i++) {

			if (AppState.systemData.outputs.get(i).type == eventType) {

				stepList.add(AppState.systemData.outputs.get(i));
			}
		}
		return stepList;
	}


	/**
	 * Rebuilds the outputs list in place. Enabled OUT entries come first, then EVPROG, MOTOR and
	 * SMOKEGEN, each sorted by ascending number. OUT entries that are not enabled, and any other
	 * type, are dropped. For example, OUT 3, MOTOR 1, OUT 1, EVPROG 2 becomes OUT 1, OUT 3, EVPROG
	 * 2, MOTOR 1.
	 */
	public void  sortEntries() {

		ArrayList<SystemData.Output> onList = new ArrayList<>();
		ArrayList<SystemData.Output> progList = new ArrayList<>();
		ArrayList<SystemData.Output> motList = new ArrayList<>();
		ArrayList<SystemData.Output> smokeList = new ArrayList<>();

		int i;
		// separa le classi: OUT, EVPROG, MOTOR e SMOKEGEN
		for (i = 0; i < AppState.systemData.outputs.size(); i++) {

			switch (AppState.systemData.outputs.get(i).type) {

				case OUT:
					if (AppState.systemData.outputs.get(i).enableState == SystemData.OutputEnableState.OUT_ENABLE_YES) {		// se abilitato in lista
						onList.add(AppState.systemData.outputs.get(i));
					}
					break;
				case EVPROG:
					progList.add(AppState.systemData.outputs.get(i));
					break;
				case MOTOR:
					motList.add(AppState.systemData.outputs.get(i));
					break;
				case SMOKEGEN:
					smokeList.add(AppState.systemData.outputs.get(i));
					break;
			}
		}
		// Clearing is safe here because the four lists still hold the same objects that are added
		// back below.
		AppState.systemData.outputs.clear();

		Collections.sort(onList, new Comparator<SystemData.Output>() {
			public int compare(SystemData.Output v1, SystemData.Output v2) {
				return (v1.number - v2.number);
			}
		});

		Collections.sort(progList, new Comparator<SystemData.Output>() {
			@Override
			public int compare(SystemData.Output v1, SystemData.Output v2) {
				return (v1.number - v2.number);
			}
		});
		Collections.sort(smokeList, new Comparator<SystemData.Output>() {
			@Override
			public int compare(SystemData.Output v1, SystemData.Output v2) {
				return (v1.number - v2.number);
			}
		});

		Collections.sort(motList, new Comparator<SystemData.Output>() {
			@Override
			public int compare(SystemData.Output v1, SystemData.Output v2) {
				return (v1.number - v2.number);
			}
		});

		AppState.systemData.outputs.addAll(onList);
		AppState.systemData.outputs.addAll(progList);
		AppState.systemData.outputs.addAll(motList);
		AppState.systemData.outputs.addAll(smokeList);
	}

}
