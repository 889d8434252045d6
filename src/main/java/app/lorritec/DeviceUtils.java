/*
 * Derives the server address, the session token and a stable device id from the "lorritec"
 * preferences, and starts publication downloads through the system DownloadManager.
 * enqueueDownload joins getBaseUrl directly with "download/", so the base URL is expected to end
 * in "/".
 */
package app.lorritec;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import app.bear.reader.common.lorritec.LorriTec;

import java.util.UUID;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.socrates.R;

/**
 * The server address, the session token and the device's identity, all from LorriTec's
 * preferences; and the start of a publication download.
 */
public class DeviceUtils {

	/** The "lorritec-base-url" setting points the app at another server, such as one on this machine. */
	public static String getBaseUrl(Context context) {
		// When the key is unset, the lorritec_base_url string resource is used; any value that is
		// set wins, however it is formed.
		String setting = LorriTec.preferences(context).getString("lorritec-base-url", null);
		return setting != null ? setting : context.getString(R.string.lorritec_base_url);
	}

	public static String getToken(Context context) {
		// The session token is the value stored under KEY_USER_ID; LibraryTest stores the server's
		// login token there.
		return LorriTec.preferences(context).getString(LorriTec.KEY_USER_ID, null);
	}

	public static boolean isAuthenticated(Context context) {
		// Both the flag and a token are needed, so a stored token with the flag false still counts
		// as signed out.
		return LorriTec.preferences(context).getBoolean(LorriTec.KEY_LOGGED_IN, false) && getToken(context) != null;
	}

	public static String getDeviceInfo() {
		// Built from the build constants, so a release of "14" gives "<manufacturer> <model>
		// Android 14".
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	/** Made on first use and kept apart from the session, so signing out leaves it. */
	public static String getDeviceId(Context context) {
		SharedPreferences prefs = LorriTec.preferences(context);
		String deviceId = prefs.getString("device-id", null);
		if (deviceId == null) {
			// A random UUID is stored on the first call and returned unchanged after that;
			// clearSession never removes "device-id".
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("device-id", deviceId).apply();
		}
		return deviceId;
	}

	/**
	 * With a device token, tokenOrUrl is a download token on this server and the device token goes
	 * along as a header; without one, tokenOrUrl is the URL itself. Returns the DownloadManager id.
	 */
	public static long enqueueDownload(String publicationCode, int publicationVersion, String bookPath, String tokenOrUrl, String deviceToken, Uri downloadUri) {
		Context context = BearApplication.instance;
		// For example, base B and token T give "Bdownload/T/".
		String url = deviceToken != null ? getBaseUrl(context) + "download/" + tokenOrUrl + "/" : tokenOrUrl;
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		if (deviceToken != null) {
			request.addRequestHeader("X-Bear-Token", deviceToken);
		}
		request.setDestinationUri(downloadUri);
		request.setTitle(publicationCode);
		// Callers store the id returned by enqueue as a record's downloadId.
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		return manager.enqueue(request);
	}
}
