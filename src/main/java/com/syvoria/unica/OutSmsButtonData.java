/*
 * Holds one SMS button's name, type and numbers; the default set is immutable, so replace it
 * rather than add to it.
 */
package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

class OutSmsButtonData {
    String name = "";
    String type = "";
    Set<String> phoneNumbers = Collections.emptySet();
}
