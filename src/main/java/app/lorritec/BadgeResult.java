/*
 * The immutable outcome of a badge request: a URI on success, a message otherwise.
 */
package app.lorritec;

import android.net.Uri;

public class BadgeResult {
	public final boolean success;
	public final Uri uri;
	public final String message;

	public BadgeResult(boolean success, Uri uri, String message) {
		this.success = success;
		this.uri = uri;
		this.message = message;
	}

	/**
	 * Failure results carry no URI.
	 */
	public static BadgeResult error(String message) {
		return new BadgeResult(false, null, message);
	}
}
