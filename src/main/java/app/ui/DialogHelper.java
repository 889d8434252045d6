/*
 * Shows a titled message dialog whose single OK button has no listener, so pressing it just
 * dismisses the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import uk.co.dalnotra.socrates.R;

public class DialogHelper {

	public static void show(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_ok, null).show();
	}
}
