/*
 * A click handler that calls BlobAnimationActivity.fitToPage on every click, the same call
 * FitToPageListener makes once after the first layout.
 */
package app.bear.reader.common.ui.blob;

import android.view.View;

import uk.co.dalnotra.reader.ui.blob.BlobAnimationActivity;

/** Restarts the animation by loading the page again. */
public class RestartClickListener implements View.OnClickListener {
	public final BlobAnimationActivity activity;

	public RestartClickListener(BlobAnimationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		BlobAnimationActivity.fitToPage(activity);
	}
}
