/*
 * Shows the payment page in a WebView and accepts only an https URL passed in the "u" extra. The
 * layout stacks a header, a thin progress bar and the WebView. Page callbacks drive the bar, and
 * navigation is limited to https. The back key walks the page history first, and onDestroy wipes
 * cache, history and cookies before destroying the view.
 */
package com.prirorio.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class DonateActivity extends BaseAct {
    WebView wv; ProgressBar bar;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        String url = getIntent().getStringExtra("u");
        // A missing or non-https extra closes the activity before any view is built.
        if (url == null || !url.startsWith("https://")) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UI.BG);
        root.addView(UI.header(this, getString(R.string.donate)));
        // The horizontal style shows the 0–100 values from onProgressChanged, and the bar stays
        // hidden until a page starts loading.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setVisibility(View.GONE);
        root.addView(bar, new LinearLayout.LayoutParams(-1, UI.dp(this, 3)));
        wv = new WebView(this); wv.setBackgroundColor(0xFFFFFFFF);
        // Zero height with weight 1 gives the WebView all space left below the header and bar.
        root.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // секьюрити: ничего лишнего
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false); s.setSaveFormData(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Third-party cookies are accepted for this WebView only, and they are wiped in onDestroy.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        wv.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so only https links load here and every other
            // scheme is dropped.
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // https держим внутри, остальное (http, intent://, market://) режем
                return !"https".equals(r.getUrl().getScheme());
            }
            public void onPageStarted(WebView v, String u, Bitmap f) { bar.setVisibility(View.VISIBLE); }
            public void onPageFinished(WebView v, String u) { bar.setVisibility(View.GONE); }
        });
        wv.setWebChromeClient(new WebChromeClient() { public void onProgressChanged(WebView v, int p) { bar.setProgress(p); } });
        wv.loadUrl(url);
    }

    /**
     * The null check covers a call after onDestroy has cleared wv.
     */
    public void onBackPressed() { if (wv!=null && wv.canGoBack()) wv.goBack(); else super.onBackPressed(); }

    public void onDestroy() {
        // The view is detached from its parent before destroy. removeAllCookies clears the
        // app-wide cookie store, not just this page's. Teardown errors are ignored, and wv is
        // nulled in any case.
        if (wv != null) { try { wv.stopLoading(); wv.clearCache(true); wv.clearHistory(); CookieManager.getInstance().removeAllCookies(null); ((ViewGroup)wv.getParent()).removeView(wv); wv.destroy(); } catch (Exception ignored) {} wv=null; }
        super.onDestroy();
    }
}
