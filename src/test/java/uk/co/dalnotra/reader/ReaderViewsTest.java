/*
 * Robolectric tests for the reader's web view, lined text view and the two blob activities,
 * checked through what their shadows record rather than on a device. Helpers build a bare
 * activity, start an activity with a PageData extra and drain the main looper, read files through
 * the app's asset provider, and forge WebResourceRequests so WebViewClient callbacks can be called
 * directly. Several tests write preferences through LorriTec.preferences before or after building
 * a view, so the order of those writes against view construction is part of what is tested.
 */
package uk.co.dalnotra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bear.reader.common.lorritec.LorriTec;
import app.bear.reader.common.model.CacheFlags;
import app.bear.reader.common.model.PageData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.LinedEditText;
import uk.co.dalnotra.reader.ui.blob.BlobAnimationActivity;
import uk.co.dalnotra.reader.ui.blob.BlobAnswerImageActivity;
import uk.co.dalnotra.socrates.R;

@RunWith(RobolectricTestRunner.class)
public class ReaderViewsTest {
    /**
     * Serves both as the PageData page and as an asset path. The animation test appends it to
     * BOOK_BASE_URL for the expected base URL, and the answer test reads it back as the expected
     * page data.
     */
    static final String PAGE = "../js/polar.js";

    /**
     * setup() takes a plain Activity through create, start and resume, so views that need an
     * activity context can be built from it.
     */
    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every started activity gets the same page, 800 by 300. Idling the main looper after setup
     * runs work the activity posted during its lifecycle, so tests see the page already loaded
     * when this returns.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("page", new PageData(PAGE, 800, 300));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Lets tests compare served or loaded content with the real asset instead of hard-coding file
     * contents.
     */
    static String read(Context context, String path) {
        return LorriTec.assetProvider(context).get().read(path);
    }

    /**
     * Only the URL varies. The request is always a main-frame GET with a gesture and no headers,
     * which is enough to call the client's callbacks without any page load.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The offset is written after the view exists, so the stylesheet load proves the view reacts
     * to preference changes. After destroy, neither a direct loadUrl nor a new offset may change
     * the last loaded URL.
     */
    @Test
    public void gradeOffsetChangeLoadsStylesheetUntilDestroyed() {
        Activity context = activity();
        BearWebView view = new BearWebView(context);
        LorriTec.preferences(context).edit().putInt("grade-offset", 2).commit();
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.contains("grade_offset2.css"));

