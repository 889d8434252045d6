/*
 * Shows the signed-in user's publications and starts their downloads. onCreate wires up the list
 * and the badges button, then starts PublicationsTask, which fetches the list off the main thread
 * and fills two parallel collections in the same order: the publication objects and their titles.
 * A tap looks up the publication at the tapped position, moves its stored download record to a
 * starting status and hands the rest to DownloadUrlTask. The listener classes carry the activity,
 * and for downloads the publication code, to those tasks.
 */
package uk.co.dalnotra.reader.ui.library;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.downloads.DownloadStore;
import app.lorritec.BadgeCallback;
import app.lorritec.BadgeUrlTask;
import app.lorritec.DeviceUtils;
import app.lorritec.DownloadCallback;
import app.lorritec.DownloadUrlTask;
import app.lorritec.LorriTecClient;
import app.lorritec.PublicationInfo;
import app.ui.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.socrates.R;

/**
 * The library: the publications available to the signed-in user. Tapping one downloads it; the
 * badges button opens the user's badge page.
 */
public class PublicationListActivity extends Activity {
	/**
	 * Kept index-aligned with titles: list item i is publications.get(i), which the tap handler
	 * relies on, so always add to both lists or to neither.
	 */
	public final List<PublicationInfo> publications = new ArrayList<PublicationInfo>();
	public ArrayAdapter<String> titles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.publication_list);
		this.titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = this.findViewById(R.id.publication_list_view);
		list.setAdapter(this.titles);
		list.setOnItemClickListener((parent, view, position, id) -> this.download(this.publications.get(position)));
		// Each click runs a fresh BadgeUrlTask, because an AsyncTask can be executed only once.
		this.findViewById(R.id.publication_list_badges).setOnClickListener(v -> new BadgeUrlTask(new BadgeListener(this)).execute());
		// This runs once per creation, so a recreated activity fetches the list again.
		new PublicationsTask(this).execute();
	}

	/**
	 * A publication with no record (or one in status 0) gets a new record in status 4, a complete
	 * or partial one (3 or 5) goes to 8; one whose request or download is under way is left alone.
	 */
	public void download(PublicationInfo publication) {
		String code = publication.publicationCode;
		DownloadStore.Record record = DownloadStore.find(code);
		// Status 0 is treated like having no record, which is the state a failed request leaves
		// behind, as LibraryTest shows.
		if (record == null || record.status == 0) {
			record = new DownloadStore.Record(code);
			record.status = 4;
		} else if (record.status == 3 || record.status == 5) {
			record.status = 8;
		} else {
			// Any other status, such as the 4 or 8 set by an earlier tap, returns here, so a
			// second tap while a request is pending starts nothing.
			return;
		}
		// Saving before the task starts is what lets that second tap see the new status.
		DownloadStore.save(record);
		// The book folder lives in internal storage and the archive in app-specific external
		// storage, both named by the code, for example "books/alg-basics" and "alg-basics.zip".
		String bookPath = new File(this.getFilesDir(), "books/" + code).getPath();
		Uri downloadUri = Uri.fromFile(new File(this.getExternalFilesDir(null), code + ".zip"));
		new DownloadUrlTask(code, publication.serverVersion, bookPath, downloadUri, new DownloadListener(this, code)).execute();
	}

	/** Asks the server for the publications available to this user. */
	public static class PublicationsTask extends AsyncTask<Void, Void, List<PublicationInfo>> {
		/**
		 * Holds the activity so that onPostExecute, which runs on the main thread, can show the
		 * results in it.
		 */
		public final PublicationListActivity outer;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask orders these two calls,
		 * so no extra synchronization is needed.
		 */
		public String errorMessage;

		public PublicationsTask(PublicationListActivity outer) {
			this.outer = outer;
		}

		@Override
		protected List<PublicationInfo> doInBackground(Void... params) {
			List<Pair<String, String>> dataPairs = new ArrayList<Pair<String, String>>();
			// The session token is the request's only parameter.
			dataPairs.add(new Pair<String, String>("token", DeviceUtils.getToken(BearApplication.instance)));
			try {
				LorriTecClient.ApiResponse response = LorriTecClient.sendRequest("get-available-publications", dataPairs);
				JSONObject json = new JSONObject(response.body);
				// A reply such as {"success": false, "error_message": "..."} stops here with that
				// message; a reply without "success" throws JSONException and is reported through
				// the catch.
				if (!json.getBoolean("success")) {
					this.errorMessage = json.getString("error_message");
					return null;
				}
				JSONArray entries = json.getJSONArray("publications");
				List<PublicationInfo> result = new ArrayList<PublicationInfo>();
				for (int i = 0; i < entries.length(); i++) {
					// Entries are turned into PublicationInfo objects in server order, which
					// becomes the list's order.
					result.add(new PublicationInfo(entries.getJSONObject(i), true));
				}
				return result;
			} catch (IOException | JSONException ex) {
				this.errorMessage = ex.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<PublicationInfo> result) {
			// A null result means failure: a dialog shows errorMessage and the list stays as it
			// was.
			if (result == null) {
				DialogHelper.show(outer, outer.getString(R.string.error_title_publications), errorMessage);
				return;
			}
			// Appends rather than replaces, adding publications first and then titles in the same
			// order so the two stay aligned.
			outer.publications.addAll(result);
			for (PublicationInfo publication : result) {
				outer.titles.add(publication.title);
			}
		}
	}

	/**
	 * Connects BadgeUrlTask back to this activity.
	 */
	public static class BadgeListener implements BadgeCallback {
		public final PublicationListActivity outer;

		public BadgeListener(PublicationListActivity outer) {
			this.outer = outer;
		}
	}

	/**
	 * Connects a DownloadUrlTask back to this activity and to the publication code it was started
	 * for.
	 */
	public static class DownloadListener implements DownloadCallback {
		public final PublicationListActivity outer;
		public final String publicationCode;

		public DownloadListener(PublicationListActivity outer, String publicationCode) {
			this.outer = outer;
			this.publicationCode = publicationCode;
		}
	}
}
