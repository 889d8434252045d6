/*
 * A one-shot layout listener for BlobAnswerImageActivity.
 */
package app.bear.reader.common.ui.blob;

import android.view.ViewTreeObserver;

import uk.co.dalnotra.reader.ui.blob.BlobAnswerImageActivity;

/** Applies the kept question or answer state once the page is laid out. */
public class AnswerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final BlobAnswerImageActivity activity;

	public AnswerLayoutListener(BlobAnswerImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		// Unregistering before acting makes it run once; if it stayed registered it would fire on
		// every later layout, including any layout that setShowingAnswer itself triggers.
		activity.webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		activity.setShowingAnswer(BlobAnswerImageActivity.isShowingAnswer(activity));
	}
}