        view.destroy();
        view.loadUrl("javascript:late()");
        LorriTec.preferences(context).edit().putInt("grade-offset", 3).commit();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    /**
     * A bear: link is consumed and passed to the listener, while an http link is left to the
     * WebView and not passed on. That is why the listener holds exactly one entry.
     */
    @Test
    public void webClientHandsBearLinksToListenerAndServesEmbeddedAssets() throws Exception {
        BearWebView view = new BearWebView(activity());
        List<String> followed = new ArrayList<>();
        view.setOnBearLinkFollowedListener(followed::add);
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, request("bear:page/12")));
        assertFalse(client.shouldOverrideUrlLoading(view, request("http://example.com/")));
        assertEquals(Arrays.asList("bear:page/12"), followed);

        // The "book/" part of the URL is dropped when the asset is looked up, so this request is
        // answered from "assets/grade_default.css". A file outside assets/, as in the next check,
        // gets null and is loaded by the WebView itself.
        WebResourceResponse css = client.shouldInterceptRequest(view, request("file:///android_asset/book/assets/grade_default.css"));
        assertEquals(read(view.getContext(), "assets/grade_default.css"),
                new String(css.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertNull(client.shouldInterceptRequest(view, request("file:///android_asset/book/page.html")));
    }

    /**
     * Suggestions count as enabled when the preference is unset. A plain text input type then
     * passes through unchanged, while a number input type gets 12288 added.
     */
    @Test
    public void inputConnectionAdjustsInputTypeFromSettings() {
        Activity context = activity();
        BearWebView view = new BearWebView(context);
        EditorInfo text = new EditorInfo();
        text.inputType = InputType.TYPE_CLASS_TEXT;
        view.onCreateInputConnection(text);
        assertEquals(InputType.TYPE_CLASS_TEXT, text.inputType);

        EditorInfo number = new EditorInfo();
        number.inputType = InputType.TYPE_CLASS_NUMBER;
        view.onCreateInputConnection(number);
        assertEquals(InputType.TYPE_CLASS_NUMBER + 12288, number.inputType);

        LorriTec.preferences(context).edit().putBoolean("suggestions-enabled", false).commit();
        // The input type is reset before the call so the assertion checks what the view sets from
        // a plain text class, not flags left by the first call.
        text.inputType = InputType.TYPE_CLASS_TEXT;
        view.onCreateInputConnection(text);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, text.inputType);
    }

    /**
     * CacheFlags.clearCache is static and one-shot. The first view built after it is set clears
     * its cache and resets the flag, so the second view does not. The test leaves the flag false
     * for later tests.
     */
    @Test
    public void onlyFirstViewClearsCacheAfterFlagIsSet() {
        Activity context = activity();
        CacheFlags.clearCache = true;
        assertTrue(shadowOf(new BearWebView(context)).wasClearCacheCalled());
        assertFalse(CacheFlags.clearCache);
        assertFalse(shadowOf(new BearWebView(context)).wasClearCacheCalled());
    }

    /**
     * Rules fill the whole height while the text is short, and follow the text once it has more
     * lines than fit. Integer division sets the count: a 300-pixel view with 20-pixel lines would
     * get 15 rules.
     */
    @Test
    public void linedEditTextRulesFillHeightOrFollowText() {
        LinedEditText view = new LinedEditText(RuntimeEnvironment.getApplication(), null);
        int[] lines = new int[1];
        // The canvas counts drawLine calls instead of drawing, so the count equals the rules drawn
        // only if onDraw draws each rule with one drawLine.
        Canvas canvas = new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        };
        layOut(view);
        int fit = view.getHeight() / view.getLineHeight();
        assertTrue(fit > view.getLineCount());
        view.onDraw(canvas);
        assertEquals(fit, lines[0]);

        // Joining fit + 5 copies with newlines gives fit + 5 lines, as long as the short word does
        // not wrap at 200 pixels.
        view.setText(String.join("\n", Collections.nCopies(fit + 5, "line")));
        layOut(view);
        assertTrue(view.getLineCount() > fit);
        lines[0] = 0;
        view.onDraw(canvas);
        assertEquals(view.getLineCount(), lines[0]);
    }

    /**
     * An exact 200 by 300 measure followed by layout gives the view a real height, which the rule
     * count depends on.
     */
    static void layOut(View view) {
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 300));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 300);
    }

    /**
     * The last loadDataWithBaseURL record should hold the page's script text under BOOK_BASE_URL +
     * PAGE.
     */
    @Test
    public void animationLoadsPageAfterLayoutRestartsAndCloses() {
        BlobAnimationActivity activity = start(BlobAnimationActivity.class).get();
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
        assertEquals(BlobAnimationActivity.BOOK_BASE_URL + PAGE, first.baseUrl);
        assertTrue(first.data.contains("var polar"));

        View restart = activity.findViewById(R.id.blob_btn_restart);
        assertEquals(View.VISIBLE, restart.getVisibility());
        restart.performClick();
        // The shadow keeps one record per call, so a record that is not the same object proves
        // restart loaded the page again, even with identical data.
        assertNotSame(first, shadowOf(activity.webView).getLastLoadDataWithBaseURL());

        activity.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * fitToPage reads the size of activity.webView and activity.page and sets the initial scale
     * from the smaller of the width and height ratios.
     */
    @Test
    public void fitToPageScalesByTheTighterSide() {
        BlobAnimationActivity activity = start(BlobAnimationActivity.class).get();
        List<Integer> scales = new ArrayList<>();
        activity.webView = new WebView(activity) {
            @Override
            public void setInitialScale(int percent) {
                scales.add(percent);
            }
        };
        // layout() leaves a WebView 0x0 here (setFrame goes to Robolectric's stub provider).
        activity.webView.setRight(400);
        activity.webView.setBottom(300);
        // The view is 400 by 300. A 1600 by 300 page gives min(400/1600, 300/300), which is 25
        // percent. The next page, 100 by 600, gives min(400 percent, 300/600), which is 50
        // percent.
        activity.page = new PageData(PAGE, 1600, 300);
        BlobAnimationActivity.fitToPage(activity);
        activity.page = new PageData(PAGE, 100, 600);
        BlobAnimationActivity.fitToPage(activity);
        assertEquals(Arrays.asList(25, 50), scales);
    }

    /**
     * Loading uses two channels: the page data goes through loadDataWithBaseURL, and the question
     * or answer image is switched by loadUrl, with "qimg" replaced by "aimg".
     */
    @Test
    public void answerToggleSurvivesRecreateAndCloseFinishes() {
        ActivityController<BlobAnswerImageActivity> controller = start(BlobAnswerImageActivity.class);
        BlobAnswerImageActivity activity = controller.get();
        assertEquals(read(activity, PAGE), shadowOf(activity.webView).getLastLoadDataWithBaseURL().data);
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("qimg"));

        activity.showButton.performClick();
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("aimg"));
        assertNotEquals(View.VISIBLE, activity.showButton.getVisibility());
        assertEquals(View.VISIBLE, activity.hideButton.getVisibility());

        // recreate() destroys the activity and builds a new instance from its saved state. The
        // answer view and the button visibility must come back from that state.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        BlobAnswerImageActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals(View.VISIBLE, recreated.hideButton.getVisibility());
        assertNotEquals(View.VISIBLE, recreated.showButton.getVisibility());
        assertTrue(shadowOf(recreated.webView).getLastLoadedUrl().contains("aimg"));

        recreated.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(recreated.isFinishing());
    }
}
