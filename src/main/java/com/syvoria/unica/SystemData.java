/*
 * Keeps an in-memory model of a panel's state: zones, areas, users, outputs, scenarios, an event
 * log, a message buffer, boxed on/off flags and icon states. The constructor fills every
 * collection and fixed table up front, so callers can index zones, areas, log slots and buffer
 * lines at once. Outputs, scenarios and users are created on demand: each setter looks up the
 * record, creates and registers it if missing, then writes one field. The nested enums map integer
 * codes to constants through fromCode, which returns null for a code it does not know.
 */
package com.syvoria.unica;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class SystemData {

	/**
	 * Stored in users under the caller's key. Being a non-static inner class, it needs an
	 * enclosing SystemData, which the setters supply implicitly with new User().
	 */
	public class User {
		
       UserEnableState enableState;
       String name;
       UserRadiocomState radiocomEnable;
       UserTagRegisteredState tagRegistered;

       /**
        * The four view fields start at their NO values. setUserRadiocom and setUserTag switch
        * their view to YES on every write, while setUserCodeKeypad and setUserRemoteAccess store
        * whatever value they are given.
        */
       UserCodeKeypadState codeKeypadView = UserCodeKeypadState.USER_COD_TAST_ENABLE_VIEW_NO;
       UserTagViewState tagView = UserTagViewState.USER_TAG_VIEW_NO;
       UserRadiocomViewState radiocomView = UserRadiocomViewState.USER_RADIOCOM_VIEW_NO;
       UserRemoteAccessState remoteAccessView = UserRemoteAccessState.USER_ACC_REM_VIEW_NO;
		/**
		 * Written only by setUserIndex and separate from the hashtable key, so a user created by
		 * any other setter keeps 0 here.
		 */
		int index;
	}
			
	/**
	 * Identified by the pair of number and type, so the same number can exist once for each
	 * EventType.
	 */
	public class Output {
	
		EventType type;
		OutputEnableState enableState;
		OutputState state;
		String text;
		int number;
		
		boolean changed;
		
	}
	
	/**
	 * Second half of the Output lookup key: findOutput(5, OUT) and findOutput(5, MOTOR) reach two
	 * different records.
	 */
	public enum EventType {
		
		 OUT (0),
		 SCENARIO (1),
		 MOTOR (2),
		 EVPROG (3),
		 SMOKEGEN ( 4);
		 
		private int code;

		private EventType(int c) {
			code = c;
		}
		
		
	}
	
	/**
	 * Matched by id alone in scenarios; fields a setter does not touch keep their defaults (null
	 * state, 0 value, 0 timestamp).
	 */
	public class Scenario {
		
		ScenarioState state;
		String name;
		int id;
		int value;
		/**
		 * Seconds since the epoch, written only by setScenarioValue.
		 */
		long timestamp;
		
	}
	
	/**
	 * Codes start at 1, so fromCode(0) finds no match and returns null, as does any code above 5.
	 */
	public enum UserLevel {
		
		FREE(1),		
		SIMPLE(2),	
		INSTALLER(3),
		ADMINISTRATOR(4),	
		ARMING(5),		

		;

		private int code;

		private UserLevel(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		/**
		 * Linear scan over values(), returning the first constant whose code matches, or null
		 * instead of throwing.
		 */
		static UserLevel fromCode(int code) {
			for (UserLevel type : UserLevel.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}

	}

	
	boolean commandsEnabled;
	
	String remainingCredit;
	String remainingDays;
	
	/**
	 * Initialized at declaration, before the constructor body runs, so it already exists when the
	 * constructor calls resetEvents. After any reset it holds 200 placeholder entries, not zero.
	 */
	ArrayList<LogEntry> events = new ArrayList<LogEntry>();
	boolean active;
	int eventCount;
	boolean eventsOverflow;
	/**
	 * Every new instance starts at SIMPLE, code 2.
	 */
	UserLevel userLevel = UserLevel.SIMPLE;
	
	ArrayList<Zone> zones;
	Hashtable<Integer, User> users;
	ArrayList<Output> outputs;
	ArrayList<Scenario> scenarios;
	
	ArrayList<String> messages;
	ArrayList<String> phoneNumbers;
	ArrayList<String> tags;
	
	/**
	 * Boxed flags; the constructor sets each to false, so reading one as a boolean does not unbox
	 * a null.
	 */
	Boolean tagEnabled;
	Boolean userPasswordEnabled;
	Boolean keypadCodeEnabled;
	Boolean tagActive;
	Boolean maintenanceEnabled;
	Boolean powerFault;
	Boolean sensorWalkEnabled;
	Boolean sensorWalkActive;
	Boolean sirenTestEnabled;
	Boolean radiocomEnabled;
	Boolean radiocomActive;
	Boolean onDemandEnabled;
	Boolean onDemandActive;
	Boolean maintActive;
	Boolean testMode;
	Boolean silent;
	Boolean connected;
	
	int pollCounter;
	int retryCount;
	int errorCount;
	int eventCounter;
	int timeCounter;
	int updateCounter;
	
	boolean busy;
	
	/**
	 * The constructor sizes this at 15 and fills every slot, so indexes 0 to 14 never hold null.
	 */
	Area areas[];
	MessageBuffer messageBuffer;
	
	BatteryState batteryState;
	PowerState powerState;
	GsmState gsmState;
	MaintenanceState maintenanceState;
	MemoryAlarmIconState memoryAlarmState;
	AssistanceState assistanceState;
	DisabledDevicesState disabledDevicesState;
	ExcludedZonesState excludedZonesState;
	MessagesState messagesState;
	ConnectionState connectionState;
	
	/**
	 * The constructor sets access, level, active, camera and label; number stays 0 and
	 * description, alias and enable stay null.
	 */
	class Zone {
		int number;
		String description;
		String label;
		String alias;
		ZoneAccessState access;
		ZoneEnableState enable;
		ZoneLevelState level;
		ZoneActiveState active;
		CameraState camera;

	}
	
	class MessageBuffer {
		
		String lines[];
		int writeIndex;
		int readIndex;
		
	}
	
	class Area {
		
		AreaStatus status;
		AreaArmedZonesState armedZonesState;
		AreaMemoryAlarmState memoryAlarmState;
		AreaAccessState accessState;
		String name;
		String messages[];
		int entryTime;
		int exitTime;
		
	}
	
	/**
	 * Entries with id -1 and time 0 are the placeholders written by resetEvents.
	 */
	class LogEntry {
		
		public int id;
		public int time;
		public String description;
		public String source;
		public String detail;
		public String extra;
		int deviceId, deviceType;

	}
	
	/**
	 * Builds every container eagerly, so no list, table or flag field is left null after
	 * construction.
	 */
	public SystemData () {

		commandsEnabled = false;
		
		ArrayList<Zone> z = new ArrayList<Zone>();
		zones = z;
		
		Hashtable<Integer, User> u = new Hashtable<Integer, User>();
		users = u;
		
		ArrayList<Output> p = new ArrayList<Output>();
		outputs = p;

		ArrayList<Scenario> s = new ArrayList<Scenario>();
		scenarios = s;
			
		messages = new ArrayList<String>();
		phoneNumbers = new ArrayList<String>();
		tags = new ArrayList<String>();

		tagEnabled = false;
		userPasswordEnabled = false;
		keypadCodeEnabled = false;
		tagActive = false;
		maintenanceEnabled = false;
		powerFault = false;
		sensorWalkEnabled = false;
		sensorWalkActive = false;
		sirenTestEnabled = false;
		radiocomEnabled = false;
		radiocomActive = false;
		onDemandEnabled = false;
		onDemandActive = false;
		maintActive = false;
		testMode = false;
		silent = false;
		connected = false;
	
		// Besides filling events, this sets eventCount to 0 and eventsOverflow to false.
		resetEvents();
		pollCounter = 0;
		retryCount = 0;
		errorCount = 0;
		eventCounter = 0;
		timeCounter = 0;
		updateCounter = 0;

		busy = false;
		
		// Each area gets a name of "???", status AREA_UNKNOWN, the NO value of its other states,
		// and zero entry and exit times.
		areas = new Area[15];
		
		for (int i = 0 ; i < areas.length; i++) {
			
			areas[i] = new Area();
			
			areas[i].status = AreaStatus.AREA_UNKNOWN;
			areas[i].armedZonesState = AreaArmedZonesState.AREA_ARMED_ZONES_NO;
			areas[i].memoryAlarmState = AreaMemoryAlarmState.AREA_MEM_ALARM_NO;
			areas[i].accessState = AreaAccessState.AREA_ACCESS_NO;
			areas[i].name = "???";
			areas[i].messages = new String[100];
			// Filling with "" means every message slot can be read as a string without a null
			// check.
			for (int j = 0 ; j < areas[i].messages.length ; j++) {
				areas[i].messages[j] = "";
			}
			areas[i].exitTime = 0;
			areas[i].entryTime = 0;
			
		}
		
		messageBuffer = new MessageBuffer();
		messageBuffer.lines = new String[100];
		for (int i = 0; i < messageBuffer.lines.length; i++) {
			messageBuffer.lines[i] = "";
		}
		messageBuffer.writeIndex = 0;
		messageBuffer.readIndex = 0;
		
		// Adds 167 zones at list indexes 0 to 166. No zone number is assigned, so a zone is found
		// by its list position.
		for (int i = 0 ; i < 167 ; i++) {
			
			Zone zone = new Zone();
			zone.access = ZoneAccessState.ZONE_ACCESS_NO;
			zone.level = ZoneLevelState.ZONE_UNK;
			zone.active = ZoneActiveState.ZONE_ACTIVE_UNK;
			zone.camera = CameraState.CAMERA_NO;
			zone.label = "???";
			zones.add(zone);
			
		}
		
		batteryState = BatteryState.BATT_ABSENT;
		powerState = PowerState.OFF;
		gsmState = GsmState.GSM_NO_ICON;
		maintenanceState = MaintenanceState.MAINTENANCE_NO_ICON;
		memoryAlarmState = MemoryAlarmIconState.MEM_AL_NO_ICON;
		assistanceState = AssistanceState.ASSISTANCE_NO_ICON;
		disabledDevicesState = DisabledDevicesState.DISABLED_DEVICES_NO_ICON;
		excludedZonesState = ExcludedZonesState.EXCLUDED_ZONES_NO_ICON;
		messagesState = MessagesState.MESSAGES_NO_ICON;
		connectionState = ConnectionState.CONNECTION_NO_ICON;
	
	}
	
	/**
	 * Linear scan that returns the first output matching both number and type, or null if none
	 * matches or the list is empty.
	 */
	public Output findOutput(int n , EventType t) {
		
		for (int i = 0; i < outputs.size(); i++) {
			
			if (n == outputs.get(i).number && t == outputs.get(i).type) {
				return outputs.get(i);
			}
		}
		
		return null;
		
	}
	
	/**
	 * Linear scan by id only; returns the first match or null.
	 */
	public Scenario findScenario(int n) {
		
		for (int i = 0; i < scenarios.size(); i++) {
			
			if (n == scenarios.get(i).id) {
				return scenarios.get(i);
			}
		}
		
		return null;
			
	}
	
	/**
	 * Clears the list first, so calling this twice leaves 200 entries rather than 400.
	 */
	public void resetEvents() {
		
		events.clear();
		eventsOverflow = false;
		eventCount = 0;
		
		// Each placeholder gets id -1 and time 0; other fields stay null, and deviceId and
		// deviceType stay 0.
		for (int i = 0; i < 200; i++) {
			LogEntry event = new LogEntry();
			event.time = 0;
			event.id = -1;			
			events.add(event);
		}
		
	}
	
	/**
	 * Create-or-update for the EVPROG output n: a new record gets text, number and type, and its
	 * enableState and state stay null.
	 */
	public void setEventProgramText(int n, String s) {
		
		EventType type = EventType.EVPROG;
		Output p = findOutput(n , type);
			
		if (p == null) {
			
			p = new Output();
			
			p.text = s;
			p.number = n;
			p.type = type;
			
			outputs.add(p);
		} else {
			p.text = s;
		}
	}
	
	/**
	 * Same create-or-update pattern under SMOKEGEN, so it never touches an OUT, MOTOR or EVPROG
	 * record with the same number.
	 */
	public void setSmokeGenText(int n, String s) {
		
		EventType type = EventType.SMOKEGEN;
		Output p = findOutput(n , type);
			
		if (p == null) {
			
			p = new Output();
			
			p.text = s;
			p.number = n;
			p.type = type;
			
			outputs.add(p);
		} else {
			p.text = s;
		}
	}
	
	/**
	 * Example: setMotorText(3, "Gate") with no MOTOR 3 present appends a record with number 3,
	 * type MOTOR and text "Gate"; a second call only replaces the text.
	 */
	public void setMotorText(int n, String s) {
		
		EventType type = EventType.MOTOR;
		Output p = findOutput(n , type);
			
		if (p == null) {
			
			p = new Output();
			
			p.text = s;
			p.number = n;
			p.type = type;
			
			outputs.add(p);
		} else {
			p.text = s;
		}
	}
	
	/**
	 * The code goes through OutputEnableState.fromCode: 1 stores OUT_ENABLE_YES, 0 stores
	 * OUT_ENABLE_NO, and any other value stores null over the previous state. A newly created
	 * record has null text.
	 */
	public void setOutputEnable(int n, int e) {
		
		EventType type = EventType.OUT;
		Output p = findOutput(n , type);
			
		if (p == null) {
			
			p = new Output();
			
			p.enableState = OutputEnableState.fromCode(e);
			p.number = n;
			p.type = type;
			
			outputs.add(p);
		} else {
			p.enableState = OutputEnableState.fromCode(e);
		}
	}
	
	/**
	 * Writes only text for OUT output n, creating the record if findOutput returns null.
	 */
	public void setOutputText(int n, String s) {
		
		EventType type = EventType.OUT;
		Output p = findOutput(n , type);
			
		if (p == null) {
			
			p = new Output();
			
			p.text = s;
			p.number = n;
			p.type = type;
			
			outputs.add(p);
		} else {
			p.text = s;
		}
	}
	
	/**
	 * The code goes through OutputState.fromCode: 0 gives OUT_OFF, 1 gives OUT_ON, any other value
	 * stores null. A new record's text and enableState stay null.
	 */
	public void setOutputState(int n, int s) {
		
		EventType type = EventType.OUT;
		Output p = findOutput(n , type);
			
		if (p == null) {
			
			p = new Output();
			
			p.state = OutputState.fromCode(s);
			p.number = n;
			p.type = type;
			
			outputs.add(p);
		} else {
			p.state = OutputState.fromCode(s);
		}
	}
	
	/**
	 * A scenario created here has a null state, value 0 and timestamp 0 until the other setters
	 * write them.
	 */
	public void setScenarioName(int n, String s) {
		
		Scenario scenario = findScenario(n);
		
		if (scenario == null) {
			
			scenario = new Scenario();
			
			scenario.name = s;
			scenario.id = n;
			
			scenarios.add(scenario);
		} else {
			scenario.name = s;
		}
	}
	
	/**
	 * Unlike the other setters, the write happens after the if on both paths, so value and
	 * timestamp are set whether the scenario is new or existing.
	 */
	public void setScenarioValue(int n, int v) {
		
		// Milliseconds divided by 1000 with integer division: 12,345 ms becomes 12 s, dropping the
		// remainder.
		long currentTime = Calendar.getInstance().getTimeInMillis() / 1000L;
		
		Scenario scenario = findScenario(n);
		
		if (scenario == null) {
	
			scenario = new Scenario();
			scenario.id = n;
			scenarios.add(scenario);
			
		}
	
		scenario.value = v;
		scenario.timestamp = currentTime;
		
	}
	
	/**
	 * The code goes through ScenarioState.fromCode, so a code outside 0 to 3 stores null; a new
	 * scenario keeps a null name.
	 */
	public void setScenarioState(int n, int s) {
		
		Scenario scenario = findScenario(n);
		
		if (scenario == null) {
			
			scenario = new Scenario();
			
			scenario.state = ScenarioState.fromCode(s);
			scenario.id = n;
			
			scenarios.add(scenario);
		} else {
			scenario.state = ScenarioState.fromCode(s);
		}
	}
	
	/**
	 * Each user setter follows the same steps: get by key n, create a User if absent, write one
	 * field, then put it back under n.
	 */
	public void setUserRemoteAccess(int n, UserRemoteAccessState s) {
		
		User user = users.get(n);

		if (user == null) {
			user = new User();
		}

		user.remoteAccessView = s;
		
		// For a new user this put is what registers it; for an existing one it puts the same
		// object back.
		users.put(n, user);
	}

	public void setUserCodeKeypad(int n, UserCodeKeypadState s) {
		
		User user = users.get(n);

		if (user == null) {
			user = new User();
		}

		user.codeKeypadView = s;
		
		users.put(n, user);
	}

	/**
	 * A name written here leaves the user's enable, radiocom and tag states null if the user is
	 * new.
	 */
	public void setUserName(int n, String s) {
		
		User user = users.get(n);

		if (user == null) {
			user = new User();
		}

		user.name = s;
		
		users.put(n, user);
	}

	/**
	 * Stores index inside the record; the hashtable key stays n, so the two can differ.
	 */
	public void setUserIndex(int n, int index) {
		
		User user = users.get(n);

		if (user == null) {
			user = new User();
		}

		user.index = index;
		
		users.put(n, user);
	}

	/**
	 * Besides storing s, marks the radiocom view as YES, so a later reader of radiocomView sees
	 * YES once any radiocom state has been written.
	 */
	public void setUserRadiocom(int n, UserRadiocomState s) {
		
		User user = users.get(n);

		if (user == null) {
			user = new User();
		}

		user.radiocomView = UserRadiocomViewState.USER_RADIOCOM_VIEW_YES;
		user.radiocomEnable = s;
		
		users.put(n, user);
		
	}
	
	/**
	 * s is stored as given and may be null.
	 */
	public void setUserEnable(int n, UserEnableState s) {
		
		User user = users.get(n);

		if (user == null) {
			user = new User();
		}
		
		user.enableState = s;
		
		users.put(n, user);
		
	}
	
	/**
	 * Like setUserRadiocom, this also turns the matching view flag, tagView, to YES.
	 */
	public void setUserTag(int n, UserTagRegisteredState s) {
		
		User user = users.get(n);

		if (user == null) {
			user = new User();
		}
		
		user.tagRegistered = s;
		user.tagView = UserTagViewState.USER_TAG_VIEW_YES;
		
		users.put(n, user);
		
	}
	
	/**
	 * Two codes, 0 and 1; fromCode returns null for any other value. The constructor leaves each
	 * zone's enable null.
	 */
	public enum ZoneEnableState {

		ZONE_ENABLE_NO(0),
		ZONE_ENABLE_YES(1),
		;

		private int code;

		private ZoneEnableState(int i) {
			code = i;
		}

		int getCode() {
			return code;
		}

		static ZoneEnableState fromCode(int code) {
			for (ZoneEnableState type : ZoneEnableState.values()) {
				if (type.getCode() == code)
					return type;
			}
			return null;
		}

	};
	
	/**
	 * ZONE_ACTIVE_UNK, code 2, is the value every zone starts with in the constructor.
	 */
	public enum ZoneActiveState {

		ZONE_ACTIVE_NO(0),
		ZONE_ACTIVE_YES(1),
		ZONE_ACTIVE_UNK(2),
		;

		private int code;

		private ZoneActiveState(int i) {
			code = i;
		}

		int getCode() {
			return code;
		}

		static ZoneActiveState fromCode(int code) {
			for (ZoneActiveState type : ZoneActiveState.values()) {
				if (type.getCode() == code)
					return type;
			}
			return null;
		}

	};
	
	/**
	 * Every zone starts at CAMERA_NO, code 0.
	 */
	public enum CameraState {
		CAMERA_NO(0), CAMERA_YES(1);

		private int code;

		private CameraState(int i) {
			code = i;
		}

		int getCode() {
			return code;
		}

		static CameraState fromCode(int code) {
			for (CameraState type : CameraState.values()) {
				if (type.getCode() == code)
					return type;
			}
			return null;
		}
	}

	/**
	 * Code 1 maps to ZONE_ACCESS_SI; the constructor starts each zone at ZONE_ACCESS_NO.
	 */
	public enum ZoneAccessState {

		 ZONE_ACCESS_NO (0),
		 ZONE_ACCESS_SI ( 1),
			
		;

		private int code;

		private ZoneAccessState(int i) {
			code = i;
		}

		int getCode() {
			return code;
		}

		static ZoneAccessState fromCode(int code) {
			for (ZoneAccessState type : ZoneAccessState.values()) {
				if (type.getCode() == code)
					return type;
			}
			return null;
		}

	};
	
	/**
	 * Each area starts at AREA_ACCESS_NO, code 0.
	 */
	public enum AreaAccessState {

		 AREA_ACCESS_NO (0),
		 AREA_ACCESS_YES ( 1),

		;

		private int code;

		private AreaAccessState(int i) {
			code = i;
		}

		int getCode() {
			return code;
		}

		static AreaAccessState fromCode(int code) {
			for (AreaAccessState type : AreaAccessState.values()) {
				if (type.getCode() == code)
					return type;
			}
			return null;
		}

	};
	
	/**
	 * Keeps its code in each constant but offers no getCode or fromCode, so callers choose the
	 * constant by name.
	 */
	public enum AreaMemoryAlarmState {

		 AREA_MEM_ALARM_NO ( 0),
		 AREA_MEM_ALARM_YES ( 1),

		;

		private int code;

		private AreaMemoryAlarmState(int i) {
			code = i;
		}

	};
	
	/**
	 * Each area starts at AREA_ARMED_ZONES_NO.
	 */
	public enum AreaArmedZonesState {

		AREA_ARMED_ZONES_NO(0),
		AREA_ARMED_ZONES_YES(1),

		;

		private int code;

		private AreaArmedZonesState(int i) {
			code = i;
		}

		int getCode() {
			return code;
		}

		static AreaArmedZonesState fromCode(int code) {
			for (AreaArmedZonesState type : AreaArmedZonesState.values()) {
				if (type.getCode() == code)
					return type;
			}
			return null;
		}

	};
	
	/**
	 * Codes 0 to 3; every area starts at AREA_UNKNOWN, code 3, until a status is written.
	 */
	public enum AreaStatus {

		 AREA_DISARMED (0),
		 AREA_PERIM ( 1),
		 AREA_ARMED ( 2),
		 AREA_UNKNOWN ( 3),
		 
		;
		
		private int code;

		private AreaStatus(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static AreaStatus fromCode(int code) {
			for (AreaStatus type : AreaStatus.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
		
	}
	
	/**
	 * ZONE_UNK, code 2, is the starting level for every zone.
	 */
	public enum ZoneLevelState {

		 ZONE_LOW (0),
		 ZONE_HIGH (1),
		 ZONE_UNK(2),
			
		;

		private int code;

		private ZoneLevelState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static ZoneLevelState fromCode(int code) {
			for (ZoneLevelState type : ZoneLevelState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Decoded by setOutputEnable; only 0 and 1 have constants.
	 */
	public enum OutputEnableState {
		 OUT_ENABLE_NO (0),
		 OUT_ENABLE_YES (1),
		;

		private int code;

		private OutputEnableState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static OutputEnableState fromCode(int code) {
			for (OutputEnableState type : OutputEnableState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}

	}
	
	/**
	 * Decoded by setOutputState; only 0 and 1 have constants.
	 */
	public enum OutputState {
		OUT_OFF (0),
		OUT_ON ( 1),

		;

		private int code;

		private OutputState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static OutputState fromCode(int code) {
			for (OutputState type : OutputState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * Decoded by setScenarioState; fromCode returns null outside codes 0 to 3.
	 */
	public enum ScenarioState {
		
		 SCENARIO_RIPOSO (0),		// Scenario state when there is no scenario or last execution was ended
		 SCENARIO_ESECUZIONE (1),	// Scenario state during execution
		 SCENARIO_ESEGUITO (2),		// Scenario state when the last execution was successful
		 SCENARIO_ANNULLATO (3), 	// Scenario state when the last execution was aborted

		;

		private int code;

		private ScenarioState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static ScenarioState fromCode(int code) {
			for (ScenarioState type : ScenarioState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}

	}
	
	/**
	 * setUserTag receives a constant of this type directly rather than an integer code.
	 */
	public enum UserTagRegisteredState {

		 USER_TAG_REGISTERED_NO (0),
		 USER_TAG_REGISTERED_YES ( 1),
			
		;

		private int code;

		private UserTagRegisteredState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static UserTagRegisteredState fromCode(int code) {
			for (UserTagRegisteredState type : UserTagRegisteredState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}

	};

	/**
	 * setUserEnable receives a constant of this type directly.
	 */
	public enum UserEnableState {

		 USER_ENABLE_NO (0),
		 USER_ENABLE_YES ( 1),
			
		;

		private int code;

		private UserEnableState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static UserEnableState fromCode(int code) {
			for (UserEnableState type : UserEnableState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}

	};
	
	/**
	 * setUserRadiocom receives a constant of this type directly and also sets the view flag.
	 */
	public enum UserRadiocomState {

		 USER_RC_ENABLE_NO (0),
		 USER_RC_ENABLE_YES (1),
			
		;

		private int code;

		private UserRadiocomState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static UserRadiocomState fromCode(int code) {
			for (UserRadiocomState type : UserRadiocomState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}

	};
		
	/**
	 * No getCode or fromCode; setUserRadiocom assigns USER_RADIOCOM_VIEW_YES by name.
	 */
	public enum UserRadiocomViewState {

		 USER_RADIOCOM_VIEW_NO ( 0),
		 USER_RADIOCOM_VIEW_YES ( 1),
			
		;

		private int code;

		private UserRadiocomViewState(int c) {
			code = c;
		}

	};
	
	/**
	 * No getCode or fromCode; setUserTag assigns USER_TAG_VIEW_YES by name.
	 */
	public enum UserTagViewState {

		 USER_TAG_VIEW_NO (0),
		 USER_TAG_VIEW_YES ( 1),

		;

		private int code;

		private UserTagViewState(int c) {
			code = c;
		}

	};
	
	/**
	 * New users start at USER_COD_TAST_ENABLE_VIEW_NO; setUserCodeKeypad stores the given
	 * constant.
	 */
	public enum UserCodeKeypadState {

		 USER_COD_TAST_ENABLE_VIEW_NO ( 0),
		 USER_COD_TAST_ENABLE_VIEW_YES (1),

		;

		private int code;

		private UserCodeKeypadState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static UserCodeKeypadState fromCode(int code) {
			for (UserCodeKeypadState type : UserCodeKeypadState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}

	};
	
	/**
	 * New users start at USER_ACC_REM_VIEW_NO; setUserRemoteAccess stores the given constant.
	 */
	public enum UserRemoteAccessState {

		 USER_ACC_REM_VIEW_NO ( 0),
		 USER_ACC_REM_VIEW_YES ( 1),

		;

		private int code;

		private UserRemoteAccessState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static UserRemoteAccessState fromCode(int code) {
			for (UserRemoteAccessState type : UserRemoteAccessState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}

	};
	
	/**
	 * Codes 0 to 5; the constructor starts at BATT_ABSENT, code 0.
	 */
	public enum BatteryState {

		BATT_ABSENT(0),
		BATT_LEV_1(1),
		BATT_LEV_2(2),
		BATT_LEV_3(3),
		BATT_GOOD(4),
		BATT_DEAD(5),
		;

		private int code;

		private BatteryState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static BatteryState fromCode(int code) {
			for (BatteryState type : BatteryState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The constructor starts at OFF, code 0.
	 */
	public enum PowerState {
	
		 OFF(0),
		 ON(1),
			
		;

		private int code;

		private PowerState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static PowerState fromCode(int code) {
			for (PowerState type : PowerState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}

	}

	/**
	 * Codes 0 to 6; getCode here is public, unlike the package-private getCode of the other enums.
	 */
	public enum GsmState {
		
		GSM_NO_ICON( 0),
		GSM_1( 1),
		GSM_2( 2),
		GSM_3( 3),
		GSM_4( 4),
		GSM_5( 5),
		GSM_6( 6),
		;
		
		private int code;

		private GsmState(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}

		static GsmState fromCode(int code) {
			for (GsmState type : GsmState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The constructor starts at MAINTENANCE_NO_ICON, code 0.
	 */
	public enum MaintenanceState {
		
		 MAINTENANCE_NO_ICON ( 0),
		 MAINTENANCE_YES ( 1),
		;
		
		private int code;

		private MaintenanceState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static MaintenanceState fromCode(int code) {
			for (MaintenanceState type : MaintenanceState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The constructor starts at MESSAGES_NO_ICON, code 0.
	 */
	public enum MessagesState {
		
		 MESSAGES_NO_ICON ( 0),
		 MESSAGES_YES ( 1),
		;
		
		private int code;

		private MessagesState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static MessagesState fromCode(int code) {
			for (MessagesState type : MessagesState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The constructor starts at EXCLUDED_ZONES_NO_ICON, code 0.
	 */
	public enum ExcludedZonesState {
		 EXCLUDED_ZONES_NO_ICON ( 0),
		 EXCLUDED_ZONES_YES ( 1),
		;
		
		private int code;

		private ExcludedZonesState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static ExcludedZonesState fromCode(int code) {
			for (ExcludedZonesState type : ExcludedZonesState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The constructor starts at DISABLED_DEVICES_NO_ICON, code 0.
	 */
	public enum DisabledDevicesState {
		 DISABLED_DEVICES_NO_ICON ( 0),
		 DISABLED_DEVICES_YES ( 1),
		;
		
		private int code;

		private DisabledDevicesState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static DisabledDevicesState fromCode(int code) {
			for (DisabledDevicesState type : DisabledDevicesState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * The constructor starts at ASSISTANCE_NO_ICON, code 0.
	 */
	public enum AssistanceState {
		 ASSISTANCE_NO_ICON ( 0),
		 ASSISTANCE_YES( 1),
		;
		
		private int code;

		private AssistanceState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static AssistanceState fromCode(int code) {
			for (AssistanceState type : AssistanceState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The constructor starts at MEM_AL_NO_ICON, code 0.
	 */
	public enum MemoryAlarmIconState {
		 MEM_AL_NO_ICON ( 0),
		 MEM_AL_YES ( 1),
	;
		
		private int code;

		private MemoryAlarmIconState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static MemoryAlarmIconState fromCode(int code) {
			for (MemoryAlarmIconState type : MemoryAlarmIconState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The constructor starts at CONNECTION_NO_ICON, code 0; fromCode returns null for any code but
	 * 0 or 1.
	 */
	public enum ConnectionState {
		 CONNECTION_NO_ICON ( 0),
		 CONNECTION_YES ( 1),
		;
		
		private int code;

		private ConnectionState(int c) {
			code = c;
		}

		int getCode() {
			return code;
		}

		static ConnectionState fromCode(int code) {
			for (ConnectionState type : ConnectionState.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return null;
		}
	}

}
