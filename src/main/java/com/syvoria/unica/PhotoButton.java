package com.syvoria.unica;

/**
 * A photo SMS button: its name, the zone whose camera takes the photo and the mail number the
 * panel sends it to. Stored with Gson, so the field names are the stored keys.
 */
public class PhotoButton
{
	/**
	 * Empty, not null, until set; the numbers are kept as text.
	 */
	String name = "";
	String zoneNumber = "";
	String mailNumber = "";
}
