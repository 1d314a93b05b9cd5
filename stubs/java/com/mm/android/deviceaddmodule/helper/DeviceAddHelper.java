package com.mm.android.deviceaddmodule.helper;

/**
 * Stand-in for the camera vendor's device-add module class DeviceAddHelper, which no registry
 * serves. strDeviceNameFilter keeps what a device or channel name may hold: letters, digits,
 * spaces and - _ . @ ( ); anything else (emoji, quotes, slashes, control characters) is removed.
 */
public class DeviceAddHelper {

    public static String strDeviceNameFilter(String name) {
        return name.replaceAll("[^\\p{L}\\p{N} _.@()-]", "");
    }
}
