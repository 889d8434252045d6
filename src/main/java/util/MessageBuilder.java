/*
 * Small string helpers; log writes the two strings joined, at info level under the tag "Bear".
 */
package util;

import android.util.Log;

public class MessageBuilder {

	public static StringBuilder start(String text) {
		return new StringBuilder(text);
	}

	public static String concat(String first, String second) {
		return first + second;
	}

	public static void log(String first, String second) {
		Log.i("Bear", first + second);
	}
}
