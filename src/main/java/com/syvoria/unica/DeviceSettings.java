/*
 * Plain mutable holder for one device's settings, every field a string.
 */
package com.syvoria.unica;

class DeviceSettings {

    String deviceName;
    String location;
    String communication;
    String model;
    String ip;
    String locIp;
    String phoneNumber;
    String user;
    String password;
    String code;

    public DeviceSettings() {}
}
