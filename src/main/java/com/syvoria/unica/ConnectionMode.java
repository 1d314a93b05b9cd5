package com.syvoria.unica;

/**
 * Connection modes for video devices
 */
public enum ConnectionMode {
	/**
	 * MVS-net query
	 */
	QUERY_MVSNET, 
	/**
	 * Device connection through MVS-net
	 */
	DEVICE_MVSNET,
	/**
	 * Direct device connection
	 */
	DEVICE_DIRECT,
	/**
	 * Cloud device connection
	 */
	DEVICE_CLOUD,
}
