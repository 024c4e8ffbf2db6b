/*
 * Shows the patron's library account page in a WebView placed inside a pull-to-refresh layout.
 * onCreateView sets up the web view, fills the URL placeholders from ScanSession with URL-encoded
 * patron values and loads the page. Once a page finishes loading and its URL matches the session's
 * autofill pattern, injected script keeps filling the patron code and PIN fields. The progress
 * callback drives the progress bar and ends the refresh spinner that onRefresh starts. The three
 * view fields are assigned only in onCreateView, so onRefresh depends on the view having been
 * created first.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.caltedor.meescan.c84026941.R;

public class MyLibraryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private SwipeRefreshLayout refreshLayout = null;
    
    /**
     * Makes text safe to place inside a double-quoted JavaScript string. Backslashes are doubled
     * before quotes are escaped: a"b\c becomes a\"b\\c. In the reverse order the backslash added
     * before the quote would be doubled too, leaving the quote unescaped.
     */
    private static String escapeJs(final String text) {
        return text.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
    }
    /**
     * KitKat and later evaluate the script directly, with no callback, so any result is ignored;
     * older versions run it as a javascript: URL.
     */
    private void runScript(WebView view,String script){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            view.evaluateJavascript(script, null);
        }else{
            view.loadUrl("javascript:"+script);
        }
    }
    /**
     * A null value becomes an empty string, so its placeholder is removed rather than causing a
     * failure.
     */
    private String urlEncode(String input) {
        if (input == null)
            return "";
        return Uri.encode(input);
    }
    
    @Override
    public void onRefresh() {
        this.webView.reload();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_library, container, false);
        if(view!=null) {
            this.webView = (WebView)view.findViewById(R.id.web_view);
            this.progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
            this.refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
            // Every value from the view lookups is used without a null check, so the layout must
            // contain all three ids.
            this.refreshLayout.setOnRefreshListener(this);
            
            WebSettings mobileSettings = this.webView.getSettings();
            mobileSettings.setJavaScriptEnabled(true);
            mobileSettings.setBuiltInZoomControls(true);
            mobileSettings.setDisplayZoomControls(false);
            mobileSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            // The page is laid out at its own viewport width and then zoomed out to fit the
            // screen. Pinch zoom works, but the on-screen zoom buttons are hidden.
            mobileSettings.setUseWideViewPort(true);
            mobileSettings.setLoadWithOverviewMode(true);
            mobileSettings.setDomStorageEnabled(true);
            this.webView.setInitialScale(100);
    
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url){
                    super.onPageFinished(view, url);
            		try {
            			ScanSession sess = ScanSession.getInstance();
            			String urlPattern = sess.getAutofillUrlPattern();
            			// The script is injected only if a pattern is set and the whole URL
            			// matches it as a regular expression.
            			if(!(urlPattern == null || !url.matches(urlPattern))){
            				// matches the autofill URL
            				int delay = sess.getAutofillDelay(500);
                            {
                                String field = sess.getAutofillPatronCodeSelector();
                                if (field != null) {
                                    field = escapeJs(field);
                                    String value = sess.getPatronCode();
                                    if (!value.isEmpty()) {
                                        // Every delay milliseconds, once the document is complete,
                                        // this fills each element matching the selector that is
                                        // still empty. Fields that already hold text are left
                                        // alone. The interval is never cleared, so a field the
                                        // user empties is filled again.
                                        String script = " setInterval(function() {"
                                                + "   if(document.readyState === 'complete') {"
                                                + "     var f = document.querySelectorAll(\"" + field + "\");"
                                                + "     for(var i = 0; i < f.length; i++) {"
                                                + "       if(f[i].value.length == 0) {"
                                                + "         f[i].value=\"" + escapeJs(value) + "\";"
                                                + "       }"
                                                + "     }"
                                                + "   }"
                                                + " }, " + String.valueOf(delay) + ");";
                                        runScript(view, script);
                                    }
                                }
                            }
                            {
                                String field = sess.getAutofillPinSelector();
                                if (field != null) {
                                    field = escapeJs(field);
                                    String value = sess.getPatronPin();
                                    if (!value.isEmpty()) {
                                        String script = " setInterval(function() {"
                                                + "   if(document.readyState === 'complete') {"
                                                + "     var f = document.querySelectorAll(\"" + field + "\");"
                                                + "     for(var i = 0; i < f.length; i++) {"
                                                + "       if(f[i].value.length == 0) {"
                                                + "         f[i].value=\"" + escapeJs(value) + "\";"
                                                + "       }"
                                                + "     }"
                                                + "   }"
                                                + " }, " + String.valueOf(delay) + ");";
                                        runScript(view, script);
                                    }
                                }
                            }
            			}            		
            		}catch(Exception e){
            			// autofill is best effort; failures are ignored
            		}
            	}
            });
            this.webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Progress runs from 0 to 100. The bar stays visible while loading and is
                    // hidden once loading completes.
                    progressBar.setProgress(progress);
                    progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
                    if((progress == 100)  && (MyLibraryFragment.this.refreshLayout.isRefreshing())){
                        MyLibraryFragment.this.refreshLayout.setRefreshing(false);
                    }
                }
            });
            
            
            String myLibUrl = ScanSession.getInstance().getMyLibraryUrl();
            
            
            if(myLibUrl!=null) {
                // Each placeholder is replaced with the URL-encoded patron value. If no URL is
                // configured, nothing is loaded and the web view stays empty.
                myLibUrl = myLibUrl
                        .replace("<patron_name>", urlEncode(ScanSession.getInstance().getPatronName()))
                        .replace("<patron_email>", urlEncode(ScanSession.getInstance().patronEmail))
                        .replace("<patron_code>", urlEncode(ScanSession.getInstance().getPatronCode()))
                        .replace("<patron_pin>", urlEncode(ScanSession.getInstance().getPatronPin()))
                ;
                this.webView.loadUrl(myLibUrl);
            }
        }
        return view;
    }
}
