/*
 * Lists the connection states, each paired with a fixed integer code from 0 to 5.
 */
package com.syvoria.unica;

public enum ConnectionState
{
	isConnected (0),
	isNotConnected (1),
	isConnecting (2),
	isDisconnecting (3),
	isCloudConnecting (4),
	isCloudTunnelClosing (5);

	private final int code;

	private ConnectionState (int code)
	{
		this.code = code;
	}
}
