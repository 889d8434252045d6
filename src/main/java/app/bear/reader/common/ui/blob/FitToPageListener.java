/*
 * A one-shot layout listener: after the first layout pass it unregisters itself and calls
 * BlobAnimationActivity.fitToPage.
 */
package app.bear.reader.common.ui.blob;

import android.view.ViewTreeObserver;

import uk.co.dalnotra.reader.ui.blob.BlobAnimationActivity;

/** Fits the page to the web view once it has its size, after the first layout. */
public class FitToPageListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final BlobAnimationActivity activity;

	public FitToPageListener(BlobAnimationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		// Removing it first stops later layout passes from calling fitToPage again.
		BlobAnimationActivity.getWebView(activity).getViewTreeObserver().removeOnGlobalLayoutListener(this);
		BlobAnimationActivity.fitToPage(activity);
	}
}
