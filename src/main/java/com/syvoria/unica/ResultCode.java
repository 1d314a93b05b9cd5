/*
 * Lists result codes, each with a fixed integer code, and maps an integer back to its value.
 */
package com.syvoria.unica;

enum ResultCode
{
	RES_OK (0),
	RES_ERROR (1),
	RES_NO_CONNECTION (2),
	RES_CANT_CONNECT (3),
	RES_ALREADY_CONNECTED (4),
	RES_ALREADY_DISCONNECTED (5),
	RES_INTERFACE_UNK (6),
	RES_TIMEOUT (7),
	RES_ACCESS_DENIED (8),
	RES_NETWORK_UNREACHABLE (9),
	RES_NO_ROUTE_TO_HOST (10),
	RES_ERR_NO_MSG (11);

	private final int code;

	private ResultCode (int code)
	{
		this.code = code;
	}

	/**
	 * Searches all values in order; an unknown code returns null, so callers must check the
	 * result.
	 */
	static ResultCode fromCode (int code)
	{
		for (ResultCode rc : ResultCode.values())
		{
			if (rc.getCode() == code)
			{
				return rc;
			}
		}
		return null;
	}

	public int getCode()
	{
		return code;
	}
}
