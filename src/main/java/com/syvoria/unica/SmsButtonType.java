package com.syvoria.unica;

/**
 * The three kinds of SMS button, one per list of SmsPanelState.
 */
public enum SmsButtonType
{
	/**
	 * Each value matches one list: homeButtons, outButtons, photoButtons.
	 */
	HOME_SMS, OUT_SMS, PHOTO_SMS
}
