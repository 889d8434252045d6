/*
 * Builds a snapshot of display settings from the "lorritec" preferences. Suggestions are on when
 * the key was never written, and later changes to the preferences do not update a snapshot that
 * already exists.
 */
package app.bear.reader.common.model;

import android.content.Context;

import app.bear.reader.common.lorritec.LorriTec;

public class DisplaySettings {
	public boolean suggestionsEnabled;

	public static DisplaySettings get(Context context) {
		DisplaySettings settings = new DisplaySettings();
		settings.suggestionsEnabled = LorriTec.preferences(context).getBoolean("suggestions-enabled", true);
		return settings;
	}
}
