/*
 * Dialog click listener that finishes the given launch activity whichever button was pressed,
 * since onClick ignores both the dialog and which arguments.
 */
package app.login;

import android.content.DialogInterface;

import uk.co.dalnotra.reader.integration.SocranimblLaunchActivity;

public class FinishOnClickListener implements DialogInterface.OnClickListener {

	public final SocranimblLaunchActivity activity;

	public FinishOnClickListener(SocranimblLaunchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
