/*
 * Reads the page from the intent in onCreate. loadPage then fetches that page's text through a
 * fresh AssetStore and hands it to a web view. Subclasses choose the view and when loadPage runs,
 * and the activity carries the click handler for its close button.
 */
package app.bear.reader.common.ui.blob;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.bear.reader.common.assets.AssetStore;
import app.bear.reader.common.lorritec.LorriTec;
import app.bear.reader.common.model.PageData;

import uk.co.dalnotra.socrates.R;

/**
 * A screen that shows one page of a book (the intent's "page" extra) in blob_activity; its close
 * button finishes it.
 */
public class BlobBaseActivity extends Activity implements View.OnClickListener {
	public static final String BOOK_BASE_URL = "file:///android_asset/book/";

	public PageData page;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry a PageData under "page"; without it, page is null and loadPage
		// throws NullPointerException.
		this.page = (PageData) this.getIntent().getSerializableExtra("page");
		this.setContentView(R.layout.blob_activity);
	}

	/** Loads the page's text into the view, its relative links resolving in the book's assets. */
	public void loadPage(WebView webView) {
		// The base URL includes the page's own file name, so a link "img/a.png" inside
		// "ch1/p.html" resolves to the "book/ch1/img/a.png" asset.
		webView.loadDataWithBaseURL(BOOK_BASE_URL + this.page.getContentPath(), this.getAssetStore().read(this.page.getContentPath()), "text/html", "utf-8", null);
	}

	public AssetStore getAssetStore() {
		return LorriTec.assetProvider(this).get();
	}

	public boolean isRestartEnabled() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view that reach this handler are ignored.
		if (v.getId() == R.id.blob_btn_close) {
			this.finish();
		}
	}
}
