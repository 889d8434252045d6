/*
 * Shows a page in a WebView scaled to fit, with close and optional restart buttons, and registers
 * a FitToPageListener on the WebView's layout.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import app.bear.reader.common.model.PageData;
import app.bear.reader.common.ui.blob.BlobBaseActivity;
import app.bear.reader.common.ui.blob.FitToPageListener;
import app.bear.reader.common.ui.blob.RestartClickListener;

import uk.co.dalnotra.socrates.R;

public class BlobAnimationActivity extends BlobBaseActivity {
   public WebView webView;

   public static void fitToPage(BlobAnimationActivity activity) {
      float viewWidth = activity.webView.getWidth();
      float viewHeight = activity.webView.getHeight();
      PageData.Size size = activity.page.size;
      float pageWidth = size.width;
      float pageHeight = size.height;
      // Scale so the whole page fits inside the view
      float scale = pageWidth * viewHeight > viewWidth * pageHeight ? viewWidth / pageWidth : viewHeight / pageHeight;
      activity.webView.setInitialScale(Math.round(scale * 100.0F));
      activity.loadPage(activity.webView);
   }

   public static WebView getWebView(BlobAnimationActivity activity) {
      return activity.webView;
   }

   @Override
   public boolean isRestartEnabled() {
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.webView = this.findViewById(R.id.blob_html_webview);
      this.webView.getViewTreeObserver().addOnGlobalLayoutListener(new FitToPageListener(this));
      this.findViewById(R.id.blob_btn_close).setOnClickListener(this);
      ImageButton restartButton = this.findViewById(R.id.blob_btn_restart);
      // The restart button is optional in the layout.
      if(restartButton != null) {
         restartButton.setVisibility(View.VISIBLE);
         restartButton.setOnClickListener(new RestartClickListener(this));
      }

   }

}
