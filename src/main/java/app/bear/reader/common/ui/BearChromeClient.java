/*
 * A WebChromeClient with default behaviour that keeps a reference to the BearWebView it serves.
 */
package app.bear.reader.common.ui;

import android.webkit.WebChromeClient;

import uk.co.dalnotra.reader.ui.BearWebView;

public class BearChromeClient extends WebChromeClient {
	public final BearWebView view;

	public BearChromeClient(BearWebView view) {
		this.view = view;
	}
}
