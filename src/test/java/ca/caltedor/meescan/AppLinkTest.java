/*
 * Tests that an app link opened on the opening screen replaces the stored patron with the one its
 * query names, while a link without a query leaves the stored patron in place. A patron picked
 * later from the login history must stay chosen when the screen refreshes.
 */
package ca.caltedor.meescan;

import static ca.caltedor.meescan.GeoActivationTest.fix;
import static ca.caltedor.meescan.GeoActivationTest.open;
import static ca.caltedor.meescan.GeoActivationTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.caltedor.meescan.c84026941.R;

/** Job 23: an app link's query names the patron once the library profile has loaded. */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest extends Harness {

    /**
     * Opens the opening screen with a VIEW intent for the URI, then waits until the patron line
     * has text, which means the profile has loaded.
     */
    static OpeningActivity link(String uri) {
        final OpeningActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get();
        waitFor(() -> !text(a, R.id.patron).isEmpty());
        return a;
    }

    @Test
    public void linkSetsPatron() {
        final ScanSession session = ScanSession.getInstance();
        session.setLibraryCode("CENTRAL");
        session.setPatronCode("21000000000001");
        session.setPatronPin("1234");
        fix(44.2301, -76.4801, 15);
        // No query: the stored patron stays.
        assertEquals("Alex Morgan", text(link("https://app.example/open"), R.id.patron));
        final OpeningActivity a = link("https://app.example/open?patron_code=21000000000002"
                + "&patron_pin=2345&patron_sso=true&patron_display_code=LEE-2");
        assertEquals("Jordan Lee", text(a, R.id.patron));
        assertEquals("21000000000002", session.getPatronCode());
        assertEquals("LEE-2", session.getPatronDisplayCode());
        // patron_sso=true turns on the login-provider flag.
        assertEquals(true, session.getUseLoginProvider());
        // The PIN from the link is the one sent with the patronInfo request.
        assertEquals("2345", api.lastParams("patronInfo").get("patron_pin"));
        // A later pick from the login history is not undone by the link when the screen refreshes.
        final List<String> rows = new ArrayList<>();
        // openHistory fills rows with the history's labels, and the row labelled Alex Morgan is
        // picked.
        LoginHistoryTest.pick(a, LoginHistoryTest.openHistory(a, rows), rows.indexOf("Alex Morgan"));
        waitFor(() -> text(a, R.id.patron).equals("Alex Morgan"));
        assertEquals("21000000000001", session.getPatronCode());
    }
}
