/*
 * onPostCreate runs only after the subclass's onCreate has finished, so the web view it set is in
 * place before the page loads; a subclass that leaves webView null makes loading fail.
 */
package app.bear.reader.common.ui.blob;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Loads the page into the web view that the subclass sets in its onCreate.
 */
public class BlobImageBaseActivity extends BlobBaseActivity {
	public WebView webView;

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.loadPage(this.webView);
	}
}
