/*
 * Tests ScanSession's library rules directly, with no activity. The tests cover profile parsing
 * into branches, per-branch return, offsite and printer rules, the failures `loadLibraryProfile`
 * reports, how `describeError` formats messages, and setting lookup where a branch overrides its
 * library. `load` joins the callback's three values into one string, `success error appUrl`, with
 * null shown as "null", so each case is a single comparison. Unlike `loadLibrary`, it does not
 * assert that the library is ready.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the start, activation and branch jobs rest on, in ScanSession. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest extends Harness {

    /** What loadLibraryProfile reports for a library code. */
    static String load(String library) {
        final ScanSession session = ScanSession.getInstance();
        session.setLibraryCode(library);
        final String[] result = new String[1];
        session.loadLibraryProfile((success, error, appUrl) -> result[0] = success + " " + error + " " + appUrl);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void profileBranchesParsed() {
        final ScanSession session = loadLibrary("CENTRAL");
        final List<String> codes = new ArrayList<>();
        // Each row is code, display name, latitude, radius and beacon id; OFFSITE has zeroes and
        // beacon -1.
        for (LibraryInfo b : session.branches) {
            codes.add(b.code + " " + b.getDisplayName() + " " + b.latitude + " " + b.radius + " " + b.beaconId);
        }
        assertEquals(List.of("MAIN Main Branch 44.23 250.0 1", "LAKESIDE Lakeside Branch 44.22 150.0 2",
                "OFFSITE Away from the library 0.0 0.0 -1"), codes);
        session.selectBranch("MAIN");
        // MAIN allows returns and LAKESIDE does not.
        assertTrue(session.isReturnAllowed());
        assertFalse(session.isOffsite());
        assertEquals(List.of("00:1A:2B:3C:4D:01", "00:1A:2B:3C:4D:02"), session.getPrinterIds());
        assertEquals("Second floor printer", session.getPrinterName("00:1A:2B:3C:4D:02"));
        session.selectBranch("LAKESIDE");
        assertFalse(session.isReturnAllowed());
        assertTrue(session.findSelectedBranch().curbsidePickup);
        session.selectBranch("OFFSITE");
        assertTrue(session.isOffsite());
        // The address joins its two lines with a newline.
        assertEquals("Offsite\nOutside the library", session.findSelectedBranch().getAddress());
        assertTrue(session.getPrinterIds().isEmpty());
    }

    @Test
    public void profileFailures() {
        final ScanSession session = ScanSession.getInstance();
        // A null code fails with no error text and no URL.
        assertEquals("false null null", load(null));
        assertEquals("false Unknown library (404) null", load("NOWHERE"));
        // A library with its own app fails, but returns that app's store URL.
        assertEquals("false Riverton Public Library has its own app. (404) market://details?id=org.example.riverton",
                load("RIVERTON"));
        // A branch without a name fails the whole profile.
        assertEquals("false " + session.describeError(-1, null) + " null", load("BROKEN"));
        // A failed profile leaves `libraryReady` false.
        assertFalse(session.libraryReady);
        // Once loaded, the profile is not asked for again.
        load("CENTRAL");
        // Resetting `api` clears its recorded params, so the null below shows the second CENTRAL
        // load sent no profile request.
        api.reset();
        assertEquals("true null null", load("CENTRAL"));
        assertNull(api.lastParams("libraryProfile"));
    }

    @Test
    public void describeErrorAppendsCode() {
        final ScanSession s = ScanSession.getInstance();
        final String bad = "The server sent a response that could not be read.";
        final String network = "The server could not be reached. Check your connection and try again.";
        // Traced: code -1 swaps in the unreadable-response text and drops "Busy"; code 0 adds no
        // bracket; 500 with no message gives the network text plus " (500)"; 404 gives "Not found
        // (404)".
        assertArrayEquals(new String[] {bad + " (-1)", network, network + " (500)", "Not found (404)", "Busy"},
                new String[] {s.describeError(-1, "Busy"), s.describeError(0, null), s.describeError(500, null),
                        s.describeError(404, "Not found"), s.describeError(0, "Busy")});
    }

    @Test
    public void branchSettingsOverLibrarySettings() {
        final ScanSession s = loadLibrary("NORTHVIEW");
        final String key = "text_login_code_title_en";
        // At library level the title is set and `hide_feedback` is 1. A missing int falls back to
        // its default of 7, and a missing string is null.
        assertEquals("Township card number 1 7 null", s.getSetting(key) + " "
                + s.getSettingInt("hide_feedback", 5) + " " + s.getSettingInt("none", 7) + " " + s.getSetting("none"));
        // EAST overrides both the title and `hide_feedback` (0); a key still missing keeps its
        // default.
        s.selectBranch("EAST");
        assertEquals("East card number 0 7", s.getSetting(key) + " "
                + s.getSettingInt("hide_feedback", 5) + " " + s.getSettingInt("none", 7));
        // WEST has no overrides, so both values fall back to the library's.
        s.selectBranch("WEST");
        assertEquals("Township card number 1", s.getSetting(key) + " " + s.getSettingInt("hide_feedback", 5));
    }
}
