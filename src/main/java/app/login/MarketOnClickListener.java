/*
 * Dialog click listener that opens an app store details page through a market URI, using
 * ACTION_VIEW.
 */
package app.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import uk.co.dalnotra.reader.integration.SocranimblLaunchActivity;

public class MarketOnClickListener implements DialogInterface.OnClickListener {

	public final SocranimblLaunchActivity activity;

	public MarketOnClickListener(SocranimblLaunchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Uri uri = Uri.parse("market://details?id=com.example.companion");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
		// Starting it for a result with request code 2 lets the launch activity identify this
		// return in its onActivityResult.
		activity.startActivityForResult(marketIntent, 2);
	}

}
