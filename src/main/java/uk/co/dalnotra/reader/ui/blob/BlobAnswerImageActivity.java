/*
 * Image activity that toggles between a question and an answer. The choice sets the page body's
 * class to 'qimg' or 'aimg' through JavaScript and swaps which of the show and hide buttons is
 * visible. The flag is saved in onSaveInstanceState and read back in onCreate, so the right button
 * appears after recreation.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import app.bear.reader.common.ui.blob.AnswerLayoutListener;
import app.bear.reader.common.ui.blob.BlobImageBaseActivity;

import uk.co.dalnotra.socrates.R;

public class BlobAnswerImageActivity extends BlobImageBaseActivity implements View.OnClickListener {
   public boolean showingAnswer = false;
   public View showButton;
   public View hideButton;

   public static boolean isShowingAnswer(BlobAnswerImageActivity activity) {
      return activity.showingAnswer;
   }

   @Override
   public boolean isRestartEnabled() {
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.webView = this.findViewById(R.id.blob_html_webview);
      WebSettings settings = this.webView.getSettings();
      settings.setJavaScriptEnabled(true);
      // Restored only on recreation; a fresh start keeps false and shows the show button.
      if(savedInstanceState != null) {
         this.showingAnswer = savedInstanceState.getBoolean("is_showing_answer", this.showingAnswer);
      }

      this.showButton = this.findViewById(R.id.blob_btn_show);
      this.hideButton = this.findViewById(R.id.blob_btn_hide);
      // Only the button for the restored state is made visible here; the other keeps its layout
      // visibility.
      View dynamicButton = this.showingAnswer?this.hideButton:this.showButton;
      dynamicButton.setVisibility(View.VISIBLE);
      this.showButton.setOnClickListener(this);
      this.hideButton.setOnClickListener(this);
      this.findViewById(R.id.blob_btn_close).setOnClickListener(this);
      this.webView.getViewTreeObserver().addOnGlobalLayoutListener(new AnswerLayoutListener(this));
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean("is_showing_answer", this.showingAnswer);
   }

   public final void setShowingAnswer(boolean showAnswer) {
      String className = showAnswer?"aimg":"qimg";
      // Works only with JavaScript enabled, which onCreate sets.
      this.webView.loadUrl("javascript:document.getElementsByTagName('body')[0].setAttribute('class', '" + className + "')");
      this.showingAnswer = showAnswer;
      View oldButton;
      View newButton;
      if(showAnswer) {
         oldButton = this.showButton;
         newButton = this.hideButton;
      } else {
         oldButton = this.hideButton;
         newButton = this.showButton;
      }

      oldButton.setVisibility(View.GONE);
      newButton.setVisibility(View.VISIBLE);
   }

   @Override
   public void onClick(View v) {
      int id = v.getId();
      if(id == R.id.blob_btn_show) {
         this.setShowingAnswer(true);
      }

      if(id == R.id.blob_btn_hide) {
         this.setShowingAnswer(false);
      }

      // Every click, show and hide included, also reaches the base class handler, which is the
      // only handler for close in this class.
      super.onClick(v);
   }

}
