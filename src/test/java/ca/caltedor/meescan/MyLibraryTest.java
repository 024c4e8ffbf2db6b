/*
 * Checks the My Library tab: the account URL it loads for a logged-in patron, the script it runs
 * on a login page, back navigation inside the web view, and that a library without the setting has
 * no such tab. Page loads are simulated through Robolectric's web view shadow, which records
 * loaded URLs, evaluated scripts and back calls instead of rendering anything.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest extends Harness {
    /**
     * The expected URL carries percent-encoded values: the space in the name as %20 and the at
     * sign as %40.
     */
    static final String ACCOUNT = "https://catalogue.example.org/account?barcode=21000000000001&pin=1234"
            + "&name=Alex%20Morgan&email=alex.morgan%40example.org";

    /** Job 20: the URL with the patron's values encoded; autofill only on a login page; back through the history. */
    @Test
    public void myLibraryLoadsAutofillsAndGoesBack() {
        logIn("CENTRAL", "MAIN", "21000000000001", "1234");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainTabsTest.tapTab(main, 2);
        final WebView web = main.findViewById(R.id.web_view);
        final ShadowWebView page = shadowOf(web);
        assertEquals(ACCOUNT, page.getLastLoadedUrl());
        page.performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        // The account page is not a login page, so no script is run after it loads.
        assertNull(page.getLastEvaluatedJavascript());

        // The page leads to the catalogue's login page (the web view records both pages).
        final String login = "https://catalogue.example.org/login?next=account";
        // Both pages are pushed so the shadow's history holds the account page behind the login
        // page for the back presses below.
        page.pushEntryToHistory(ACCOUNT);
        page.pushEntryToHistory(login);
        web.loadUrl(login);
        page.performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        final String script = page.getLastEvaluatedJavascript();
        // The fill script targets the PIN field, sets the patron's PIN and runs behind a 300 ms
        // timer.
        assertTrue(script.contains("querySelectorAll(\"#pin\")") && script.contains("value=\"1234\""));
        assertTrue(script.contains("}, 300);"));

        // The first back press steps back to the account page inside the web view.
        main.onBackPressed();
        assertEquals(ACCOUNT, web.getOriginalUrl());
        main.onBackPressed(); // no history left: stays on the tab
        // The second press finds no history left, so goBack was called only once and no other
        // screen is started.
        assertEquals(1, page.getGoBackInvocations());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** No my_library_url: no My Library tab. */
    @Test
    public void noUrlNoTab() {
        logIn("SAMPLE", "DEMO", "1000", null);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the setting there are three pages, so index 2 is some other tab and has no web
        // view.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.container)).getAdapter().getCount());
        MainTabsTest.tapTab(main, 2);
        assertNull(main.findViewById(R.id.web_view));
    }
}
