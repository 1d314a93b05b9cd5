package com.syvoria.unica;

import java.util.ArrayList;

/**
 * The SMS buttons of the open SMS device (AppState.buttons). SmsFragment stores each list with
 * Gson in the device's preferences.
 */
public class SmsPanelState
{
	/**
	 * The lists start empty rather than null, so a new device has no buttons.
	 */
	public ArrayList<HomeSmsButton> homeButtons = new ArrayList<>();
	public ArrayList<OutSmsButton> outButtons = new ArrayList<>();
	public ArrayList<PhotoButton> photoButtons = new ArrayList<>();
}
