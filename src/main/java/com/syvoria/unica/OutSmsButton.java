/*
 * Plain holder for an SMS button's name, type and phone numbers.
 */
package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

public class OutSmsButton {
	String name="";
	String type="";
	Set<String> phoneNumbers = Collections.emptySet();

	OutSmsButton() {}
}
