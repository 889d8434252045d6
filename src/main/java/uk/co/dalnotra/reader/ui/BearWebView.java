/*
 * WebView for reader pages that sets up its chrome and page clients with two assets read at
 * construction, enables JavaScript, and drives the page by loading javascript: URLs. Outside the
 * layout editor it listens to LorriTec preferences from construction until destroy. A grade offset
 * change repoints the page's grade stylesheet, and dispatchBearEvent fires DOM events through the
 * same loadUrl path, which stops acting once the view is destroyed.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bear.reader.common.login.LoginHelper;
import app.bear.reader.common.lorritec.LorriTec;

import app.bear.reader.common.model.CacheFlags;
import app.bear.reader.common.model.DisplaySettings;
import app.bear.reader.common.ui.BearChromeClient;
import app.bear.reader.common.ui.BearWebClient;
import app.bear.reader.common.assets.AssetStore;

/**
 * WebView that swaps the grade stylesheet when LorriTec preferences change, and ignores loadUrl once
 * destroyed.
 */
public class BearWebView extends WebView implements SharedPreferences.OnSharedPreferenceChangeListener {
    public BearLinkFollowedListener bearLinkListener;
    public boolean destroyed;
    public static final LoginHelper helper = new LoginHelper();

    public BearWebView(Context context) {
        super(context);
        this.bearLinkListener = null;
        this.destroyed = false;
        this.initWebView();
    }

    public BearWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bearLinkListener = null;
        this.destroyed = false;
        this.initWebView();
    }

    @Override
    public void loadUrl(String url) {
        if(!this.destroyed) {
            super.loadUrl(url);
        }
    }

    @Override
    public void destroy() {
        // Undoes the registration made in initWebView, so the preference store no longer holds or
        // calls this view.
        LorriTec.preferences(this.getContext()).unregisterOnSharedPreferenceChangeListener(this);
        this.destroyed = true;
        super.destroy();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return super.onCheckIsTextEditor();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Numeric fields also accept a sign and a decimal point.
        if((outAttrs.inputType & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER) {
            outAttrs.inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        // Single-line text fields become visible-password fields when suggestions are off
        if((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT && (outAttrs.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
            DisplaySettings settings = DisplaySettings.get(this.getContext());
            if(!settings.suggestionsEnabled) {
                outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                // Clears capitalization, autocorrect and autocomplete, then the whole variation
                // field before setting visible-password, because OR-ing into an existing variation
                // such as password would merge the bits into a different value.
                outAttrs.inputType &= ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                outAttrs.inputType &= ~InputType.TYPE_MASK_VARIATION;
                outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
        }

        return conn;
    }

    /**
     * The '$' is replaced by the current offset, so an offset of 2 yields
     * '../assets/grade_offset2.css'.
     */
    public static String gradeOffsetScript = "javascript:document.getElementById('grizzly-grade').setAttribute('href', '../assets/grade_offset$.css')";

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the grade offset key reacts; other preference changes are ignored.
        if(key.equals("grade-offset")) {
            String gradeOffset = "" + LorriTec.gradeOffset(prefs, this.getContext());
            String script = gradeOffsetScript.replace("$", gradeOffset);
            this.loadUrl(script);
        }

    }

    public void dispatchBearEvent(String command) {
        // Builds a non-bubbling, non-cancelable DOM event named 'bear-' plus the command, so
        // 'pause' dispatches 'bear-pause' on the document.
        String eventCommand = "javascript:var _evt=document.createEvent('Event');_evt.initEvent('bear-" + command + "',false,false);document.dispatchEvent(_evt)";
        this.loadUrl(eventCommand);
    }

    public void setOnBearLinkFollowedListener(BearLinkFollowedListener listener) {
        this.bearLinkListener = listener;
    }

    public final void initWebView() {
        BearChromeClient wvcc = new BearChromeClient(this);
        this.setWebChromeClient(wvcc);
        // Runs from both constructors. The grade stylesheet and the script are read once here and
        // handed to the page client.
        AssetStore book = LorriTec.assetProvider(this.getContext()).get();
        String embeddedGradeCss = book.read("assets/grade_default.css");
        String embeddedPolarJs = book.read("../js/polar.js");
        WebViewClient wvc = new BearWebClient(this, embeddedGradeCss, embeddedPolarJs);
        this.setWebViewClient(wvc);
        WebSettings settings = this.getSettings();
        if(!this.isInEditMode()) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccessFromFileURLs(true);

            settings.setTextZoom(100);
            // One-shot flag: the first view built after it is set clears the cache and resets the
            // flag, so later views keep their cache.
            if(CacheFlags.clearCache) {
                CacheFlags.clearCache = false;
                this.clearCache(true);
            }

            LorriTec.preferences(this.getContext()).registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Returns null until setOnBearLinkFollowedListener has been called.
     */
    public static BearLinkFollowedListener getBearLinkListener(BearWebView view) {
        return view.bearLinkListener;
    }

    public interface BearLinkFollowedListener {
        void onLinkFollowed(String link);
    }
}
