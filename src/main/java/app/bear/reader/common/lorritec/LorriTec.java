/*
 * Keeps the session keys and app settings in two private preference files, "lorritec" and
 * "reader", and moves the session keys from the second file to the first. Each setter writes one
 * key with apply, so readers see the new value at once while the disk write happens later.
 * needsMigration reports whether migrateLegacyData has anything to move, and setAppVersion also
 * raises the process-wide CacheFlags.clearCache.
 */
package app.bear.reader.common.lorritec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.bear.reader.common.assets.AssetStore;
import app.bear.reader.common.model.CacheFlags;

import java.util.function.Supplier;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;

/**
 * The LorriTec session and the reader settings, kept in the "lorritec" preferences. Versions
 * before 32 kept the session keys in the "reader" preferences; migrateLegacyData moves them.
 */
public class LorriTec {
	/**
	 * These three keys are shared with DeviceUtils, which reads the session token under
	 * KEY_USER_ID and needs KEY_LOGGED_IN plus a token to count the user as authenticated.
	 */
	public static final String KEY_USER_ID = "user-id";
	public static final String KEY_DISPLAY_NAME = "display-name";
	public static final String KEY_LOGGED_IN = "logged-in";

	public static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("lorritec", Context.MODE_PRIVATE);
	}

	public static SharedPreferences readerPreferences(Context context) {
		return context.getSharedPreferences("reader", Context.MODE_PRIVATE);
	}

	public static void setDisplayName(Context context, String displayName) {
		preferences(context).edit().putString(KEY_DISPLAY_NAME, displayName).apply();
	}

	public static void setUserId(Context context, String userId) {
		preferences(context).edit().putString(KEY_USER_ID, userId).apply();
	}

	public static void setLoggedIn(Context context, boolean loggedIn) {
		preferences(context).edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
	}

	/**
	 * The token and the logged-in flag are removed together, so DeviceUtils.isAuthenticated is
	 * false afterwards; the "device-id" entry in the same file is never touched here.
	 */
	public static void clearSession(Context context, boolean keepDisplayName) {
		SharedPreferences.Editor editor = preferences(context).edit().remove(KEY_USER_ID).remove(KEY_LOGGED_IN);
		if (!keepDisplayName) {
			editor.remove(KEY_DISPLAY_NAME);
		}
		editor.apply();
	}

	/**
	 * Finishing the caller after starting the library keeps the login screen out of the back
	 * stack.
	 */
	public static void finishLogin(Activity activity) {
		activity.startActivity(new Intent(activity, PublicationListActivity.class));
		activity.finish();
	}

	/** A changed version leaves the web cache stale, so the next web view clears it. */
	public static void setAppVersion(Context context, int version) {
		readerPreferences(context).edit().putInt("app-version", version).apply();
		CacheFlags.clearCache = true;
	}

	/**
	 * True when any one of the three keys is left in the old file, even if the new file already
	 * holds it.
	 */
	public static boolean needsMigration(Context context) {
		SharedPreferences legacy = readerPreferences(context);
		return legacy.contains(KEY_USER_ID) || legacy.contains(KEY_DISPLAY_NAME) || legacy.contains(KEY_LOGGED_IN);
	}

	/** Moves the legacy keys; a value already held in the LorriTec preferences is kept. */
	public static void migrateLegacyData(Context context) {
		SharedPreferences legacy = readerPreferences(context);
		SharedPreferences current = preferences(context);
		SharedPreferences.Editor target = current.edit();
		SharedPreferences.Editor source = legacy.edit();
		// For each key, copy it only when the new file lacks it, then drop it from the old file
		// either way; for example, old user-id "a" and new user-id "b" leave "b" in place and
		// remove "a".
		for (String key : new String[] {KEY_USER_ID, KEY_DISPLAY_NAME, KEY_LOGGED_IN}) {
			if (!legacy.contains(key)) {
				continue;
			}
			if (!current.contains(key)) {
				// Only the logged-in flag is a boolean; the other two keys are read as strings.
				if (KEY_LOGGED_IN.equals(key)) {
					target.putBoolean(key, legacy.getBoolean(key, false));
				} else {
					target.putString(key, legacy.getString(key, null));
				}
			}
			source.remove(key);
		}
		// Every read above comes from the old file before its removals take effect; apply updates
		// each file's in-memory values at once and writes them to disk later.
		target.apply();
		source.apply();
	}

	/**
	 * Reads the "grade-offset" integer from the given preferences, or 0 when it is unset.
	 */
	public static int gradeOffset(SharedPreferences prefs, Context context) {
		return prefs.getInt("grade-offset", 0);
	}

	/**
	 * Each get() builds a new AssetStore over the context's AssetManager, so no store is shared
	 * between callers.
	 */
	public static Supplier<AssetStore> assetProvider(Context context) {
		return () -> new AssetStore(context.getAssets());
	}
}
