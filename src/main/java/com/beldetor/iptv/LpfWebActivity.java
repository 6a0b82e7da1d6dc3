/*
 * Shows a full-screen WebView for the URL passed in the "url" extra, with a title label, a centred
 * loading spinner and, on mobile devices, an on-screen back button. Back and Escape key releases
 * step back through the page history and close the activity only when no history remains.
 * buildContent must run before the URL is loaded because it creates the webView and progressBar
 * fields.
 */
package com.beldetor.iptv;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LpfWebActivity extends ScaledActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built before the URL check, so webView is never null when loadUrl runs.
        setContentView(buildContent());
        String url = getIntent().getStringExtra("url");
        if (url == null || url.trim().length() == 0) {
            // A missing or blank URL closes the activity at once.
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // Setting webView to null makes a later goBackOrFinish just finish instead of touching the
        // destroyed view.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acting on key-up and consuming the event keeps super from running its own back handling
        // on the same release.
        if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)) {
            goBackOrFinish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private View buildContent() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        webView = new WebView(this);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // The spinner stays visible until a page reports 100 percent, and it reappears
                // when a new page starts loading.
                if (progressBar != null) progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        boolean mobile = DeviceMode.isMobile(this);
        if (mobile) {
            Button back = Ui.button(this, "Atras", false);
            back.setOnClickListener(v -> goBackOrFinish());
            // Maps D-pad centre and the Enter keys to a click, so the button works with remote
            // controls as well as touch.
            back.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    back.performClick();
                    return true;
                }
                return false;
            });
            FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(
                    Ui.dp(this, 120), Ui.dp(this, 46), Gravity.TOP | Gravity.LEFT);
            backLp.setMargins(Ui.dp(this, 14), Ui.dp(this, 14), 0, 0);
            root.addView(back, backLp);
        }

        String title = getIntent().getStringExtra("title");
        TextView label = new TextView(this);
        label.setText(title == null || title.length() == 0 ? "LPF Play" : title);
        label.setTextColor(Ui.TEXT);
        label.setTextSize(16.0f);
        label.setTypeface(Ui.FONT_MEDIUM);
        label.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        label.setBackground(Ui.rounded(0xaa000000, Ui.dp(this, 6), Ui.ACCENT));
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        // On mobile the 144 dp left margin equals the button's 14 dp margin plus its 120 dp width
        // plus a 10 dp gap, so the label sits beside the back button.
        labelLp.setMargins(Ui.dp(this, mobile ? 144 : 14), Ui.dp(this, 14), Ui.dp(this, 14), 0);
        root.addView(label, labelLp);

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // The spinner is added last, so it draws above the WebView and the label.
        root.addView(progressBar, progressLp);
        return root;
    }

    /**
     * Prefers in-page history, so Back first returns to earlier pages inside the WebView.
     */
    private void goBackOrFinish() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else finish();
    }
}
