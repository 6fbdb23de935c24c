package com.bravador.dinhunter.utils;

/**
 * Helpers for GameHelper's sign-in failures.
 */
public final class GameHelperUtils
{
	/** Names of Play services' connection result codes, indexed by code. */
	private static final String[] ERROR_CODE_NAMES = {
			"SUCCESS", "SERVICE_MISSING", "SERVICE_VERSION_UPDATE_REQUIRED", "SERVICE_DISABLED",
			"SIGN_IN_REQUIRED", "INVALID_ACCOUNT", "RESOLUTION_REQUIRED", "NETWORK_ERROR",
			"INTERNAL_ERROR", "SERVICE_INVALID", "DEVELOPER_ERROR", "LICENSE_CHECK_FAILED"
	};

	private GameHelperUtils()
	{
	}

	public static String errorCodeToString(int errorCode)
	{
		if (errorCode >= 0 && errorCode < ERROR_CODE_NAMES.length)
		{
			return ERROR_CODE_NAMES[errorCode] + " (" + errorCode + ")";
		}
		return "Unknown error code " + errorCode;
	}
}
