package com.syvoria.unica;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A home SMS button's values (as in HomeSmsButton) in the Serializable form that ConfigBundle
 * holds.
 */
class ConfigValues implements Serializable
{
	String buttonName = "";
	String buttonType = "";
	/**
	 * Empty and immutable, so assign a new set rather than adding to this one.
	 */
	Set<String> buttonAreas = Collections.emptySet();
}
