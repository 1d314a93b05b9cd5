package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

/**
 * An arming SMS button: its name, its type (arm_all, disarm, arm_perim or area_query) and the
 * area numbers it applies to. Stored with Gson, so the field names are the stored keys.
 */
public class HomeSmsButton
{
	/**
	 * Empty rather than null until set, so string calls on a new button need no null check.
	 */
	String buttonName = "";
	String buttonType = "";
	/** Replaced, never added to, when the editor stores a selection. */
	Set<String> buttonAreas = Collections.emptySet();
}
