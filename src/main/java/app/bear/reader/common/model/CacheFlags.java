/*
 * Holds a process-wide static flag; because it is static and never saved, it is false again
 * whenever the process restarts.
 */
package app.bear.reader.common.model;

public class CacheFlags {
	/** Set when the app version changes; the next web view clears its cache and resets it. */
	public static boolean clearCache;
}
