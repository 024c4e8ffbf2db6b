/*
 * Checks how the session is filled from a patron-info reply, how a refused login resets it, which
 * readiness and single sign-on flags follow from the library, branch and login provider, and which
 * parameters each request carries. The tests read what was sent through api.lastParams, which
 * returns the last parameters of a named call.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatronRulesTest extends Harness {

    /** PatronInfoHandler fills the session from patronInfo; a refusal clears it and passes on what is owed. */
    @Test
    public void patronInfoFillsSession() {
        final ScanSession s = logIn("CENTRAL", "MAIN", "21000000000004", "4567");
        assertEquals("Riley Chen", s.getPatronName());
        assertEquals("riley.chen@example.org", s.patronEmail);
        assertEquals("555-0144", s.phoneNumber);
        assertFalse(s.canCheckOut);
        assertTrue(s.canCheckIn && s.hasCanCheckInField);
        assertEquals("Overdue items must be returned first", s.message);
        assertEquals(1, s.chargedItemsCount);
        assertEquals(1, s.overdueItemsCount);
        assertEquals(1, s.holdItemsCount);
        assertEquals(0, s.unavailableHoldsCount);
        assertEquals(1, s.recallItemsCount);
        assertEquals("$1.20", s.feeAmount);
        assertEquals(1.2, s.amountOwing, 0);
        assertEquals(-1, s.pickupStatus);
        // Switching to a patron who is refused for fees and reloading exercises the failure path
        // of the same handler.
        s.setPatronCode("21000000000003");
        s.setPatronPin("3456");
        final Object[] got = new Object[3];
        // The callback gets success, message and amount owed; the array starts null, so the wait
        // can tell when the callback has run.
        s.loadPatronInfo((success, message, owing) -> {
            got[0] = success;
            got[1] = message;
            got[2] = owing;
        });
        waitFor(() -> got[0] != null);
        assertEquals(false, got[0]);
        assertEquals("Fees owing exceed the limit (403)", got[1]);
        // The amount owed arrives as a Double and is passed on even though the login failed.
        assertEquals(25.5, (Double) got[2], 0);
        // A refusal marks the session invalid and resets the patron fields, with counts back to
        // -1.
        assertFalse(s.sessionValid);
        assertNull(s.getPatronName());
        assertEquals(-1, s.chargedItemsCount);
    }

    /** isPatronReady, isPinRequired, usesSso and usesSsoDualLogin across the three kinds of library. */
    @Test
    public void readinessAndSso() {
        final ScanSession s = loadLibrary("CENTRAL");
        s.setPatronCode("21000000000001");
        // No branch has been chosen yet, so a code alone is not enough.
        assertFalse(s.isPatronReady());
        s.selectBranch("MAIN");
        assertTrue(s.isPinRequired());
        assertFalse(s.isPatronReady());
        s.setPatronPin("1234");
        assertTrue(s.isPatronReady());
        assertFalse(s.usesSso() || s.usesSsoDualLogin());
        // Changing the library code alone makes the patron not ready again.
        s.setLibraryCode("HILLCREST");
        assertFalse(s.isPatronReady());
        loadLibrary("HILLCREST").selectBranch("HC-MAIN");
        // At HILLCREST a dual login offers SSO but still asks for a PIN until the login provider
        // is chosen.
        s.setPatronPin(null);
        assertTrue(s.usesSsoDualLogin());
        assertFalse(s.usesSso());
        assertTrue(s.isPinRequired());
        assertFalse(s.isPatronReady());
        s.setUseLoginProvider(true);
        // Choosing the provider turns on SSO and drops the PIN requirement, so the code alone is
        // ready.
        assertTrue(s.usesSso());
        assertFalse(s.isPinRequired());
        assertTrue(s.isPatronReady());
        loadLibrary("SAMPLE").selectBranch("DEMO");
        assertFalse(s.usesSso() || s.usesSsoDualLogin() || s.isPinRequired());
        assertTrue(s.isPatronReady());
    }

    /** The PIN goes only where one is required and SSO is not used; a demo library gets code~uuid, the same each time. */
    @Test
    public void commonParamsAsReceived() {
        logIn("CENTRAL", "MAIN", "21000000000001", "1234");
        Map<String, String> p = api.lastParams("patronInfo");
        assertEquals("1234", p.get("patron_pin"));
        assertEquals("CENTRAL", p.get("library_code"));
        assertEquals("MAIN", p.get("branch_code"));
        // Without SSO the flag is left out entirely rather than sent as 0.
        assertFalse(p.containsKey("using_sso"));
        final ScanSession s = loadLibrary("HILLCREST");
        s.setUseLoginProvider(true);
        // The wrong PIN does not matter here, since requests with SSO carry no PIN.
        logIn("HILLCREST", "HC-MAIN", "HC10001", "wrong");
        p = api.lastParams("patronInfo");
        assertEquals("1", p.get("using_sso"));
        assertFalse(p.containsKey("patron_pin"));
        s.setUseLoginProvider(false);
        // The demo library needs no PIN, so 9999 is never sent.
        logIn("SAMPLE", "DEMO", "1000", "9999");
        p = api.lastParams("patronInfo");
        assertFalse(p.containsKey("patron_pin"));
        final String code = p.get("patron_code");
        // The code gains a tilde and a 36-character UUID, and the next request repeats the same
        // value.
        assertTrue(code, code.matches("1000~[0-9a-f-]{36}"));
        assertEquals(code, api.lastParams("sessionItems").get("patron_code"));
    }
}
