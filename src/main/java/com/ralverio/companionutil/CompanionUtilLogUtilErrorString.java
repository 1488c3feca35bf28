/*
 * Turns integer result codes from the sign-in and game-start flows into messages read from string
 * resources. Each public method switches on the code and fetches text through R_string, which
 * resolves a resource name to an id at run time. A success code gives an empty string. Any code
 * not listed falls back to a generic message plus a "(C-…)" line that holds the converted code in
 * upper-case hex.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

public class CompanionUtilLogUtilErrorString {

	/**
	 * Returns "" for 0; codes 6, 14 and 30 share one message.
	 */
	public static String getStringForLogin(Context context, int error) {
		String message = "";

		switch (error) {
		case 0:
			break;
		case 6:
		case 14:
		case 30:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_log_in_console"));
			break;
		case 3:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_need_system_update"));
			break;
		case 2:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_need_this_app"));
			break;
		case 17:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
			break;
		case 8:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
			break;
		case 2050:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
			break;
		case 2051:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
			break;
		case 33:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_login_error_play_time"));
			break;
		case 7:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_login_error_maximum_user_logon"));
			break;
		case 26:
			// The text gets the limit 16 as a string argument, so its placeholder must accept a
			// string, such as %s.
			message = String.format(
					context.getResources().getString(
							R_string(context, "com_ralverio_companionutil_msg_error_register_device_over")),
					Integer.toString(16));
			break;
		case 21:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4"));
			break;
		default:
			message = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_occurred")) + '\n';
			// The code goes through CompanionUtilResult.convertErrorCode and is printed as hex, so
			// a converted value of 255 gives "(C-FF)". Locale.ENGLISH keeps the case mapping the
			// same whatever the device language.
			message += "(C-" + Integer.toHexString(CompanionUtilResult.convertErrorCode(error)).toUpperCase(Locale.ENGLISH) + ")";
			break;
		}
		return message;
	}

	/**
	 * Uses the same scheme as getStringForLogin with its own code set: 0 and 10 both give "", and
	 * 12, 14 and 16 share the could-not-start message, so 14 maps differently here than at login.
	 */
	public static String getStringForGameBoot(Context context, int error) {
		String message = "";

		switch (error) {
		case 0:
		case 10:
			break;
		case 17:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
			break;
		case 12:
		case 14:
		case 16:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_start"));
			break;
		case 8:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
			break;
		case 2050:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
			break;
		case 2051:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
			break;
		case 18:
			message = context.getResources().getString(
					R_string(context, "com_ralverio_companionutil_msg_comp_error_other_user_using"));
			break;
		default:
			message = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_occurred")) + '\n';
			message += "(C-" + Integer.toHexString(CompanionUtilResult.convertErrorCode(error)).toUpperCase(Locale.ENGLISH) + ")";
			break;
		}

		return message;
	}

	/**
	 * Looks up a string resource id by name through CompanionUtilResource with type "string";
	 * callers pass the result straight to getString.
	 */
	public static int R_string(Context context, String key) {
		return CompanionUtilResource.getResourceId(context, "string", key);
	}
}
