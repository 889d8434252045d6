/*
 * Stores one download record per publication code as a JSON string in the "downloads" preferences,
 * reached through the application instance. find parses a record back, save overwrites it whole
 * and remove deletes it. Callers such as PublicationListActivity read a record, change it and save
 * it again to move its status along.
 */
package app.downloads;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * The download record of each publication, one small JSON string a publication code in the
 * "downloads" preferences.
 */
public class DownloadStore {

	/**
	 * Everything except the code can be changed, and a change takes effect only once the record is
	 * passed to save. All fields start at 0, so a fresh record saves all five numbers as 0.
	 */
	public static class Record {
		public final String publicationCode;
		public int status;
		public int reason;
		public long downloadId;
		public long bytesDone;
		public long bytesTotal;

		public Record(String publicationCode) {
			this.publicationCode = publicationCode;
		}
	}

	public static SharedPreferences preferences() {
		return BearApplication.instance.getSharedPreferences("downloads", Context.MODE_PRIVATE);
	}

	/** The publication's record, or null when there is none. */
	public static Record find(String publicationCode) {
		String text = preferences().getString(publicationCode, null);
		if (text == null) {
			return null;
		}
		// A stored string that is not JSON, or that lacks any of the five keys, throws
		// JSONException and also yields null, so a damaged record looks the same as no record.
		try {
			JSONObject json = new JSONObject(text);
			Record record = new Record(publicationCode);
			record.status = json.getInt("status");
			record.reason = json.getInt("reason");
			record.downloadId = json.getLong("download_id");
			record.bytesDone = json.getLong("bytes_done");
			record.bytesTotal = json.getLong("bytes_total");
			return record;
		} catch (JSONException ex) {
			return null;
		}
	}

	public static void save(Record record) {
		try {
			JSONObject json = new JSONObject().put("status", record.status).put("reason", record.reason).put("download_id", record.downloadId).put("bytes_done", record.bytesDone).put("bytes_total", record.bytesTotal);
			// apply updates the in-memory preferences at once, so a find right after save sees the
			// new record before it reaches disk.
			preferences().edit().putString(record.publicationCode, json.toString()).apply();
		} catch (JSONException ex) {
			// The JSONException is wrapped as an unchecked exception so callers need no handler.
			throw new IllegalStateException(ex);
		}
	}

	public static void remove(String publicationCode) {
		preferences().edit().remove(publicationCode).apply();
	}
}
