package com.syvoria.unica;

import java.util.ArrayList;

import app.net.model.ServerRequest2;

/**
 * The state the screens share, one field for each concept. AppController reads initFlag so that
 * the class is created at start-up.
 */
public class AppState {
	/**
	 * The value is never used. Reading it loads the class and runs the field initialisers.
	 */
	public static int initFlag;

	public static Connect connect;
	/**
	 * GsmFragment.onResume reads this without a null check, so it must be set before that page
	 * shows.
	 */
	public static SystemData systemData;
	/**
	 * PlaybackFragment.onCreate reads this, so set it before that page opens.
	 */
	public static VideoAccountManager instance;
	public static Screen currentPage;
	public static Screen previousScreen;

	// stored alarm devices: slot index of the current one, user and password of each slot
	public static int deviceIndex;
	public static ArrayList<String> userList = new ArrayList<>();
	public static ArrayList<String> passwords = new ArrayList<>();
	public static String model;
	public static String deviceName;
	/**
	 * Starts as a fresh DeviceSettings, not null.
	 */
	public static DeviceSettings selectedDevice = new DeviceSettings();
	public static int selectedPosition;
	public static int positionToCancelEdit;
	public static int registeringDeviceIndex;
	public static boolean canOpenDevice;
	public static boolean useLocalIp;
	public static boolean dualPane;
	public static boolean reconnecting;
	public static boolean clearSelectionOnError;

	// panel pages
	public static int selectedAreaIndex;
	/**
	 * -1 until an area is set.
	 */
	public static int pendingAreaIndex = -1;
	public static int forceInsValue;
	public static String historyKind;
	public static String historyReqValue;
	public static String photoDir;
	public static ServerRequest2.CfgFile videoSettings;

	// SMS buttons: the lists, the one being edited and its index (-1 = new)
	public static SmsPanelState buttons;
	public static HomeSmsButton homeSmsButton;
	public static OutSmsButton outSmsButton;
	public static PhotoButton phoneButton;
	public static int selectedItem;
}
