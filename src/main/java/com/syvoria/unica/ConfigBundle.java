/*
 * Groups the alarm, zone and scenario lists into one Serializable object; every list starts empty,
 * never null.
 */
package com.syvoria.unica;

import java.io.Serializable;
import java.util.ArrayList;

class ConfigBundle implements Serializable {
    public ArrayList<ConfigValues> alarms = new ArrayList<>();
    public ArrayList<OutSmsButtonData> zones = new ArrayList<>();
    public ArrayList<TextTriple> scenarios = new ArrayList<>();
}
