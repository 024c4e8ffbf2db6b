/*
 * Runs patron sign-on in a WebView. On creation and on each pull-to-refresh, it wipes the cache,
 * history and all cookies and then loads the provider URL from ScanSession, so every attempt
 * starts with no earlier login. When a page finishes loading at exactly the provider URL (ignoring
 * case), injected JavaScript reads the inner HTML of the element with id json-data. If that text
 * is non-empty, the script hands it to onResult through the bridge registered under the name
 * "android". onResult checks the current page URL again and parses the JSON. It stores the barcode
 * as the patron code and a non-empty name as the display code, then closes with a pop-down
 * transition. The progress bar and the refresh spinner follow the load progress reported by the
 * WebChromeClient.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.caltedor.meescan.c84026941.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOActivity extends AppCompatActivity
        implements androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
    private WebView webView = null;
    private ProgressBar progressBar;
    private TextView urlView;
    private SwipeRefreshLayout refreshLayout;
    /** The page the web view shows, kept for the bridge, which the web view calls on another thread. */
    private volatile String pageUrl;

    /**
     * evaluateJavascript exists only from KitKat; older levels run the script by loading a
     * javascript: URL. No result callback is needed because the script reports back through the
     * bridge.
     */
    private void runJavascript(WebView webView, String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(js, null);
        else
            webView.loadUrl("javascript:" + js);
    }

    /**
     * Everything is cleared before loadUrl so the provider page is requested without old cookies
     * or cached pages. From Lollipop MR1, removeAllCookies plus flush persists the removal; older
     * levels wrap the deprecated removal calls in a CookieSyncManager sync.
     */
    private void clearSessionAndLoad() {
        webView.clearCache(true);
        webView.clearHistory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Clear all the cookies
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
        } else {
            @SuppressWarnings("deprecation")
            android.webkit.CookieSyncManager cookieSyncManager = android.webkit.CookieSyncManager.createInstance(this);
            cookieSyncManager.startSync();
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
        webView.loadUrl(ScanSession.getInstance().getSsoProvider());
    }

    @Override
    public void onRefresh() {
        clearSessionAndLoad();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The current screen stays in place while this one slides away with pop_down.
        this.overridePendingTransition(R.anim.stay, R.anim.pop_down);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sso);

        webView = (WebView)findViewById(R.id.web_view);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        urlView = (TextView)findViewById(R.id.url);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage must be on for the injected script and the provider's own
        // pages. The wide viewport and overview mode fit the page to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);

        webView.setInitialScale(100);

        // Exposes this activity's JavascriptInterface methods, here onResult, to page scripts as
        // the global android object that the injected script calls.
        webView.addJavascriptInterface(this, "android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // pageUrl is updated when each page starts and again when it finishes, so onResult
                // always compares against the page currently shown.
                pageUrl = url;
                try {
                    // Only an exact match with the provider URL triggers extraction; a redirect to
                    // any other path or query does not. Any exception from the check or the script
                    // call is ignored, which leaves the page displayed.
                    if (url.compareToIgnoreCase(ScanSession.getInstance().getSsoProvider()) == 0) {
                        runJavascript(webView, "{ " +
                                "  var meeScan_json=document.getElementById('json-data').innerHTML;" +
                                "  if(meeScan_json) {" +
                                "    android.onResult(meeScan_json);" +
                                "  }" +
                                "}");
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageUrl = url;
                urlView.setText(url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
                // INVISIBLE hides the bar at 100 but keeps its space; the pull-to-refresh spinner
                // is stopped once a load completes.
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
                if (progress == 100 && refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        });

        clearSessionAndLoad();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onResult(String json) {
        // Only the sign-on provider's own page may set the patron.
        if (pageUrl == null || pageUrl.compareToIgnoreCase(ScanSession.getInstance().getSsoProvider()) != 0)
            return;
        // getString throws when barcode is missing; that JSONException is swallowed, so the
        // activity stays open and nothing is stored. optString returns an empty string for a
        // missing name, so the display code is then left unchanged.
        try {
            JSONObject values = new JSONObject(json);
            String barcode = values.getString("barcode");
            ScanSession.getInstance().setPatronCode(barcode);
            String name = values.optString("name");
            if (name != null && !name.isEmpty())
                ScanSession.getInstance().setPatronDisplayCode(name);
            finish();
            this.overridePendingTransition(R.anim.stay, R.anim.pop_down);
        }
        catch (JSONException ignored) {}
    }
}
