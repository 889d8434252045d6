/*
 * Both hooks run inside the web view: shouldInterceptRequest for every resource fetch and
 * shouldOverrideUrlLoading for navigations. Passing null for either text turns off serving that
 * file, so its normal load goes ahead.
 */
package app.bear.reader.common.ui;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import uk.co.dalnotra.reader.ui.BearWebView;

/**
 * Serves the embedded grade stylesheet and polar.js to the page, and hands "bear:" links to the
 * view's listener instead of loading them.
 */
public class BearWebClient extends WebViewClient {
	public final BearWebView view;
	public final String gradeCss;
	public final String polarJs;

	public BearWebClient(BearWebView view, String gradeCss, String polarJs) {
		this.view = view;
		this.gradeCss = gradeCss;
		this.polarJs = polarJs;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
		// Matching is by last path segment only, so "css/grade_default.css" and
		// "a/b/grade_default.css" both get the embedded stylesheet.
		String name = request.getUrl().getLastPathSegment();
		if ("grade_default.css".equals(name) && gradeCss != null) {
			return text("text/css", gradeCss);
		}
		if ("polar.js".equals(name) && polarJs != null) {
			return text("application/javascript", polarJs);
		}
		// Returning null tells the web view to load the request itself.
		return null;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
		Uri url = request.getUrl();
		// Returning false lets the web view follow any link whose scheme is not "bear" as usual.
		if (!"bear".equals(url.getScheme())) {
			return false;
		}
		BearWebView.BearLinkFollowedListener listener = BearWebView.getBearLinkListener(view);
		if (listener != null) {
			listener.onLinkFollowed(url.toString());
		}
		// A "bear:" link is consumed even when there is no listener, so it never becomes a page
		// load.
		return true;
	}

	public static WebResourceResponse text(String mimeType, String text) {
		// The charset given to WebResourceResponse matches the UTF-8 bytes, so non-ASCII text in
		// the stylesheet or script decodes correctly.
		return new WebResourceResponse(mimeType, "utf-8", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}
}
