package com.syvoria.unica;

/**
 * The countdown notification MainActivity keeps until it opens CountDownActivity with these
 * values as extras.
 */
class PendingNotification
{
	/**
	 * All plain strings; a field left unset stays null.
	 */
	String eventId, ip, port, perCode, source, body, notificationId, intro, eventTime;
}
