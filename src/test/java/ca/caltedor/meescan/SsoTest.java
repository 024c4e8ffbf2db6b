/*
 * Follows single sign-on at a library whose branch opens on the NetID method. Tapping the code box
 * starts SSOActivity, which loads the provider's page and exposes a JavaScript bridge named
 * "android". Only a result posted after the provider's page has loaded finishes it and fills the
 * box. Starting then sends patronInfo flagged as SSO, and switching to the barcode method clears
 * the SSO patron and shows the PIN row again.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ca.caltedor.meescan.c84026941.R;

@RunWith(RobolectricTestRunner.class)
public class SsoTest extends Harness {

    /** Job 8: the code box opens the provider's page; its json-data sets the patron; dual login switches back to the card. */
    @Test
    public void providerPageSetsPatron() {
        final ScanSession session = loadLibrary("HILLCREST");
        session.selectBranch("HC-MAIN");
        final ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity a = c.get();
        final EditText code = a.findViewById(R.id.box_code);
        // The library opens on the NetID method with the PIN row hidden, and in that state the
        // code box leads to the provider's page.
        assertEquals(R.id.btn_method_netid, ((RadioGroup) a.findViewById(R.id.login_method_selector)).getCheckedRadioButtonId());
        assertEquals(View.GONE, a.findViewById(R.id.pin_content).getVisibility());
        tap(a, code);
        final SSOActivity sso = Robolectric.buildActivity(SSOActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        final WebView web = sso.findViewById(R.id.web_view);
        assertEquals("https://sso.example.edu/mobile-login", shadowOf(web).getLastLoadedUrl());
        // The object registered with the WebView as the bridge is the activity itself, so calls on
        // it act as the page's script would.
        final SSOActivity bridge = (SSOActivity) shadowOf(web).getJavascriptInterface("android");
        // Another page on the way cannot set the patron through the bridge; the provider's page can.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example.net/", null);
        bridge.onResult("{\"barcode\":\"X1\",\"name\":\"x\"}");
        assertFalse(sso.isFinishing());
        // Finishing the load of the provider's URL is what lets the next result through.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://sso.example.edu/mobile-login");
        bridge.onResult("{\"barcode\":\"HC10001\",\"name\":\"spatel\"}");
        assertTrue(sso.isFinishing());
        // The box is checked after a pause and resume, the point at which the login screen shows
        // the returned name.
        c.pause().resume();
        assertEquals("spatel", code.getText().toString());
        a.findViewById(R.id.start).performClick();
        assertEquals(OperationSelectActivity.class.getName(), LoginTest.next(a));
        final Map<String, String> sent = api.lastParams("patronInfo");
        // The code sent is the barcode from the bridge's JSON, not the name shown in the box.
        assertEquals("HC10001", sent.get("patron_code"));
        assertEquals("1", sent.get("using_sso"));
        assertEquals("Sam Patel", session.getPatronName());
        a.findViewById(R.id.btn_method_barcode).performClick();
        assertFalse(session.usesSso());
        // After the switch the patron code is empty and the display code null, so the SSO identity
        // is not reused for a card login.
        assertEquals("", session.getPatronCode());
        assertEquals(null, session.getPatronDisplayCode());
        assertEquals("", code.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pin_content).getVisibility());
        // With the card method selected, the scan button opens the scanner.
        a.findViewById(R.id.scan).performClick();
        assertEquals(ScannerActivity.class.getName(), LoginTest.next(a));
    }
}
