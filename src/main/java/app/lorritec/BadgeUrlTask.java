/*
 * Fetches a badge URL from the server in the background, then opens it in a viewer or shows an
 * error dialog on the main thread. doInBackground requires a stored device token, posts it to the
 * get-badge-url endpoint and turns the JSON reply into a BadgeResult. onPostExecute acts on that
 * result through the callback, which it casts to PublicationListActivity.BadgeListener to reach
 * the activity.
 */
package app.lorritec;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import util.MessageBuilder;
import app.ui.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.socrates.R;

public class BadgeUrlTask extends AsyncTask<Void, Void, BadgeResult> {

	public BadgeUrlTask(BadgeCallback callback) {
		this.callback = callback;
	}

	@Override
	protected BadgeResult doInBackground(Void... params) {
		Context appContext = BearApplication.instance;
		// Without authentication no request is made, and a localized error is returned at once.
		if (!DeviceUtils.isAuthenticated(appContext)) {
			String notAuthenticatedError = appContext.getString(R.string.error_lorritec_authentication_missing);
			BadgeResult notAuthError = BadgeResult.error(notAuthenticatedError);
			return notAuthError;
		}
		String token = DeviceUtils.getToken(appContext);
		List<Pair<String, String>> dataPairs = new ArrayList<Pair<String, String>>();
		dataPairs.add(new Pair<String, String>("token", token));
		LorriTecClient.ApiResponse response;
		try {
			String endPoint = "get-badge-url";
			response = LorriTecClient.sendRequest(endPoint, dataPairs);
		} catch (IOException ex) {
			String errMsg = ex.getMessage();
			MessageBuilder.log("Error getting badge URL: ", errMsg);
			// A message-less exception gets a fixed text, so the result always carries a message.
			if (errMsg == null) {
				errMsg = "An unidentified error occurred";
			}
			return BadgeResult.error(errMsg);
		}
		String conType = response.contentType;
		// Only an exact application/json content type is parsed. A type with a parameter, such as
		// application/json; charset=utf-8, fails this equals check and yields the invalid-response
		// error.
		if ("application/json".equals(conType)) {
			try {
				String body = response.body;
				JSONObject jsonObject = new JSONObject(body);
				// getBoolean and getString throw JSONException when a key is missing or has the
				// wrong type, and this is reported as an invalid server response.
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					String url = jsonObject.getString("url");
					Uri uri = Uri.parse(url);
					return new BadgeResult(true, uri, null);
				}
				String message = jsonObject.getString("error_message");
				return BadgeResult.error(message);
			}
			catch (JSONException ex) {
				String invalidServerResponse = appContext.getString(R.string.error_lorritec_server_invalid);
				return BadgeResult.error(invalidServerResponse);
			}
		}
		else {
			String invalidServerResponse = appContext.getString(R.string.error_lorritec_server_invalid);
			return BadgeResult.error(invalidServerResponse);
		}
	}

	@Override
	protected void onPostExecute(BadgeResult badgeResult) {
		boolean success = badgeResult.success;
		// A null callback skips all UI work. A non-null callback has to be a BadgeListener, or the
		// cast throws ClassCastException.
		if (this.callback != null) {
			if (success) {
				Uri uri = badgeResult.uri;
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				PublicationListActivity.BadgeListener listener = (PublicationListActivity.BadgeListener) callback;
				listener.outer.startActivity(intent);
			}
			else {
				String message = badgeResult.message;
				PublicationListActivity.BadgeListener listener = (PublicationListActivity.BadgeListener) callback;
				Resources r = listener.outer.getResources();
				DialogHelper.show(listener.outer, r.getString(R.string.error_title_badges_url), message);
			}
		}
	}

	public BadgeCallback callback;

}
