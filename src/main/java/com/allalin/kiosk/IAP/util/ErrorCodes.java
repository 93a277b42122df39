/*
 * Maps the integer error codes defined here to English messages for the user. Callers pass one of
 * the constants to getMessage, which returns a fixed string. Any other value, including zero or a
 * negative number, gets the same text as Unknown_server_error.
 */
package com.allalin.kiosk.IAP.util;

public class ErrorCodes {
	/**
	 * Codes run from 1 to 17 with no gaps. A new code needs its own case in getMessage, or it will
	 * read as an unknown server error.
	 */
	public static final int Invalid_type = 1, Invalid_token = 2, Invalid_app_key = 3, Invalid_UUID = 4,
			Invalid_os_version = 5, Error_while_setting_entities = 6, HttpHostConnectionException = 7,
			ClientProtocolException = 8, IOException = 9, Unzipping_IO_error = 10, Unzipping_error = 11,
			Invalid_device_type = 12, Unknown_server_error = 13, Zipexception = 14, JsonException = 15,
			URL_ConnectionException = 16, Not_publication_based=17;

	public static String getMessage(int errorCode) {
		String message;
		switch(errorCode){
			case Invalid_type:
				message = "Invalid device type.";
				break;
			case Invalid_token:
				message = "Invalid device token.";
				break;
			case Invalid_app_key:
				message = "Invalid App Key.";
				break;
			case Invalid_UUID:
				message = "Invalid UUID.";
				break;
			case Invalid_os_version:
				message = "Invalid os specified.";
				break;
			case Error_while_setting_entities:
				message = "Error while setting entities.";
				break;
			case HttpHostConnectionException:
				message = "HttpHostConnection Exception.";
				break;
			case ClientProtocolException:
				message = "Client Protocol Exception.";
				break;
			// The message for IOException speaks of writing to the SD card rather than of a
			// general I/O fault.
			case IOException:
				message = "Could not write to the SD Card.";
				break;
			case Unzipping_IO_error:
				message = "Error while unzipping the publication. Is the SD Card writeable?";
				break;
			case Unzipping_error:
				message = "Error while unzipping the publication.";
				break;
			case Invalid_device_type:
				message = "Invalid device type given.";
				break;
			case Unknown_server_error:
				message = "Unknown server error.";
				break;
			case Zipexception:
				message = "Error while unzipping.";
				break;
			case JsonException:
				message = "Json exception";
				break;
			case URL_ConnectionException:
				message = "URL Connection error.";
				break;
			case Not_publication_based:
				message = "This app requires a publication-based app on the Twixl Distribution Platform.";
				break;

			// Codes with no case, e.g. 0 or 42, return the same text as code 13.
			default:
				message = "Unknown server error.";
		}

		return message;
	}
}
